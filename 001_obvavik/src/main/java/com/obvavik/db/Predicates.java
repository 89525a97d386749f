package com.obvavik.db;

import java.util.Arrays;
import java.util.Collection;

/**
 * The filters that callers apply to collections and queries. Each is on one class, named in its
 * method name (e.g. <code>...LocatorForXLink...</code> filters <code>LocatorForXLink</code> objects).
 *
 * <p>Content roles "like" a pattern use the SQL wildcards '%' and '_'.
 */
public final class Predicates {

  /** XLinks whose content role starts with this are archived. */
  private static final String ARCHIVED = "archive-.*";

  /** A membership that is not deleted (flag 'd'). */
  private static final String REGISTERED = "(%s.editorFlags == null || !%<s.editorFlags.matches(\".*d.*\"))";

  private Predicates() {
  }

  /** GroupURI in a group named. */
  public static Predicate predicateGroupURIsByGroups(Database db, Collection<String> groups) {
    return new Predicate().where("groups.contains($v) && ?.contains($v.name)", groups);
  }

  /** Group named. */
  public static Predicate predicateGroupsByGroups(Database db, Collection<String> groups) {
    return new Predicate().where("?.contains(name)", groups);
  }

  /** GroupForXLink of a group named. */
  public static Predicate predicateGroupsForXLinkByGroups(Database db, Collection<String> groups) {
    return new Predicate().where("?.contains(group.name)", groups);
  }

  /** LocatorForXLink whose XLink has one of the content roles and none of the statuses. */
  public static Predicate predicateLocatorForXLinkByContentrolesAndNotStatuses(Database db, String[] roles, String[] statuses) {
    return notStatuses(new Predicate().whereAny("xlink.contentRole == ?", roles), statuses);
  }

  /** LocatorForXLink whose XLink has one of the content roles, newest XLink first. */
  public static Predicate predicateLocatorForXLinkByContentrolesDescending(Database db, String[] roles) {
    return new Predicate().whereAny("xlink.contentRole == ?", roles).orderBy("xlink.id descending");
  }

  /** LocatorForXLink whose XLink is in the group, has one of the content roles and none of the statuses. */
  public static Predicate predicateLocatorForXLinkByGroupContentrolesAndNotStatuses(Database db, Long groupId,
      String[] roles, String[] statuses) {
    Predicate p = new Predicate().where("xlink.groupsForXLink.contains($v) && $v.group.id == ?", groupId);
    return notStatuses(p.whereAny("xlink.contentRole == ?", roles), statuses);
  }

  /** Locator with this fragment. */
  public static Predicate predicateLocatorFragment(Database db, String fragment) {
    return new Predicate().where("fragment == ?", fragment);
  }

  /** MemberForGroup of a group named. */
  public static Predicate predicateMemberForGroupByGroups(Database db, Collection<String> groups) {
    return new Predicate().where("?.contains(group.name)", groups);
  }

  /** MemberForGroup whose editor flags hold (or, when <code>contains</code> is false, lack) the flag. */
  public static Predicate predicateMemberForGroupEditorFlagsContain(Database db, String flag, boolean contains) {
    String regex = ".*" + flag + ".*";
    return contains ? new Predicate().where("editorFlags != null && editorFlags.matches(?)", regex)
        : new Predicate().where("editorFlags == null || !editorFlags.matches(?)", regex);
  }

  /** MemberForGroup not deleted. */
  public static Predicate predicateMemberForGroupRegistered(Database db) {
    return new Predicate().where(String.format(REGISTERED, "this"));
  }

  /** Member with a membership, not deleted, in a group named. */
  public static Predicate predicateRegisteredMembersByGroups(Database db, Collection<String> groups) {
    return new Predicate().where("groupsForMember.contains($v) && ?.contains($v.group.name) && "
        + String.format(REGISTERED, "$v"), groups);
  }

  /** URI in a folder of a group named. */
  public static Predicate predicateURIsByGroups(Database db, Collection<String> groups) {
    return new Predicate().where("groupURIs.contains($v) && $v.groups.contains($w) && ?.contains($w.name)", groups);
  }

