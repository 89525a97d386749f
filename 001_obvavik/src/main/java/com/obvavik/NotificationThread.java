package com.obvavik;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the queued notifications by mail.
 *
 * <p>The queue is the folder <code>WEB-INF/state/notifications</code>: each <code>.eml</code> file in
 * it is a complete message. Every minute the thread sends the files in name order through the mail
 * host (global setting <code>mailHost</code>, default <code>localhost</code>) and deletes each one
 * sent; a message that cannot be sent stays queued for the next round.
 */
public final class NotificationThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(NotificationThread.class);

  /** Time between two rounds, in ms. */
  private static final long PERIOD = 60 * 1000;

  @Override
  public void run() {
    while (!Thread.currentThread().isInterrupted()) {
      try {
        sendQueued();
        Thread.sleep(PERIOD);
      } catch (InterruptedException ex) {
        break;
      } catch (RuntimeException ex) {
        LOGGER.error("Unable to send notifications", ex);
      }
    }
  }

  private void sendQueued() {
    if (Settings.getContextPath() == null) return;
    File queue = new File(Settings.getContextPath(), "WEB-INF/state/notifications");
    File[] messages = queue.listFiles((dir, name) -> name.endsWith(".eml"));
    if (messages == null || messages.length == 0) return;
    Arrays.sort(messages);
    Properties props = new Properties();
    props.setProperty("mail.smtp.host", GlobalSettings.get("mailHost", "localhost"));
    Session session = Session.getInstance(props);
    for (File f : messages) {
      if (Thread.currentThread().isInterrupted()) return;
      try (InputStream in = new FileInputStream(f)) {
        Transport.send(new MimeMessage(session, in));
      } catch (IOException | MessagingException ex) {
        LOGGER.warn("Unable to send notification {}: {}", f.getName(), ex.getMessage());
        continue;
      }
      if (!f.delete()) LOGGER.warn("Unable to remove sent notification {}", f.getName());
    }
  }

}
