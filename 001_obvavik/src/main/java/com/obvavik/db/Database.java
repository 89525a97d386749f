package com.obvavik.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.datastore.JDOConnection;

import org.datanucleus.api.jdo.JDOPersistenceManagerFactory;
import org.datanucleus.store.StoreManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Group;

/**
 * One unit of work on the database: a JDO persistence manager, used by one thread.
 *
 * <p>The persistence manager factory is made on the first {@link #open()} from the database settings
 * (<code>DBURL</code>, <code>DBDriver</code>, <code>LoginName</code>, the password and
 * <code>DatabaseType</code>, which names the mapping files <code>package-&lt;type&gt;.jdo</code>).
 * The schema is created from the mapping on the first open, with the <code>DATABASE_METADATA</code>
 * version row; its ids take the values that <code>Dump</code> loads.
 */
public final class Database {

  private static final Logger LOGGER = LoggerFactory.getLogger(Database.class);

  /** The schema version written in a new database (the one <code>Update</code> brings others to). */
  public static final String SCHEMA_VERSION = "6.10";

  /** The persistent classes, in the order their tables are created. */
  private static final String[] CLASSES = {
    "com.obvavik.db.model.Host", "com.obvavik.db.model.HostAlias", "com.obvavik.db.model.Locator",
    "com.obvavik.db.model.Member", "com.obvavik.db.model.MemberGroupDetails", "com.obvavik.db.model.Moderator",
    "com.obvavik.db.model.Content", "com.obvavik.db.model.XLink", "com.obvavik.db.model.URI",
    "com.obvavik.db.model.GroupURI", "com.obvavik.db.model.Group", "com.obvavik.db.model.MemberForGroup",
    "com.obvavik.db.model.LocatorForXLink", "com.obvavik.db.model.GroupForXLink", "com.obvavik.db.model.GroupForURI",
    "com.obvavik.db.model.GroupForGroup", "com.obvavik.db.model.Publication", "com.obvavik.db.oauth.PersistentToken"
  };

  /** Tables that only the given SQL (Dump) names: no class maps them. */
  private static final String[] PLAIN_TABLES = {
    "CREATE TABLE IF NOT EXISTS DATABASE_METADATA (Version VARCHAR(20) NOT NULL)",
    "CREATE TABLE IF NOT EXISTS URI_FOR_URI (URIID BIGINT NOT NULL, CloneURIID BIGINT NOT NULL)",
    "CREATE TABLE IF NOT EXISTS XLINK_FOR_ATTACHEDXLINK (XLinkForAttachedXLinkID BIGINT NOT NULL PRIMARY KEY,"
        + " XLinkID BIGINT, AttachedXLinkID BIGINT)",
    "CREATE TABLE IF NOT EXISTS ARC (ArcID BIGINT NOT NULL PRIMARY KEY, XLinkID BIGINT, FromLocator BIGINT)",
    "CREATE TABLE IF NOT EXISTS VIRTUAL_DIRECTORY (VirtualDirectoryID BIGINT NOT NULL PRIMARY KEY, HostID BIGINT)"
  };

  /** The connection and JDO options in use. */
  private static Properties config;

  /** The factory, made on the first open. */
  private static PersistenceManagerFactory factory;

  /** A start-up failure, reported by open. */
  private static String error;

  /** The persistence manager of this unit of work. */
  private final PersistenceManager pm;

  private Database(PersistenceManager pm) {
    this.pm = pm;
  }

  /**
   * Opens a unit of work, under the lock that closes the factory so the two never cross.
   *
   * @return a new database object, to be closed by the caller.
   * @throws OpenDatabaseException when no database is configured or it cannot be reached.
   */
  public static synchronized Database open() throws OpenDatabaseException {
    try {
      return new Database(factory().getPersistenceManager());
    } catch (JDOException | IllegalStateException ex) {
      LOGGER.error("Unable to open the database", ex);
      throw new OpenDatabaseException("Unable to open the database: " + ex.getMessage(), ex);
    }
  }

  /**
   * Returns the persistence manager, for detaching copies that outlive this unit of work.
   *
   * @return the JDO persistence manager.
   */
  public PersistenceManager getPersistenceManager() {
    return this.pm;
  }

  /**
   * Ends this unit of work: an active transaction is rolled back. Harmless when called twice.
   */
  public void close() {
    if (this.pm.isClosed()) return;
    try {
      if (this.pm.currentTransaction().isActive()) this.pm.currentTransaction().rollback();
    } finally {
      this.pm.close();
    }
  }

  /**
   * Drops the cached state of the objects of this unit of work, so they are read again.
   */
  public void discardCache() {
    this.pm.evictAll();
  }

  /**
   * Closes the factory and every connection; the next open makes a new one.
   */
  public static synchronized void closeAll() {
    if (factory != null) {
      try {
        factory.close();
      } catch (JDOException ex) {
        LOGGER.warn("Unable to close the database factory cleanly", ex);
      }
      factory = null;
    }
  }

  /**
   * Reads the database settings again; they are used from the next open.
   */
  public static synchronized void reloadConfig() {
    Properties p = new Properties();
    put(p, "javax.jdo.option.ConnectionURL", DatabaseSettings.get("DBURL"));
    put(p, "javax.jdo.option.ConnectionDriverName", DatabaseSettings.get("DBDriver"));
    put(p, "javax.jdo.option.ConnectionUserName", DatabaseSettings.get("LoginName"));
    put(p, "javax.jdo.option.ConnectionPassword", DatabaseSettings.getPassword());
    put(p, "DatabaseType", DatabaseSettings.get("DatabaseType"));
    configure(p);
  }