  /** XLink shared with a group named. */
  public static Predicate predicateXLinkByGroups(Database db, Collection<String> groups) {
    return new Predicate().where("groupsForXLink.contains($v) && ?.contains($v.group.name)", groups);
  }

  /** XLink shared with a group named; archived ones only when asked. */
  public static Predicate predicateXLinkByGroups(Database db, Collection<String> groups, boolean archived) {
    Predicate p = predicateXLinkByGroups(db, groups);
    return archived ? p : p.where("contentRole == null || !contentRole.matches(?)", ARCHIVED);
  }

  /**
   * LocatorForXLink whose XLink is in the group, with content role like one given, and the status
   * equal (or, when <code>statusEquals</code> is false, not equal) to the one given.
   */
  public static Predicate predicateXLinkForLocatorByGroupStatusContentRoleLike(Database db, Long groupId, String status,
      boolean statusEquals, String[] roles) {
    Predicate p = new Predicate().where("xlink.groupsForXLink.contains($v) && $v.group.id == ?", groupId);
    p = statusEquals ? p.where("xlink.status == ?", status) : p.where("xlink.status == null || xlink.status != ?", status);
    return p.whereAny("xlink.contentRole.matches(?)", like(roles));
  }

  /** LocatorForXLink whose XLink is shared with a group named. */
  public static Predicate predicateXLinkForLocatorByGroups(Database db, Collection<String> groups) {
    return new Predicate().where("xlink.groupsForXLink.contains($v) && ?.contains($v.group.name)", groups);
  }

  /**
   * LocatorForXLink whose XLink is shared with a group named; archived ones only when asked.
   * The other switches of the listing (document edits, ...) are left to the page.
   */
  public static Predicate predicateXLinkForLocatorByGroups(Database db, Collection<String> groups, boolean archived,
      boolean docEdits, boolean b3, boolean b4, boolean b5) {
    return predicateXLinksForLocatorByGroupsArchived(db, groups, archived);
  }

  /** LocatorForXLink whose XLink has a content role like one given. */
  public static Predicate predicateXLinkForLocatorContentRoleLike(Database db, String[] roles) {
    return new Predicate().whereAny("xlink.contentRole.matches(?)", like(roles));
  }

  /** LocatorForXLink with one of the locator roles. */
  public static Predicate predicateXLinkForLocatorRoleContains(Database db, String... roles) {
    return new Predicate().whereAny("role == ?", roles);
  }

  /** XLink with a content role like one given. */
  public static Predicate predicateXLinksByContentRole(Database db, String[] roles, String ignored) {
    return new Predicate().whereAny("contentRole.matches(?)", like(roles));
  }

  /** XLink with a status. */
  public static Predicate predicateXLinksByStatusNotNull(Database db) {
    return new Predicate().where("status != null");
  }

  /** LocatorForXLink whose XLink is shared with a group named; archived ones only when asked. */
  public static Predicate predicateXLinksForLocatorByGroupsArchived(Database db, Collection<String> groups, boolean archived) {
    Predicate p = predicateXLinkForLocatorByGroups(db, groups);
    return archived ? p : p.where("xlink.contentRole == null || !xlink.contentRole.matches(?)", ARCHIVED);
  }

  private static Predicate notStatuses(Predicate p, String[] statuses) {
    if (statuses == null || statuses.length == 0) return p;
    return p.where("xlink.status == null || !?.contains(xlink.status)", Arrays.asList(statuses));
  }

  /**
   * @return the SQL LIKE patterns as the regular expressions JDOQL takes.
   */
  static String[] like(String[] patterns) {
    if (patterns == null) return null;
    String[] out = new String[patterns.length];
    for (int i = 0; i < patterns.length; i++) out[i] = like(patterns[i]);
    return out;
  }

  static String like(String pattern) {
    StringBuilder re = new StringBuilder();
    for (char c : pattern.toCharArray()) {
      if (c == '%') re.append(".*");
      else if (c == '_') re.append('.');
      else if ("\\.[]{}()*+?^$|".indexOf(c) >= 0) re.append('\\').append(c);
      else re.append(c);
    }
    return re.toString();
  }
}
