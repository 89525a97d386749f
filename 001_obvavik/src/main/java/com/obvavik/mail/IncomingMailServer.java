package com.obvavik.mail;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.Mailet;
import org.apache.mailet.MailetConfig;
import org.apache.mailet.MailetContext;
import org.apache.mailet.Matcher;
import org.apache.mailet.MatcherConfig;
import org.apache.mailet.base.MatcherInverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.server.SMTPServer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

/**
 * The incoming mail server: receives SMTP on the port <code>mailServerPort</code> of the global settings
 * (when <code>mailServer=true</code>) and runs each mail through the chain of matchers and mailets of
 * <code>WEB-INF/config/mailets.xml</code>.
 *
 * <p>Each step of the chain gives the recipients its matcher picks to its mailet; the other recipients go
 * on to the next step, and a mail a mailet ghosts stops. A mail that no step took leaves the sender with
 * its delivery error.
 */
public final class IncomingMailServer {

  private static final Logger LOGGER = LoggerFactory.getLogger(IncomingMailServer.class);

  private static final IncomingMailServer INSTANCE = new IncomingMailServer();

  /** The attribute that AddBounceAttribute sets on a mail no step took. */
  private static final String BOUNCE = "com.obvavik.mail.Bounce";

  private SMTPServer server;

  private final List<Step> chain = new ArrayList<Step>();

  private IncomingMailServer() {
  }

  /**
   * @return the single instance
   */
  public static IncomingMailServer getInstance() {
    return INSTANCE;
  }

  /**
   * Starts the server (restarts it when it runs), unless the settings say <code>mailServer=false</code>.
   *
   * @throws Exception If the chain cannot be loaded or the port not opened
   */
  public synchronized void start() throws Exception {
    stop();
    if (!"true".equals(GlobalSettings.get("mailServer"))) {
      LOGGER.info("Incoming mail server disabled (mailServer=false)");
      return;
    }
    loadChain(Settings.getServletContext().getRealPath("/WEB-INF/config/mailets.xml"));
    IncomingMailHandler.shutdown = false;
    this.server = SMTPServer.port(GlobalSettings.get("mailServerPort", 25))
        .bindAddress(InetAddress.getByName(GlobalSettings.get("mailServerBind", "localhost")))
        .hostName(GlobalSettings.get("emailDomain", "localhost"))
        .messageHandlerFactory(Receiver::new).build();
    this.server.start();
    LOGGER.info("Incoming mail server listening on port {}", this.server.getPortAllocated());
  }

  /**
   * Stops the server if it runs.
   */
  public synchronized void stop() throws Exception {
    if (this.server != null) {
      this.server.stop();
      this.server = null;
    }
    for (Step step : this.chain) {
      step.mailet.destroy();
    }
    this.chain.clear();
  }

  private void loadChain(String path) throws Exception {
    NodeList steps = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(path).getElementsByTagName("step");
    for (int i = 0; i < steps.getLength(); i++) {
      Element e = (Element) steps.item(i);
      Step step = new Step(e.getAttribute("match"), e.getAttribute("condition"), e.getAttribute("mailet"));
      if (!step.matcherName.isEmpty()) {
        Matcher matcher = (Matcher) Class.forName(step.matcherName).getConstructor().newInstance();
        matcher.init(step);
        step.matcher = "true".equals(e.getAttribute("invert")) ? new MatcherInverter(matcher) : matcher;
      }
      step.mailet = (Mailet) Class.forName(step.mailetName).getConstructor().newInstance();
      step.mailet.init(step);
      this.chain.add(step);
    }
  }

  /**
   * Runs a mail through the chain.
   */
  synchronized void process(IncomingMail mail) throws MessagingException {
    for (Step step : this.chain) {
      if (mail.getRecipients().isEmpty() || Mail.GHOST.equals(mail.getState())) return;
      Collection<MailAddress> matched = step.matcher == null ? mail.getRecipients() : step.matcher.match(mail);
      if (matched == null || matched.isEmpty()) continue;
      Collection<MailAddress> rest = new ArrayList<MailAddress>(mail.getRecipients());
      rest.removeAll(matched);
      IncomingMail part = mail.split(matched);
      step.mailet.service(part);
      if (!Mail.GHOST.equals(part.getState())) rest.addAll(part.getRecipients());
      mail.setRecipients(rest);
    }
  }

  /**
   * One SMTP transaction.
   */
  private final class Receiver implements MessageHandler {
    private final MessageContext context;
    private MailAddress sender;
    private final List<MailAddress> recipients = new ArrayList<MailAddress>();

    Receiver(MessageContext context) {
      this.context = context;
    }

    @Override
    public void from(String from) throws RejectException {
      try {
        this.sender = from == null || from.isEmpty() ? null : new MailAddress(from);
      } catch (AddressException ex) {
        throw new RejectException(553, "Invalid sender: " + from);
      }
    }

    @Override
    public void recipient(String to) throws RejectException {
      try {
        this.recipients.add(new MailAddress(to));
      } catch (AddressException ex) {
        throw new RejectException(553, "Invalid recipient: " + to);
      }
    }

    @Override
    public String data(InputStream in) throws RejectException {
      try {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), in);
        IncomingMail mail = new IncomingMail(UUID.randomUUID().toString(), message, this.sender, this.recipients,
            String.valueOf(this.context.getRemoteAddress()));
        process(mail);
        MessagingException error = (MessagingException) mail.getAttribute(IsValidObvaVikRecipient.DELIVERY_ERROR);
        if (error != null && mail.getAttribute(IncomingMailet.STORED) == null && mail.getAttribute(BOUNCE) != null) {
          throw new RejectException(550, error.getMessage());
        }
        return null;
      } catch (MessagingException ex) {
        LOGGER.error("Unable to process incoming mail", ex);
        throw new RejectException(451, ex.getMessage());
      }
    }

    @Override
    public void done() {
    }
  }

  /**
   * A step of the chain: the configuration of its matcher and of its mailet.
   */
  private static final class Step implements MailetConfig, MatcherConfig {
    private final String matcherName;
    private final String condition;
    private final String mailetName;
    private Matcher matcher;
    private Mailet mailet;

    Step(String matcherName, String condition, String mailetName) {
      this.matcherName = matcherName;
      this.condition = condition;
      this.mailetName = mailetName;
    }

    @Override public String getCondition() { return this.condition; }
    @Override public String getMatcherName() { return this.matcherName; }
    @Override public String getMailetName() { return this.mailetName; }
    @Override public String getInitParameter(String name) { return null; }
    @Override public Iterator<String> getInitParameterNames() { return Collections.emptyIterator(); }
    /** The mailets and matchers of the chain use no context. */
    @Override public MailetContext getMailetContext() { return null; }
  }
}
