package com.obvavik.common.properties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The database settings (<code>WEB-INF/config/database.properties</code>): <code>DBURL</code>,
 * <code>DBDriver</code>, <code>DatabaseType</code>, <code>LoginName</code> and the password.
 *
 * <p>In a value, <code>${webapp}</code> stands for the folder of the deployed web app (with '/'
 * separators and no trailing one), so that a file database can live in the app's data folder.
 *
 * <p>The password is kept encrypted under <code>LoginPasswordProtected</code>, with a key in
 * <code>WEB-INF/sysconfig/database.key</code>; a clear <code>LoginPassword</code> is moved there at
 * startup.
 */
public final class DatabaseSettings {

  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseSettings.class);

  /** The key of the protected password. */
  private static final String PROTECTED_KEY = "LoginPasswordProtected";

  /** The token replaced by the web app folder. */
  private static final String WEBAPP_TOKEN = "${webapp}";

  private DatabaseSettings() {
  }

  /**
   * @param key the name of the setting
   * @return its value, with <code>${webapp}</code> replaced, or <code>null</code>.
   */
  public static String get(String key) {
    String value = Settings.get(SettingsFile.DATABASE.filename(), key);
    if (value != null && value.contains(WEBAPP_TOKEN) && Settings.getContextPath() != null) {
      String webapp = Settings.getContextPath().replace(File.separatorChar, '/');
      if (webapp.endsWith("/")) webapp = webapp.substring(0, webapp.length() - 1);
      value = value.replace(WEBAPP_TOKEN, webapp);
    }
    return value;
  }

  /**
   * Stores the password in protected form and saves the database settings.
   *
   * @param clear the password in clear
   */
  public static void setPassword(String clear) {
    try {
      SecretKey key = key(true);
      byte[] iv = new byte[12];
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
      byte[] data = cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8));
      byte[] stored = new byte[iv.length + data.length];
      System.arraycopy(iv, 0, stored, 0, iv.length);
      System.arraycopy(data, 0, stored, iv.length, data.length);
      Settings.set(SettingsFile.DATABASE, PROTECTED_KEY, Base64.getEncoder().encodeToString(stored));
      Settings.save(SettingsFile.DATABASE);
    } catch (GeneralSecurityException | IOException ex) {
      LOGGER.error("Unable to protect the database password", ex);
    }
  }

  /**
   * @return the password in clear: the protected one, else <code>LoginPassword</code>, else "".
   */
  public static String getPassword() {
    String stored = get(PROTECTED_KEY);
    if (stored != null && !stored.isEmpty()) {
      try {
        SecretKey key = key(false);
        if (key != null) {
          byte[] data = Base64.getDecoder().decode(stored);
          Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
          cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
          return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        }
      } catch (GeneralSecurityException | IOException | IllegalArgumentException ex) {
        LOGGER.error("Unable to read the protected database password", ex);
      }
    }
    String clear = get("LoginPassword");
    return clear != null ? clear : "";
  }

  /**
   * @param create whether to make a key when there is none
   * @return the key in <code>WEB-INF/sysconfig/database.key</code> or <code>null</code>.
   */
  private static SecretKey key(boolean create) throws IOException, GeneralSecurityException {
    File file = new File(Settings.getContextPath(), "WEB-INF" + File.separator + "sysconfig" + File.separator + "database.key");
    if (file.exists()) {
      return new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
    }
    if (!create) return null;
    KeyGenerator generator = KeyGenerator.getInstance("AES");
    generator.init(128);
    SecretKey key = generator.generateKey();
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), key.getEncoded());
    return key;
  }
}
