package com.obvavik.webhook.manager;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls the webhooks of the server: each URL of the global setting <code>webhooks</code> (comma
 * separated) receives a JSON POST for each server event, sent from a single background thread.
 */
public final class WebhookManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebhookManager.class);

  private static final WebhookManager INSTANCE = new WebhookManager();

  private volatile List<String> _urls = new ArrayList<>();

  private ExecutorService _sender;

  private WebhookManager() {
  }

  /**
   * @return the single instance.
   */
  public static WebhookManager getInstance() {
    return INSTANCE;
  }

  /**
   * Starts sending, without a database.
   */
  public synchronized void start() {
    this._urls = readURLs();
    if (this._sender == null) {
      this._sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "obvavik-webhooks");
        t.setDaemon(true);
        return t;
      });
    }
  }

  /**
   * Starts sending.
   *
   * @param db the database
   */
  public void start(Database db) {
    start();
  }

  /**
   * Tells the webhooks that the server has started.
   *
   * @param db the database
   */
  public void serverStart(Database db) {
    send("{\"event\":\"server-start\",\"host\":\"" + json(GlobalSettings.get("webSiteAddress", "")) + "\"}");
  }

  /**
   * Stops sending; the calls not sent yet are dropped.
   */
  public synchronized void stop() {
    if (this._sender != null) {
      this._sender.shutdownNow();
      this._sender = null;
    }
  }

  /**
   * Reads the webhook URLs from the settings again.
   */
  public static void updateSettings() {
    INSTANCE._urls = readURLs();
  }

  private synchronized void send(String body) {
    if (this._sender == null) return;
    for (String url : this._urls) {
      this._sender.execute(() -> post(url, body));
    }
  }

  private static void post(String url, String body) {
    try {
      HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
          .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
      HttpResponse<Void> res = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.discarding());
      if (res.statusCode() >= 400) LOGGER.warn("Webhook {} answered {}", url, res.statusCode());
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    } catch (Exception ex) {
      LOGGER.warn("Unable to call webhook {}: {}", url, ex.getMessage());
    }
  }

  private static List<String> readURLs() {
    List<String> urls = new ArrayList<>();
    String value = GlobalSettings.get("webhooks", "");
    for (String url : value.split(",")) {
      if (!url.trim().isEmpty()) urls.add(url.trim());
    }
    return urls;
  }

  private static String json(String s) {
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }

}
