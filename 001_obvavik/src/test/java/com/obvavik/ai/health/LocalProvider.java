package com.obvavik.ai.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local HTTP server on 127.0.0.1 answering fixed responses by path, like an AI provider would.
 */
final class LocalProvider implements AutoCloseable {

  private final Map<String, Object[]> routes = new ConcurrentHashMap<>();

  private final HttpServer server;

  LocalProvider() throws IOException {
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    this.server.createContext("/", exchange -> {
      Object[] route = this.routes.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, "{\"error\":\"no route\"}"});
      byte[] body = ((String) route[1]).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders((Integer) route[0], body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    this.server.start();
  }

  LocalProvider on(String path, int status, String body) {
    this.routes.put(path, new Object[]{status, body});
    return this;
  }

  String url() {
    return "http://127.0.0.1:" + this.server.getAddress().getPort();
  }

  @Override
  public void close() {
    this.server.stop(0);
  }

  static ProviderConfig provider(String name, String apiKey, String... properties) {
    Map<String, String> map = new HashMap<>();
    for (int i = 0; i < properties.length; i += 2) map.put(properties[i], properties[i + 1]);
    return new ProviderConfig(name, apiKey, map);
  }

  static void assertCheck(HealthCheck.Status status, HealthLevel level, String message, HealthCheck check) {
    assertEquals(check.toString(), status, check.status());
    assertEquals(check.toString(), level, check.level());
    assertTrue(check.toString(), check.message().contains(message));
  }

}
