package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.web.XTemplateNode;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Rules on the details members give for a group: the details form of a group is the properties
 * file "details/[form].properties" in the template zone of the group's kit (its owner directory),
 * else of the default kit.
 */
public final class MemberGroupDetailsRule {

  /** The number of detail fields. */
  private static final int FIELDS = 15;

  private MemberGroupDetailsRule() {
  }

  /**
   * @param group A group with a details form
   * @return the definition of its form.
   * @throws FoundationException If the group has no form or it cannot be read
   */
  public static MemberDetailsConfig getMemberDetailsConfig(Group group) throws FoundationException {
    Properties p = getFormProperties(group);
    if (p == null) throw new FoundationException("No details form " + group.getDetailsForm() + " for group " + group.getName());
    return new MemberDetailsConfig(p);
  }

  /**
   * @param group A group
   * @return the properties of its details form, <code>null</code> if it has none or it cannot be read.
   */
  public static Properties getFormProperties(Group group) {
    String form = group.getDetailsForm();
    if (form == null || form.isEmpty()) return null;
    String owner = group.getOwnerDirectory();
    Kit kit = owner != null && Kit.isValidID(owner) ? KitFactory.getKit(owner, null) : Kit.DEFAULT;
    File f = new KitResources(kit, new File(Settings.getContextPath())).find(KitResources.Zone.TEMPLATE, "/details/" + form + ".properties");
    if (f == null || !f.isFile()) return null;
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(f)) {
      p.load(in);
    } catch (IOException ex) {
      return null;
    }
    return p;
  }

  /**
   * @param req A request with the parameters "field1" to "field15"
   * @return their values, in order (<code>null</code> for those missing).
   */
  public static List<String> toFieldValues(GeneratorRequest req) {
    List<String> values = new ArrayList<String>();
    for (int i = 1; i <= FIELDS; i++) values.add(req.getParameter("field" + i));
    return values;
  }

  /**
   * Adds the first fields of the details to a node, as "field1"... children.
   *
   * @param details The details (<code>null</code>: nothing is added)
   * @param node    The node
   * @param listed  How many fields are listed (the form property "listed")
   */
  public static void addAllowedDetailsFields(MemberGroupDetails details, XTemplateNode node, int listed) {
    if (details == null) return;
    for (int i = 1; i <= Math.min(listed, FIELDS); i++) {
      XTemplateNode field = new XTemplateNode();
      field.setName("field" + i);
      field.setObject(details.getField(i));
      node.addChild(field);
    }
  }

  /**
   * Stores the details a member gives on the form of a group.
   *
   * @param db     The database
   * @param member The member
   * @param fields The values of "field1" to "field15" (<code>null</code> for those not given)
   * @param group  The group
   * @param mfg    The membership
   * @param all    <code>true</code> to set every field (a missing one is cleared); <code>false</code> to set given ones only
   * @return the details of the membership.
   * @throws DatabaseException If they cannot be stored
   */
  public static MemberGroupDetails updateDetails(Database db, Member member, List<String> fields, Group group,
      MemberForGroup mfg, boolean all) throws DatabaseException {
    MemberGroupDetails mgd = mfg.getMemberGroupDetails();
    if (mgd == null) mgd = MemberGroupDetails.create(db).insert(db);
    for (int i = 1; i <= Math.min(FIELDS, fields.size()); i++) {
      if (all || fields.get(i - 1) != null) mgd.setField(i, fields.get(i - 1));
    }
    return mgd;
  }


  /**
   * Stores the details a member gives on the form of a group, from the parameters "field1" to
   * "field15" of a request (those not given are unchanged).
   *
   * @param db    The database
   * @param tr    The current transaction
   * @param req   The request with the form
   * @param mem   The member
   * @param group The group
   * @param mfg   The membership (<code>null</code> if not yet in the group: new details)
   * @param force Whether the registration is forced (the details are stored all the same)
   * @return the details.
   * @throws DatabaseException If they cannot be stored
   */
  public static MemberGroupDetails updateDetails(Database db, Transaction tr,
      HttpServletRequest req, Member mem, Group group, MemberForGroup mfg, boolean force)
      throws DatabaseException {
    List<String> fields = new ArrayList<String>();
    for (int i = 1; i <= FIELDS; i++) fields.add(req.getParameter("field" + i));
    if (mfg != null) return updateDetails(db, mem, fields, group, mfg, false);
    MemberGroupDetails mgd = MemberGroupDetails.create(db).insert(db);
    for (int i = 1; i <= FIELDS; i++) {
      if (fields.get(i - 1) != null) mgd.setField(i, fields.get(i - 1));
    }
    return mgd;
  }

}
