/*
 * Resolves a member ID or username to a VarMember, adding an admin flag and the id of the member's
 * personal group. The lookup choice works as in GroupResolver: a leading digit means an ID,
 * anything else means a username. Two further database queries follow a successful lookup. A
 * number parse failure or a DatabaseException is logged and yields null.
 */
package com.obvavik.layout.resolver;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicate;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.layout.env.VarMember;

import java.util.Collections;

import org.obvavik.furi.VariableResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To resolve a member ID or username to the expected {@link VarMember}.
 */
public final class MemberResolver extends DBResolverBase<VarMember> implements VariableResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(MemberResolver.class);

  public MemberResolver(Database db) {
    super(db);
  }

  /** {@inheritDoc} */
  @Override
  protected VarMember get(Database db, String value) {
    if (value == null || value.length() < 1) return null;
    try {
      // Resolve according to the type of parameter
      Member member;
      // For example, "42" is looked up by ID and "jdoe" by username, while "4x" is sent to parsing
      // and fails there.
      if (Character.isDigit(value.charAt(0))) {
        LOGGER.debug("Resolving Member ID: {}", value);
        Long id = Long.parseLong(value);
        member = DatabaseQuery.getMemberById(db, id);
      } else {
        member = DatabaseQuery.getMemberByUsername(db, value);
      }
      // A missing member returns here, before the privilege and personal-group queries run.
      if (member == null) return null;
      // Determine privilege
      Predicate predicate = Predicates.predicateMemberForGroupByGroups(db, Collections.singleton("admin"));
      // Only the existence of a first match is tested, not how many groups match.
      boolean isAdmin = member.getGroupsForMember(predicate).hasNext();
      // Find the personal group of the member
      Group grp = GroupRule.getMemberPersonalGroup(db, member);
      // A member without a personal group still resolves, with a null group id.
      return new VarMember(member, isAdmin, grp == null ? null : grp.getId());
    } catch (NumberFormatException ex) {
      LOGGER.warn("The Member ID was not a number: {}", value);
      return null;
    } catch (DatabaseException ex) {
      LOGGER.warn("Error while looking for member with parameter '{}' in database: {}", value, ex.getMessage());
    }
    // This is reached only after the DatabaseException branch, which logs and falls through.
    return null;
  }

}
