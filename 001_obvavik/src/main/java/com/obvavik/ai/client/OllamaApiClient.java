package com.obvavik.ai.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * A client of the Ollama REST API (<code>/api/...</code>) at a base URL. The responses are returned
 * whatever their status, for the caller to read.
 */
public final class OllamaApiClient implements AutoCloseable {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final String baseUrl;

  private final HttpClient http = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(10))
      .build();

  /**
   * @param baseUrl The base URL of the Ollama server, e.g. "http://localhost:11434".
   */
  public OllamaApiClient(String baseUrl) {
    this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
  }

  /**
   * @param model The name of a model.
   * @return The response to <code>POST /api/show</code>: the model's details and capabilities.
   * @throws IOException          If the server cannot be reached.
   * @throws InterruptedException If interrupted while waiting.
   */
  public HttpResponse<String> show(String model) throws IOException, InterruptedException {
    return post("/api/show", MAPPER.createObjectNode().put("model", model));
  }

  /**
   * @param model     The name of a model.
   * @param prompt    The prompt.
   * @param maxTokens The largest number of tokens to generate.
   * @return The response to <code>POST /api/generate</code> (not streamed).
   * @throws IOException          If the server cannot be reached.
   * @throws InterruptedException If interrupted while waiting.
   */
  public HttpResponse<String> generate(String model, String prompt, int maxTokens) throws IOException, InterruptedException {
    ObjectNode body = MAPPER.createObjectNode().put("model", model).put("prompt", prompt).put("stream", false);
    body.putObject("options").put("num_predict", maxTokens);
    return post("/api/generate", body);
  }

  /**
   * @param model The name of an embedding model.
   * @param input The texts to embed.
   * @return The response to <code>POST /api/embed</code>, with one vector per text in "embeddings".
   * @throws IOException          If the server cannot be reached.
   * @throws InterruptedException If interrupted while waiting.
   */
  public HttpResponse<String> embed(String model, String[] input) throws IOException, InterruptedException {
    ObjectNode body = MAPPER.createObjectNode().put("model", model);
    for (String text : input) body.withArray("input").add(text);
    return post("/api/embed", body);
  }

  /**
   * @return The response to <code>GET /api/version</code>.
   * @throws IOException          If the server cannot be reached.
   * @throws InterruptedException If interrupted while waiting.
   */
  public HttpResponse<String> getVersion() throws IOException, InterruptedException {
    return send(request("/api/version").GET().build());
  }

  /**
   * @return The response to <code>GET /api/tags</code>: the models on the server.
   * @throws IOException          If the server cannot be reached.
   * @throws InterruptedException If interrupted while waiting.
   */
  public HttpResponse<String> getTags() throws IOException, InterruptedException {
    return send(request("/api/tags").GET().build());
  }

  /**
   * Nothing to release: the HTTP client of Java 17 has no close.
   */
  @Override
  public void close() {
  }

  private HttpResponse<String> post(String path, ObjectNode body) throws IOException, InterruptedException {
    return send(request(path)
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body)))
        .build());
  }

  private HttpRequest.Builder request(String path) {
    return HttpRequest.newBuilder(URI.create(this.baseUrl + path)).timeout(Duration.ofSeconds(60));
  }

  private HttpResponse<String> send(HttpRequest request) throws IOException, InterruptedException {
    return this.http.send(request, HttpResponse.BodyHandlers.ofString());
  }

}
