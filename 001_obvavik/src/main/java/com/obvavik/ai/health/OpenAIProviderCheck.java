package com.obvavik.ai.health;

import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.util.Errors;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Provider health checks for OpenAI providers.
///
/// Its configuration has the following properties:
///
/// - the API key.
/// - "url": the base URI to use to send requests. Defaults to `https://api.openai.com/v1`
///
/// The `available` method simply does a query to the models end-point, and check for 401 or 403 errors.
///
public final class OpenAIProviderCheck extends AIProviderCheckBase implements HealthCheckAction {

  /// Get a new logger instance for this class
  private static final Logger LOGGER = LoggerFactory.getLogger(OpenAIProviderCheck.class);

  /// Single HttpClient used for all requests of this check.
  private final HttpClient http = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(10))
      .build();

  /// Constructor with provider being checked
  /// @param config the provider being tested
  public OpenAIProviderCheck(ProviderConfig config) {
    super(config);
  }

  @Override
  public HealthCheck checkConfig() {
    // Can the API key be found
    var apiKey = config.getApiKey();
    if (apiKey.isEmpty())
      return fail(HealthLevel.BASIC, "Missing API key for OpenAI provider " + config.name());

    // Can the end-point be found if defined, and is it correct?
    var endpoint = config.getProperty("url", "");
    if (!endpoint.isEmpty()) {
      try {
        // The URI is built only to check its syntax; an empty value is skipped because
        // checkAvailable then uses the default base.
        new URI(endpoint);
      } catch (URISyntaxException ex) {
        return fail(HealthLevel.BASIC, "OpenAI endpoint is not a valid URL");
      }
    }

    return pass(HealthLevel.BASIC, "API key is defined and endpoint is valid for OpenAI provider " + config.name());
  }

  @Override
  public HealthCheck checkAvailable() {
    String apiKey = config.getApiKey();
    String baseUrl = config.getProperty("url", "https://api.openai.com/v1");
    try {
      URI uri = URI.create(baseUrl + "/models");
      // This 20 second limit applies to each request, on top of the client's 10 second connect
      // limit.
      HttpRequest request = HttpRequest.newBuilder(uri)
          .timeout(Duration.ofSeconds(20))
          .header("Authorization", "Bearer " + apiKey)
          .header("Accept", "application/json")
          .GET()
          .build();
      // The body is read but only the status code is used.
      HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
      int status = response.statusCode();
      // Only an exact 200 passes; any other status, including other 2xx codes, fails and reports
      // the code.
      if (status == 200) {
        return pass(HealthLevel.STANDARD, "OpenAI API key is valid");
      } else if (status == 401) {
        return fail(HealthLevel.STANDARD, "OpenAI API key is invalid or unauthorized");
      } else if (status == 403) {
        return fail(HealthLevel.STANDARD, "OpenAI API key is valid but access is forbidden");
      } else {
        return fail(HealthLevel.STANDARD, "OpenAI API key check failed with HTTP " + status);
      }
    } catch (IOException | InterruptedException | IllegalArgumentException ex) {
      if (ex instanceof InterruptedException) {
        // Catching InterruptedException clears the thread's interrupt flag, so it is set again to
        // let callers still see the cancellation.
        Thread.currentThread().interrupt();
      }
      LOGGER.error("Failed to verify API key credentials for OpenAPI provider", ex);
      var message = Errors.formatExceptionMessage(ex);
      return fail(HealthLevel.STANDARD, "Failed to verify API key credentials: " + message);
    }
  }

}
