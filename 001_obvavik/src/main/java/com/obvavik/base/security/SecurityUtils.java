package com.obvavik.base.security;

import com.obvavik.base.FoundationException;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session login, password checks and hashing, the anti-CSRF token and the user details of the
 * logged in member.
 *
 * <p>A logged in session holds the member ID (attribute {@link #MEMBER_ID_ATTRIBUTE}) and a copy of
 * its {@link UserDetails} (attribute {@link UserDetails#SESSION_ATTRIBUTE}); the copy may be
 * dropped when it is stale, and is loaded again from the database when needed.
 *
 * <p>Passwords are stored as <code>pbkdf2:&lt;iterations&gt;:&lt;salt&gt;:&lt;hash&gt;</code>
 * (PBKDF2 with HMAC-SHA256, Base64 salt and hash).
 */
public final class SecurityUtils {

  /** The session attribute holding the ID of the logged in member. */
  public static final String MEMBER_ID_ATTRIBUTE = "com.obvavik.security.memberid";

  /** The session attribute holding the anti-CSRF token. */
  public static final String CSRF_TOKEN_ATTRIBUTE = "com.obvavik.security.csrf-token";

  /** The request parameter, or header, carrying the anti-CSRF token. */
  public static final String CSRF_TOKEN_PARAMETER = "csrf-token";

  /** The request header carrying the anti-CSRF token. */
  public static final String CSRF_TOKEN_HEADER = "X-CSRF-Token";

  /** The logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);

  /** The prefix of encoded passwords. */
  private static final String SCHEME = "pbkdf2";

  /** The algorithm. */
  private static final String ALGORITHM = "PBKDF2WithHmacSHA256";

  /** Iterations for new passwords. */
  private static final int ITERATIONS = 20000;

  /** Random numbers for salts and tokens. */
  private static final SecureRandom RANDOM = new SecureRandom();

  /** The shared cache of user details. */
  private static final UserDetailsManager DETAILS = new UserDetailsManager();

  /** The minimum length of a password (global setting <code>passwordMinLength</code>). */
  private static volatile int minLength = 8;

  private SecurityUtils() {
  }

  // Passwords ------------------------------------------------------------------------------------

  /**
   * Reads the password policy from the global settings: <code>passwordMinLength</code> (8), the
   * length a WEAK password needs; MEDIUM and STRONG need more (see {@link #isPasswordAtLeast}).
   */
  public static void loadPasswordConfig() {
    minLength = Math.max(1, GlobalSettings.get("passwordMinLength", 8));
    AccountLockout.retrieveSettings();
  }

  /**
   * Tells whether a password is at least as strong as a level.
   *
   * <ul>
   *   <li><code>WEAK</code>: at least the minimum length;</li>
   *   <li><code>MEDIUM</code>: also two kinds of characters among lower case, upper case, digits and
   *   others;</li>
   *   <li><code>STRONG</code>: also three kinds and two characters more than the minimum.</li>
   * </ul>
   *
   * @param password The password
   * @param level    <code>WEAK</code>, <code>MEDIUM</code> or <code>STRONG</code>
   * @return <code>true</code> if the password is strong enough.
   */
  public static boolean isPasswordAtLeast(String password, String level) {
    if (password == null) return false;
    int kinds = 0;
    if (password.chars().anyMatch(Character::isLowerCase)) kinds++;
    if (password.chars().anyMatch(Character::isUpperCase)) kinds++;
    if (password.chars().anyMatch(Character::isDigit)) kinds++;
    if (password.chars().anyMatch(c -> !Character.isLetterOrDigit(c))) kinds++;
    int length = password.length();
    switch (level == null ? "WEAK" : level.toUpperCase()) {
      case "STRONG": return length >= minLength + 2 && kinds >= 3;
      case "MEDIUM": return length >= minLength && kinds >= 2;
      default: return length >= minLength;
    }
  }

  /**
   * Encodes a password with a new random salt.
   *
   * @param password The password in clear
   * @return the encoded password to store.
   * @throws FoundationException If the hashing algorithm is missing
   */
  public static String encodeAndSaltPassword(String password) throws FoundationException {
    byte[] salt = new byte[16];
    RANDOM.nextBytes(salt);
    Base64.Encoder b64 = Base64.getEncoder();
    return SCHEME + ':' + ITERATIONS + ':' + b64.encodeToString(salt) + ':'
        + b64.encodeToString(hash(password, salt, ITERATIONS));
  }

  /**
   * @param password The password in clear
   * @param stored   The stored (encoded) password
   * @return <code>true</code> if the password is the one stored.
   * @throws FoundationException If the hashing algorithm is missing
   */
  public static boolean checkPassword(String password, String stored) throws FoundationException {
    if (password == null || stored == null) return false;
    String[] parts = stored.split(":");
    if (parts.length != 4 || !SCHEME.equals(parts[0])) return false;
    try {
      byte[] salt = Base64.getDecoder().decode(parts[2]);
      byte[] expected = Base64.getDecoder().decode(parts[3]);
      return MessageDigest.isEqual(expected, hash(password, salt, Integer.parseInt(parts[1])));
    } catch (IllegalArgumentException ex) {
      return false;
    }
  }

  /**
   * Checks the credentials of a login, counting the failures for the lockout.
   *
   * @param db          The database
   * @param credentials The username (or email) and the password
   * @param address     The address of the client, for the log
   * @return <code>true</code> if a member has this username or email and this password.
   * @throws DatabaseException       If the member cannot be loaded
   * @throws LockedAccountException  If the account is locked after too many failures
   */
  public static boolean checkPassword(Database db, String[] credentials, String address)
      throws DatabaseException, LockedAccountException {
    String username = credentials[0];
    if (AccountLockout.isLoginLocked(username)) throw new LockedAccountException(username);
    Member member = findMember(db, username);
    boolean ok;
    try {
      ok = member != null && checkPassword(credentials[1], member.getPassword());
    } catch (FoundationException ex) {
      throw new DatabaseException("Unable to check password: " + ex.getMessage(), ex);
    }
    if (ok) {
      AccountLockout.clearLogin(username);
      if (member.getBadLogins() != null) member.setBadLogins(null);
      return true;
    }
    LOGGER.info("Failed login for {} from {}", username, address);
    AccountLockout.badLogin(username);
    if (member != null) member.setBadLogins(member.getBadLogins() == null ? 1 : member.getBadLogins() + 1);
    if (AccountLockout.isLoginLocked(username)) throw new LockedAccountException(username);
    return false;
  }

  /**
   * A password is blank when none is stored, or when it is the empty string, the username or the
   * email (the password given to members created without one).
   *
   * @param member The member
   * @return <code>true</code> if the member's password is blank.
   * @throws FoundationException If the hashing algorithm is missing
   */
  public static boolean checkBlankPassword(Member member) throws FoundationException {
    if (member == null) return false;
    String stored = member.getPassword();
    if (stored == null || stored.isEmpty()) return true;
    return checkPassword("", stored) || checkPassword(member.getUsername(), stored)
        || checkPassword(member.getEmail(), stored);
  }

  /**
   * @param password The password in clear
   * @return a key derived from the password (hex SHA-256), the same each time.
   * @throws FoundationException If the digest algorithm is missing
   */
  public static String encodePasswordForCookie(String password) throws FoundationException {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (NoSuchAlgorithmException ex) {
      throw new FoundationException("Unable to encode password", ex);
    }
  }

  /**
   * @param username The username
   * @return <code>true</code> if it is an API account (global setting <code>apiAccounts</code>, a
   *         comma separated list of usernames), whose password cannot be reset.
   */
  public static boolean checkApiAccount(String username) {
    String accounts = GlobalSettings.get("apiAccounts", "");
    for (String a : accounts.split(",")) {
      if (!a.trim().isEmpty() && a.trim().equalsIgnoreCase(username)) return true;
    }
    return false;
  }

  // Login ----------------------------------------------------------------------------------------

  /**
   * Logs a member in: the session (renewed) holds its ID and user details.
   *
   * @param db       The database
   * @param username The username or email of the member
   * @param req      The HTTP request
   * @throws DatabaseException If no member has this username or email, or it cannot be loaded
   */
  public static void login(Database db, String username, HttpServletRequest req) throws DatabaseException {
    Member member = findMember(db, username);
    if (member == null) throw new QueryFailedException("No member with username " + username);
    HttpSession old = req.getSession(false);
    if (old != null) old.invalidate();
    HttpSession session = req.getSession(true);
    session.setAttribute(MEMBER_ID_ATTRIBUTE, member.getId());
    UserDetails details = toUserDetails(member);
    DETAILS.put(details);
    session.setAttribute(UserDetails.SESSION_ATTRIBUTE, details);
    AccountLockout.clearLogin(username);
  }

  /**
   * Logs the member out: the session ends.
   *
   * @param session The HTTP session (may be <code>null</code>)
   * @param res     The HTTP response
   */
  public static void logout(HttpSession session, HttpServletResponse res) {
    if (session == null) return;
    try {
      session.invalidate();
    } catch (IllegalStateException ex) {
      // already invalid
    }
  }

  /**
   * @param req The HTTP request
   * @return the ID of the logged in member or <code>null</code>.
   */
  public static Long getAuthenticatedMemberId(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    if (session == null) return null;
    try {
      return (Long) session.getAttribute(MEMBER_ID_ATTRIBUTE);
    } catch (IllegalStateException ex) {
      return null;
    }
  }

  /**
   * @param req The HTTP request
   * @return the username of the logged in member or <code>null</code>.
   */
  public static String getUsername(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    if (session == null || getAuthenticatedMemberId(req) == null) return null;
    Object details = session.getAttribute(UserDetails.SESSION_ATTRIBUTE);
    if (details instanceof UserDetails) return ((UserDetails) details).getUsername();
    Database db = null;
    try {
      db = Database.open();
      UserDetails loaded = getUserDetails(db, req);
      return loaded != null ? loaded.getUsername() : null;
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open the database for the username", ex);
      return null;
    } finally {
      if (db != null) db.close();
    }
  }

  // User details ---------------------------------------------------------------------------------

  /**
   * @param db  The database
   * @param req The HTTP request
   * @return the user details of the logged in member (loaded again when the session copy was
   *         dropped), or <code>null</code> when nobody is logged in.
   */
  public static UserDetails getUserDetails(Database db, HttpServletRequest req) {
    Long id = getAuthenticatedMemberId(req);
    if (id == null) return null;
    HttpSession session = req.getSession(false);
    Object details = session.getAttribute(UserDetails.SESSION_ATTRIBUTE);
    if (details instanceof UserDetails) return (UserDetails) details;
    UserDetails loaded = getUserDetails(db, false, id);
    if (loaded != null) session.setAttribute(UserDetails.SESSION_ATTRIBUTE, loaded);
    return loaded;
  }

  /**
   * @param db       The database
   * @param reload   <code>true</code> to load them from the database even when cached
   * @param memberId The member ID
   * @return the user details of the member, or <code>null</code> if there is no such member.
   */
  public static UserDetails getUserDetails(Database db, boolean reload, Long memberId) {
    if (memberId == null) return null;
    UserDetails cached = reload ? null : DETAILS.get(memberId);
    if (cached != null) return cached;
    try {
      Member member = DatabaseQuery.getMemberById(db, memberId);
      if (member == null) return null;
      UserDetails details = toUserDetails(member);
      DETAILS.put(details);
      return details;
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load member {}", memberId, ex);
      return null;
    }
  }

  /**
   * @param db       The database
   * @param reload   <code>true</code> to load them from the database even when cached
   * @param username The username or email
   * @return the user details of the member, or <code>null</code> if there is no such member.
   */
  public static UserDetails getUserDetails(Database db, boolean reload, String username) {
    try {
      Member member = findMember(db, username);
      return member != null ? getUserDetails(db, reload, member.getId()) : null;
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load member {}", username, ex);
      return null;
    }
  }

  /**
   * Drops the user details of the logged in member, so that they are loaded again when next needed
   * (after its memberships or groups change).
   *
   * @param req The HTTP request
   */
  public static void updateUserDetails(HttpServletRequest req) {
    Long id = getAuthenticatedMemberId(req);
    if (id == null) return;
    DETAILS.remove(id);
    HttpSession session = req.getSession(false);
    if (session != null) session.removeAttribute(UserDetails.SESSION_ATTRIBUTE);
  }

  /**
   * Loads the user details of the logged in member again from the database.
   *
   * @param db  The database
   * @param req The HTTP request
   */
  public static void updateUserDetails(Database db, HttpServletRequest req) {
    updateUserDetails(req);
    getUserDetails(db, req);
  }

  // Anti-CSRF ------------------------------------------------------------------------------------

  /**
   * @param session The HTTP session (may be <code>null</code>)
   * @return the anti-CSRF token of the session, made on first use; <code>null</code> with no
   *         session.
   */
  public static String getAntiCSRFToken(HttpSession session) {
    if (session == null) return null;
    synchronized (session) {
      String token = (String) session.getAttribute(CSRF_TOKEN_ATTRIBUTE);
      if (token == null) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        session.setAttribute(CSRF_TOKEN_ATTRIBUTE, token);
      }
      return token;
    }
  }

  /**
   * Checks that the request carries the anti-CSRF token of its session, as parameter
   * <code>csrf-token</code> or header <code>X-CSRF-Token</code>.
   *
   * @param req The HTTP request
   * @throws SecurityException If the token is missing or wrong
   */
  public static void validateAntiCSRFToken(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    String expected = session != null ? (String) session.getAttribute(CSRF_TOKEN_ATTRIBUTE) : null;
    String token = req.getParameter(CSRF_TOKEN_PARAMETER);
    if (token == null) token = req.getHeader(CSRF_TOKEN_HEADER);
    if (expected == null || token == null
        || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8))) {
      throw new SecurityException("Invalid anti-CSRF token");
    }
  }

  // Private helpers ------------------------------------------------------------------------------

  private static byte[] hash(String password, byte[] salt, int iterations) throws FoundationException {
    try {
      PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
      return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
    } catch (GeneralSecurityException ex) {
      throw new FoundationException("Unable to hash password", ex);
    }
  }

  private static Member findMember(Database db, String username) throws QueryFailedException {
    if (username == null || username.isEmpty()) return null;
    Member member = DatabaseQuery.getMemberByUsername(db, username);
    return member != null ? member : DatabaseQuery.getMemberByEmail(db, username);
  }

  private static UserDetails toUserDetails(Member member) {
    Map<String, String> groups = new LinkedHashMap<>();
    for (Iterator<MemberForGroup> i = member.getGroupsForMember(); i != null && i.hasNext();) {
      MemberForGroup mfg = i.next();
      if (mfg.getGroup() != null) {
        groups.put(mfg.getGroup().getName(), mfg.getEditorFlags() != null ? mfg.getEditorFlags() : "");
      }
    }
    return new UserDetails(member.getId(), member.getUsername(), member.getSubmitPref(), groups);
  }

}
