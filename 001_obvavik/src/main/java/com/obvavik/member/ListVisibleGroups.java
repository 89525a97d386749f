package com.obvavik.member;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.Predicates;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.content.xml.GroupXMLPrinter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A generator that lists all the groups that the member can potentially see.
 *
 * <p>Output is like the following:
 *
 * <pre><code class="language-xml">
 * &lt;groups&gt;
 *   &lt;group&gt; ... &lt;/group&gt;
 *   &lt;group&gt; ... &lt;/group&gt;
 *   &lt;group&gt; ... &lt;/group&gt;
 *   ...
 * &lt;/groups&gt;
 * </code></pre>
 *
 *
 * @see GroupXMLPrinter
 *
 */
@Requires(database=true, member=true)
public final class ListVisibleGroups implements Generator, SingleCheck {

  /**
    * Sorts groups by name
    */
  private static final Comparator<Group> SORT_BY_GROUP_NAME = new Comparator<Group>() {
    // Case-sensitive comparison, so upper-case names sort before lower-case ones.
    @Override
    public int compare(Group g1, Group g2) {
      return g1.getName().compareTo(g2.getName());
    }
  };

  /**
   * The logged in member is checked on itself; no other member can be requested.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember());
  }

  /**
   * Lists public groups plus the groups controlled by each group the member is registered in,
   * minus the groups already registered.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Logged in member
    Database db = req.getDatabase();
    Member m = req.getMember();

    // List of registered groups
    List<String> registered = new ArrayList<String>();

    // Get a list of visible groups that the member is currently a member/administrator/reviewer
    Collection<MemberForGroup> mfgs = m.getGroupsForMemberCol(Predicates.predicateMemberForGroupRegistered(db));
    for (MemberForGroup mfg : mfgs) {
      Group group = mfg.getGroup();
      // Skip groups flagged with 'd'
      if (group.getFlags() == null || group.getFlags().indexOf('d') == -1) {
        registered.add(mfg.getGroup().getName());
      }
    }

    // Get a list of public groups
    Collection<Group> visible = DatabaseQuery.getGroupsByControlGroupNameCol(db, "public", false);

    // For each registered group get the children that are public
    for (String group_name : registered) {
      // Groups reached through several registered groups may be added more than once.
      visible.addAll(DatabaseQuery.getGroupsByControlGroupNameCol(db, group_name, false));
    }

    // Newly registered groups
    List<Group> new_visible = new ArrayList<Group>();
    for (Group group : visible) {
      // Exclusion is by group name, not by group identity.
      if (!registered.contains(group.getName())) {
        new_visible.add(group);
        registered.add(group.getName());
      }
    }

    Collections.sort(new_visible, SORT_BY_GROUP_NAME);

    // Print the output
    XMLPrinter<Group> printer = new GroupXMLPrinter(res.getPrinter());
    printer.serialise(new_visible);
  }
}