  /**
   * Records a start-up failure: open then refuses with this message.
   *
   * @param message what failed
   */
  public static synchronized void setError(String message) {
    error = message;
  }

  /**
   * Sets the connection (JDO connection properties, plus <code>DatabaseType</code>) used from the
   * next open, and closes the current factory.
   */
  static synchronized void configure(Properties connection) {
    closeAll();
    error = null;
    config = connection;
  }

  private static void put(Properties p, String key, String value) {
    if (value != null) p.setProperty(key, value);
  }

  /**
   * @return the factory, made with the schema on first use.
   */
  private static synchronized PersistenceManagerFactory factory() {
    if (error != null) throw new IllegalStateException(error);
    if (factory != null) return factory;
    if (config == null) reloadConfig();
    String url = config.getProperty("javax.jdo.option.ConnectionURL");
    if (url == null || url.isEmpty()) throw new IllegalStateException("No database is configured (DBURL)");
    String type = config.getProperty("DatabaseType", "");
    type = type.isEmpty() || "MySQL".equals(type) || "PostgreSQL".equals(type) ? "mysql" : type.toLowerCase();
    Properties p = new Properties();
    p.setProperty("javax.jdo.PersistenceManagerFactoryClass", JDOPersistenceManagerFactory.class.getName());
    for (String key : config.stringPropertyNames()) {
      if (key.startsWith("javax.jdo.") || key.startsWith("datanucleus.")) p.setProperty(key, config.getProperty(key));
    }
    p.setProperty("javax.jdo.option.RetainValues", "true");
    p.setProperty("javax.jdo.option.NontransactionalRead", "true");
    p.setProperty("datanucleus.schema.autoCreateAll", "true");
    p.setProperty("datanucleus.rdbms.constraintCreateMode", "JDO2");
    p.setProperty("datanucleus.autoStartMechanism", "MetaData");
    p.setProperty("datanucleus.autoStartMetaDataFiles",
        "com/obvavik/db/model/package-" + type + ".jdo,com/obvavik/db/oauth/package-" + type + ".jdo");
    PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(p, Database.class.getClassLoader());
    try {
      if (createSchema(pmf) && !"true".equals(GlobalSettings.get("dbload"))) createBaseGroups(pmf);
    } catch (RuntimeException | SQLException ex) {
      pmf.close();
      throw new IllegalStateException("Unable to create the database schema: " + ex.getMessage(), ex);
    }
    factory = pmf;
    return factory;
  }

  /**
   * The groups a new database starts with: "public" and "admin" (the administrators; Initialise
   * needs it, and the setup page adds the first administrator to it). A database made for a load
   * (<code>dbload=true</code>) gets them from the dump.
   */
  private static void createBaseGroups(PersistenceManagerFactory pmf) {
    Database db = new Database(pmf.getPersistenceManager());
    PersistenceManager pm = db.getPersistenceManager();
    try {
      pm.currentTransaction().begin();
      String[][] groups = { { "public", "Public access to documents" }, { "admin", "ObvaVik Administrators" } };
      for (String[] g : groups) {
        Group group = Group.create(db);
        group.setName(g[0]);
        group.setDescription(g[1]);
        pm.makePersistent(group);
      }
      pm.currentTransaction().commit();
    } finally {
      if (pm.currentTransaction().isActive()) pm.currentTransaction().rollback();
      pm.close();
    }
  }


  /**
   * Lets the identity columns that H2 made <code>GENERATED ALWAYS</code> take given values too.
   */
  private static void byDefaultIdentities(Connection con) throws SQLException {
    List<String> alter = new ArrayList<>();
    try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery("SELECT TABLE_NAME, COLUMN_NAME"
        + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND IDENTITY_GENERATION = 'ALWAYS'")) {
      while (rs.next()) alter.add("ALTER TABLE \"" + rs.getString(1) + "\" ALTER COLUMN \"" + rs.getString(2) + "\" SET GENERATED BY DEFAULT");
    }
    try (Statement stmt = con.createStatement()) {
      for (String sql : alter) stmt.executeUpdate(sql);
    }
  }

  /**
   * Creates the tables that are missing and writes the version row of a new database.
   *
   * @return whether the database is new (it had no version row)
   */
  private static boolean createSchema(PersistenceManagerFactory pmf) throws SQLException {
    JDOPersistenceManagerFactory dn = (JDOPersistenceManagerFactory) pmf;
    StoreManager store = dn.getNucleusContext().getStoreManager();
    store.manageClasses(dn.getNucleusContext().getClassLoaderResolver(Database.class.getClassLoader()), CLASSES);
    PersistenceManager pm = pmf.getPersistenceManager();
    try {
      JDOConnection jdo = pm.getDataStoreConnection();
      try {
        Connection con = (Connection) jdo.getNativeConnection();
        try (Statement stmt = con.createStatement()) {
          for (String sql : PLAIN_TABLES) stmt.executeUpdate(sql);
        }
        if ("H2".equals(con.getMetaData().getDatabaseProductName())) byDefaultIdentities(con);
        boolean hasVersion;
        try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery("SELECT Version FROM DATABASE_METADATA")) {
          hasVersion = rs.next();
        }
        if (!hasVersion) {
          try (PreparedStatement ps = con.prepareStatement("INSERT INTO DATABASE_METADATA (Version) VALUES (?)")) {
            ps.setString(1, SCHEMA_VERSION);
            ps.executeUpdate();
          }
        }
        if (!con.getAutoCommit()) con.commit();
        return !hasVersion;
      } finally {
        jdo.close();
      }
    } finally {
      pm.close();
    }
  }
}
