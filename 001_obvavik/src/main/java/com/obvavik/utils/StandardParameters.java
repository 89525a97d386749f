/*
 * Defines the request parameter names of the REST API as enum constants that implement Parameter,
 * each carrying the name sent on the wire and an optional validator. Callers read the wire name
 * with getName and check a value with isValid, which delegates to the validator when one is set.
 * Constants listed without an argument use their own identifier as the wire name. Constants given
 * a string use that string instead, which is how hyphenated names and Java keywords are expressed.
 */
package com.obvavik.utils;

import com.obvavik.base.generator.Parameter;
import com.obvavik.base.generator.ParameterValidator;

/**
 * Parameters used by the ObvaVik REST API.
 *
 */
public enum StandardParameters implements Parameter {

  /**
   * Bare constants such as this one take the no-argument constructor, so the wire name is exactly
   * the identifier and there is no validator.
   */
  accept,
  access,
  /**
   * Hyphens are not allowed in Java identifiers, so the identifier uses underscores and the
   * constructor argument supplies the real name, here "access-token-max-age".
   */
  access_token_max_age("access-token-max-age"),
  addmember,
  admin,
  after,
  afterfragment,
  aliasname,
  allfragments,
  allgroups,
  allprojects,
  archived,
  archivedfolders,
  assignedafter,
  assignedbefore,
  assignedto,
  astask,
  attachedto,
  attachmentgroup,
  attachments,
  author,
  authoremail,
  authorname,
  auto_activate("auto-activate"),
  before,
  beforefragment,
  body,
  clear,
  clear_cache("clear-cache"),
  client("client"),
  client_id("client-id"),
  client_identifier("client-identifier"),
  client_secret("client-secret"),
  client_uri("client-uri"),
  code,
  comment_groups("comment-groups"),
  commenting,
  comments,
  common,
  compare,
  content,
  contents,
  contenttype,
  context,
  countonly,
  created,
  createdafter,
  createdbefore,
  createdocuments,
  current_password("current-password"),
  date,
  datetime,
  days,
  /**
   * The trailing underscore is needed because default is a Java keyword, while the wire name stays
   * "default"; for_ and new_ follow the same scheme.
   */
  default_("default"),
  defaultnotify,
  defaultrole,
  deleted,
  deleteoriginal,
  deregister,
  descendant_groups("descendant-groups"),
  descendants,
  description,
  destination_guri("destination-guri"),
  destination_uri("destination-uri"),
  detailstype,
  discussionsize,
  display,
  displayarchived,
  docid,
  document_extension("document-extension"),
  document_type("document-type"),
  documentid,
  documenttype,
  draft,
  due,
  dueafter,
  duebefore,
  duedate,
  duplicates,
  editable,
  editid,
  editurls,
  email,
  email_attachments("email-attachments"),
  emails,
  events,
  excludes,
  extension,
  external,
  fail_on_error("fail-on-error"),
  failuresonly,
  field,
  fields,
  filename,
  firstname,
  folder,
  followtypes,
  for_("for"),
  force_email_change("force-email-change"),
  force_register("force-register"),
  forward,
  /**
   * Here forward_depth sends "forward-depth" and forwarddepth sends "forwarddepth", so they are
   * separate parameters.
   */
  forward_depth("forward-depth"),
  forwarddepth,
  fragment,
  fragmentprefix,
  from,
  grant_type("grant-type"),
  group,
  groupid,
  groupname,
  groups,
  guri,
  guriid,
  host,
  hostname,
  hosturl,
  html,
  id,
  identifier,
  ignore_group("ignore-group"),
  image_metadata_only("image-metadata-only"),
  include,
  include_descendants("include-descendants"),
  include_info("include-info"),
  include_logs("include-logs"),
  includedraft,
  includes,
  includetypes,
  index,
  interval,
  invitation,
  jobid,
  key,
  label,
  labels,
  lastmodified,
  length,
  level,
  listed,
  load_alternates("load-alternates"),
  load_images("load-images"),
  loadconfigs,
  location,
  log_level("log-level"),
  max,
  max_terms("max-terms"),
  mediatype,
  member,
  member_id("member-id"),
  member_password("member-password"),
  member_role("member-role"),
  member_username("member-username"),
  memberid,
  members,
  message,
  metadata_only("metadata-only"),
  method,
  mfgid,
  moderated,
  moderation,
  movereplies,
  name,
  nameprefix,
  new_("new"),
  new_name("new-name"),
  newcontent,
  newproperties,
  newvalue,
  note,
  note_labels("note-labels"),
  note_notify("note-notify"),
  note_title("note-title"),
  notification,
  notification_content("notification-content"),
  notification_groups("notification-groups"),
  notification_labels("notification-labels"),
  notification_subject("notification-subject"),
  notify,
  old,
  oldcontent,
  oldvalue,
  on_vacation("on-vacation"),
  output,
  overwrite,
  owner,
  pack,
  page,
  pagesize,
  parentfolder,
  parenturl,
  password_email("password-email"),
  path,
  paths,
  personal_group("personal-group"),
  perspective,
  port,
  position,
  predicate,
  prefix,
  priorities,
  priority,
  project,
  projectgroups,
  projectname,
  properties,
  recipients,
  redirect_uri("redirect-uri"),
  refresh_publisher("refresh-publisher"),
  refresh_token_max_age("refresh-token-max-age"),
  register,
  registration,
  relatedurl,
  relationship,
  release,
  releaseID("releaseID"),
  releaseStatus("releaseStatus"),
  reply,
  reset,
  resolve_images("resolve-images"),
  restart_email("restart-email"),
  results,
  resultsize,
  returngroups,
  reverse,
  reverse_depth("reverse-depth"),
  reversedepth,
  role,
  schema,
  scheme,
  scope,
  section,
  sharing,
  shortname,
  since,
  single_day("single-day"),
  size,
  stacktraces,
  start_thread("start-thread"),
  status,
  statuses,
  subgroup,
  subgroups,
  subject,
  surname,
  synonyms,
  target,
  targeturi,
  task,
  tasksize,
  template,
  term,
  thread,
  threadid,
  threadtime,
  ticket,
  tidy,
  time,
  timezone,
  title,
  to,
  token,
  token_type("token-type"),
  transclude,
  translate,
  type,
  types,
  upto,
  uri,
  uriid,
  uris,
  url,
  urls,
  use_default("use-default"),
  username,
  usernames,
  validateonly,
  version,
  versionid,
  visibility,
  welcome_email("welcome-email"),
  with,
  xl,
  xlink,
  xlinkid,
  xref_types("xref-types"),
  xrefid,
  xrefsize,
  zones;

