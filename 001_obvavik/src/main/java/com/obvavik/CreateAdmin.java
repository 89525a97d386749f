package com.obvavik;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * Bootstraps a first administrator: it ensures the "public" group, a host for the configured web
 * site address and the "admin" group exist, then creates and logs in an admin member only if that
 * group has no members yet.
 */
public final class CreateAdmin {

  /**
   * No constructor required.
   */
  private CreateAdmin() { /* empty */ }

  /**
   * @param adminFirstname The first name of the admin account to create
   * @param adminSurname   The last name of the admin account to create
   * @param adminUsername  The user name of the admin account to create
   * @param adminEmail     The email address of the admin account
   * @param adminPassword  The password of the admin account to create
   * @param db             The database through which to access the admin account
   * @param tr             The transaction to use
   * @param req            The HTTP servlet request
   * @return true if the user still needs to log in, false if the admin was created and logged in
   * @throws IOException if the administrator could not be created
   */
  public static boolean createAdmin(final String adminFirstname, final String adminSurname, final String adminUsername,
      final String adminEmail, final String adminPassword, final Database db, Transaction tr, HttpServletRequest req)
          throws IOException {
    // Stays true when "dbload" is "true" or the admin group already has members, because nothing
    // is created or logged in then.
    boolean login_required = true;
    try {
      // Skip when the database is being loaded.
      if (!"true".equals(GlobalSettings.get("dbload"))) {
        // Check that the public group exists.
        Group pub = DatabaseQuery.getGroupByName(db, "public");
        if (pub == null) {
          pub = Group.create(db);
          pub.setName("public");
          pub.setDescription("Public access to documents");
          pub = pub.insert(db);
        }

        // Check that this host exists.
        String host_name = HostRule.resolveAlias(db, TemplateConstants.get("webSiteAddress"));
        Host host = DatabaseQuery.getHostByName(db, host_name);
        if (host == null) {
          host = Host.create(db);
          host.setName(host_name);
          host.insert(db);

          // For "pshosts" the new host is committed before mail is stopped and re-initialised,
          // then a fresh transaction is begun so the remaining inserts still run inside one.
          if ("pshosts".equals(TemplateConstants.get("emailDomain"))) {
            tr.commit();
            Initialise.stopMail();
            Initialise.initMail(Settings.getServletContext());
            tr.begin();
          }
        }

        // Check that the admin group exists.
        Group grp = DatabaseQuery.getGroupByName(db, "admin");
        if (grp == null) {
          grp = Group.create(db);
          grp.setName("admin");
          grp.setDescription("ObvaVik Administrators");
          grp = grp.insert(db);
        }

        // Check if any members exist for this group.
        Collection<MemberForGroup> mfgi = DatabaseQuery.getMemberForGroupsByGroupId(db, grp.getId());
        // The admin is created only while the admin group is empty, so later calls leave existing
        // members untouched and return true.
        if (mfgi.isEmpty()) {
          // Create the admin member.
          Member mem = Member.create(db);
          final Date now = new Date();
          mem.setCreated(now);
          mem.setActivated(now);
          mem.setFirstName(adminFirstname);
          mem.setSurname(adminSurname);
          mem.setEmail(adminEmail);

          String username = null;
          // A null or empty user name falls back to the email address, and that same value is used
          // for the login below.
          if (adminUsername == null || adminUsername.length() == 0) {
            username = adminEmail;
          } else {
            username = adminUsername;
          }
          mem.setUsername(username);
          mem.setPassword(SecurityUtils.encodeAndSaltPassword(adminPassword));
          mem = mem.insert(db);
          MemberForGroup mfg = MemberForGroup.create(db);
          mfg.setListed(Boolean.TRUE);
          mfg.setNotification("None");
          mfg.setMember(mem);
          mfg.setEditor(Boolean.TRUE);
          grp.addMembersForGroup(mfg);
          mfg.insert(db);

          // The member and its group link are committed before logging in with the username just
          // stored.
          tr.commit();

          // Log in the admin.
          SecurityUtils.login(db, username, req);
          login_required = false;
        }
      }
      return login_required;
    } catch (FoundationException | DatabaseException ex) {
      // Both failure types surface as IOException; nothing here aborts the transaction, so commits
      // already made above stay in place.
      throw new IOException("Failed to create administrator: " + ex.getMessage(), ex);
    }
  }

}
