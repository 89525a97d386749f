package com.obvavik.mail;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/**
 * A local SMTP receiver on 127.0.0.1 for the tests, which keeps every mail it is given.
 */
public final class TestMailbox implements SimpleMessageListener {

  /** The mails received: sender, recipient, message. */
  public final List<String[]> mails = new CopyOnWriteArrayList<>();

  private final SMTPServer server;

  /**
   * Starts the receiver on a free port.
   */
  public TestMailbox() throws IOException {
    this.server = SMTPServer.port(0).bindAddress(InetAddress.getByName("127.0.0.1")).simpleMessageListener(this).build();
    this.server.start();
  }

  /**
   * @return the lines of global settings that send the web app's mail here.
   */
  public String settings() {
    return "\nsmtpHost=127.0.0.1\nsmtpPort=" + this.server.getPortAllocated() + "\n";
  }

  /**
   * Waits up to ten seconds for a mail.
   *
   * @return the first mail received, or <code>null</code>.
   */
  public String[] await() throws InterruptedException {
    for (int i = 0; i < 100 && this.mails.isEmpty(); i++) Thread.sleep(100);
    return this.mails.isEmpty() ? null : this.mails.get(0);
  }

  /**
   * Stops the receiver.
   */
  public void stop() {
    this.server.stop();
  }

  @Override
  public boolean accept(String from, String recipient) {
    return true;
  }

  @Override
  public void deliver(String from, String recipient, InputStream data) throws IOException {
    this.mails.add(new String[] {from, recipient, new String(data.readAllBytes(), StandardCharsets.UTF_8)});
  }

}
