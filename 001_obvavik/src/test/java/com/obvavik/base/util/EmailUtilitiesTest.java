/*
 * Sends mail through EmailUtilities to a TestMailbox receiver and reads what it received. start
 * writes a global.properties holding the receiver's settings, the sender and the site address into
 * a temporary web app, then loads it with Settings.init through a ServletContext proxy whose
 * getRealPath returns that folder. Each test clears server.mails before sending and reads each
 * mail as sender, recipient and raw message text. A further test checks that the mail resources on
 * the class path name only classes of the kinds javax.mail expects.
 */
package com.obvavik.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvavik.base.mail.EmailException;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Member;
import com.obvavik.mail.TestMailbox;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataContentHandler;
import javax.mail.Service;
import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Emails really sent over SMTP to a local receiver on 127.0.0.1, at the host and port of the
 * settings; the libraries hold one mail implementation.
 */
public class EmailUtilitiesTest {

  private static TestMailbox server;

  @BeforeClass
  public static void start() throws IOException {
    // The receiver must start first, because its settings() text goes into the properties file.
    server = new TestMailbox();
    File webapp = Files.createTempDirectory("mail-webapp").toFile();
    File config = new File(webapp, "WEB-INF/config");
    config.mkdirs();
    // The receiver's settings come first, followed by the sender and site address lines that the
    // mails are expected to show.
    Files.writeString(new File(config, "global.properties").toPath(), server.settings()
        + "emailSender=obvavik@example.org\nwebSiteAddress=docs.example.org\n");
    ServletContext ctx = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
        new Class<?>[] {ServletContext.class}, (p, m, args) -> "getRealPath".equals(m.getName()) ? webapp.getPath() : null);
    Settings.init(ctx, true);
  }

  @AfterClass
  public static void stop() {
    server.stop();
  }

  @Test
  public void changeEmailIsSentWithItsKey() throws Exception {
    server.mails.clear();
    EmailUtilities.sendChangeEmail(null, member("Ann", "ann@example.org"), "ann.new@example.org", "KEY123");
    assertEquals(1, server.mails.size());
    String[] mail = server.mails.get(0);
    assertEquals("obvavik@example.org", mail[0]);
    assertEquals("ann.new@example.org", mail[1]);
    assertTrue(mail[2].contains("Subject: Confirm your new email address"));
    // The test expects the link to be built from webSiteAddress with http and the /ps/servlet
    // prefix, and the key to be added as the query parameter key.
    assertTrue(mail[2].contains("http://docs.example.org/ps/servlet/com.obvavik.ChangeDetailsForm?"));
    assertTrue(mail[2].contains("&key=KEY123"));
  }

  @Test
  public void memberWithoutEmailIsRefused() {
    server.mails.clear();
    try {
      // "No Email" is not an address by isAddress, and an EmailException is expected before
      // anything reaches the receiver.
      EmailUtilities.sendResetPasswordEmail(null, member("Bob", "No Email"), "pw", null);
      fail("no address");
    } catch (EmailException ex) {
      assertTrue(server.mails.isEmpty());
    }
  }

  /**
   * The handlers and providers that the libraries name to javax.mail are javax.mail's kind: a second mail
   * implementation in the web app's libraries names its own, and javax.mail fails on them.
   */
  @Test
  public void oneMailImplementationInTheLibraries() throws Exception {
    // Captures the class name after x-java-content-handler= in mailcap and after class= in
    // javamail.providers; $ is allowed so that nested class names match.
    Pattern named = Pattern.compile("(?:x-java-content-handler|class)=([\\w.$]+)");
    for (String resource : new String[] {"META-INF/mailcap", "META-INF/javamail.providers"}) {
      // getResources returns every copy of the resource on the class path, one per library that
      // carries it.
      for (URL url : Collections.list(getClass().getClassLoader().getResources(resource))) {
        try (InputStream in = url.openStream()) {
          // ISO_8859_1 maps every byte to a character, so decoding never fails.
          Matcher m = named.matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
          while (m.find()) {
            // Class.forName throws if a named class is absent, which also fails the test.
            Class<?> c = Class.forName(m.group(1));
            assertTrue(url + " names " + c, DataContentHandler.class.isAssignableFrom(c) || Service.class.isAssignableFrom(c));
          }
        }
      }
    }
  }

  @Test
  public void addresses() {
    assertTrue(EmailUtilities.isAddress("a.b+c@mail.example.org"));
    assertFalse(EmailUtilities.isAddress("No Email"));
    assertFalse(EmailUtilities.isAddress("a@b@c"));
    assertFalse(EmailUtilities.isAddress(null));
  }

  private static Member member(String name, String email) {
    // The member is built only in memory and is never inserted.
    Member m = Member.create(null);
    m.setUsername(name.toLowerCase());
    m.setFirstName(name);
    m.setSurname("Test");
    m.setEmail(email);
    return m;
  }

}
