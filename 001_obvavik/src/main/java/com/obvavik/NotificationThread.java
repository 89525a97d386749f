package com.obvavik;

import com.obvavik.base.mail.Emails;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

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
 * it is a complete message. Every minute, and as soon as a message is queued, the thread sends the
 * files in name order through the SMTP server of {@link Emails} and deletes each one sent; a message
 * that cannot be sent stays queued for the next round.
 */
public final class NotificationThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(NotificationThread.class);

  /** Time between two rounds, in ms. */
  private static final long PERIOD = 60 * 1000;

  /** Released when a message is queued. */
  private static final Semaphore QUEUED = new Semaphore(0);

  /**
   * Queues a message for the notification thread to send.
   *
   * @param message The complete message
   * @throws IOException        If it cannot be written to the queue
   * @throws MessagingException If it cannot be written out
   */
  public static void queue(MimeMessage message) throws IOException, MessagingException {
    File queue = new File(Settings.getContextPath(), "WEB-INF/state/notifications");
    queue.mkdirs();
    // Written under another name first, so that no round sends it half written.
    File f = File.createTempFile(System.currentTimeMillis() + "-", ".tmp", queue);
    try (OutputStream out = new FileOutputStream(f)) {
      message.writeTo(out);
    }
    if (!f.renameTo(new File(queue, f.getName().replace(".tmp", ".eml")))) throw new IOException("Unable to queue " + f);
    QUEUED.release();
  }

  @Override
  public void run() {
    while (!Thread.currentThread().isInterrupted()) {
      try {
        sendQueued();
        QUEUED.tryAcquire(PERIOD, TimeUnit.MILLISECONDS);
        QUEUED.drainPermits();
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
    Session session = Emails.session();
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
