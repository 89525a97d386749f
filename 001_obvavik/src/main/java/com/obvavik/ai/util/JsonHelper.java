package com.obvavik.ai.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;

/**
 * Reads values and error messages from the JSON that AI providers return.
 */
public final class JsonHelper {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private JsonHelper() {
  }

  /**
   * @param response A response from a provider, usually not a success.
   * @return The error message in its body, or the HTTP status if it has none.
   */
  public static String getMessage(HttpResponse<String> response) {
    return extractMessage(response.body(), "HTTP " + response.statusCode());
  }

  /**
   * @param json  A JSON object.
   * @param field The name of a top-level field.
   * @return The field's node, a missing node if there is no such field.
   * @throws JsonProcessingException If the text is not JSON.
   */
  public static JsonNode getPathFromJson(String json, String field) throws JsonProcessingException {
    return MAPPER.readTree(json).path(field);
  }

  /**
   * Error bodies name their message "error" (Ollama, or an object with a "message" in OpenAI),
   * "message" or "Message" (AWS).
   *
   * @param body     The body of a response.
   * @param fallback The text returned when the body holds no message.
   * @return The message in the body, or the fallback.
   */
  public static String extractMessage(String body, String fallback) {
    if (body == null || body.isBlank()) return fallback;
    try {
      JsonNode root = MAPPER.readTree(body);
      JsonNode error = root.path("error");
      for (JsonNode node : new JsonNode[]{error, error.path("message"), root.path("message"), root.path("Message")}) {
        if (node.isTextual() && !node.asText().isBlank()) return node.asText();
      }
    } catch (JsonProcessingException ex) {
      // Not JSON: no message to extract
    }
    return fallback;
  }

}