  /**
   * Name of the parameter used in requests.
   */
  private final String _name;

  /**
   * Builds this parameter with the same name.
   */
  StandardParameters() {
    // name() returns the constant's identifier, so for example accept yields "accept".
    this._name = name();
    this._validator = null;
  }

  /**
   * Builds this parameter.
   *
   * @param name       The name for the parameter
   */
  StandardParameters(String name) {
    // The given string replaces the identifier, so lookups by getName see the hyphenated or
    // keyword form, not the Java name.
    this._name = name;
    this._validator = null;
  }

  /**
   * Builds this parameter with the same name.
   *
   * @param validator  The validator to use for this parameter.
   */
  StandardParameters(ParameterValidator validator) {
    // Same naming as the no-argument form, but adds a validator that isValid will consult.
    this._name = name();
    this._validator = validator;
  }

  /**
   * Builds this parameter.
   *
   * @param name       The name for the parameter
   * @param validator  The validator to use for this parameter.
   */
  StandardParameters(String name, ParameterValidator validator) {
    this._name = name;
    this._validator = validator;
  }

  /** The validator used to perform specific validation on this parameter */
  private final ParameterValidator _validator;

  /**
   * @return the name of the parameter.
   */
  @Override
  public String getName() {
    // Returns the wire name chosen at construction, which can differ from name(); for example
    // default_ returns "default".
    return this._name;
  }

  /**
   * Tests if the specified value is valid for this parameter using its validator.
   *
   * @param value The value of this parameter
   *
   * @return <code>true</code> if there is no validator or the validator accepts the value.
   */
  public boolean isValid(String value) {
    // With no validator, any value passes, including null. Every constant listed here is built
    // without a validator, so isValid currently returns true for each of them.
    if (this._validator == null) return true;
    return this._validator.isValid(value);
  }

}
