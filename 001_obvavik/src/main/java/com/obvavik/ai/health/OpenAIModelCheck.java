package com.obvavik.ai.health;

import com.fasterxml.jackson.databind.JsonNode;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.util.JsonHelper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Models of an OpenAI provider, at its "url" property (default <code>https://api.openai.com/v1</code>).
 */
public final class OpenAIModelCheck {

  private OpenAIModelCheck() {
  }

  /**
   * @param provider The OpenAI provider configuration.
   * @return The IDs of the models listed by <code>GET {url}/models</code>.
   * @throws IOException          If the list cannot be had (the message says why).
   * @throws InterruptedException If interrupted while waiting.
   */
  static List<String> getModelNames(ProviderConfig provider) throws IOException, InterruptedException {
    String baseUrl = provider.getProperty("url", "https://api.openai.com/v1");
    HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/models"))
        .timeout(Duration.ofSeconds(20))
        .header("Authorization", "Bearer " + provider.getApiKey())
        .header("Accept", "application/json")
        .GET()
        .build();
    HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() != 200) {
      throw new IOException("Unable to list models: " + JsonHelper.getMessage(response));
    }
    List<String> names = new ArrayList<>();
    for (JsonNode model : JsonHelper.getPathFromJson(response.body(), "data")) {
      names.add(model.path("id").asText());
    }
    return names;
  }

}
