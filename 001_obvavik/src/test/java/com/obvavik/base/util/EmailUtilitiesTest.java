package com.obvavik.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvavik.base.mail.EmailException;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Member;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Emails really sent over SMTP to a local receiver on 127.0.0.1, at the host and port of the
 * settings.
 */
public class EmailUtilitiesTest {

  private static final List<String[]> RECEIVED = new CopyOnWriteArrayList<>();

  private static SMTPServer server;

  @BeforeClass
  public static void start() throws IOException {
    server = SMTPServer.port(0).bindAddress(InetAddress.getByName("127.0.0.1"))
        .simpleMessageListener(new SimpleMessageListener() {
          @Override
          public boolean accept(String from, String recipient) {
            return true;
          }

          @Override
          public void deliver(String from, String recipient, java.io.InputStream data) throws IOException {
            RECEIVED.add(new String[] {from, recipient, new String(data.readAllBytes(), StandardCharsets.UTF_8)});
          }
        }).build();
    server.start();
    File webapp = Files.createTempDirectory("mail-webapp").toFile();
    File config = new File(webapp, "WEB-INF/config");
    config.mkdirs();
    Files.writeString(new File(config, "global.properties").toPath(), "smtpHost=127.0.0.1\nsmtpPort="
        + server.getPortAllocated() + "\nemailSender=obvavik@example.org\nwebSiteAddress=docs.example.org\n");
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
    RECEIVED.clear();
    EmailUtilities.sendChangeEmail(null, member("Ann", "ann@example.org"), "ann.new@example.org", "KEY123");
    assertEquals(1, RECEIVED.size());
    String[] mail = RECEIVED.get(0);
    assertEquals("obvavik@example.org", mail[0]);
    assertEquals("ann.new@example.org", mail[1]);
    assertTrue(mail[2].contains("Subject: Confirm your new email address"));
    assertTrue(mail[2].contains("http://docs.example.org/ps/servlet/com.obvavik.ChangeDetailsForm?"));
    assertTrue(mail[2].contains("&key=KEY123"));
  }

  @Test
  public void memberWithoutEmailIsRefused() {
    RECEIVED.clear();
    try {
      EmailUtilities.sendResetPasswordEmail(null, member("Bob", "No Email"), "pw", null);
      fail("no address");
    } catch (EmailException ex) {
      assertTrue(RECEIVED.isEmpty());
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
    Member m = Member.create(null);
    m.setUsername(name.toLowerCase());
    m.setFirstName(name);
    m.setSurname("Test");
    m.setEmail(email);
    return m;
  }

}
