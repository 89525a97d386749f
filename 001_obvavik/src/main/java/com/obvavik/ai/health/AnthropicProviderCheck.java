/*
 * Checks an Anthropic provider in two stages run by the base class's execute. checkConfig only
 * confirms that an API key is present. checkAvailable runs only when that passes and the level is
 * not BASIC: it calls the models listing endpoint with the key and maps the HTTP status to a
 * result. One HttpClient is built per instance and reused by every availability call.
 */
package com.obvavik.ai.health;

import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public final class AnthropicProviderCheck extends AIProviderCheckBase implements HealthCheckAction {

    /**
     * Built once in the constructor with a 10-second connect timeout, then shared by every
     * checkAvailable call on this instance.
     */
    private final HttpClient http;

    /**
     * @param config The provider configuration to check.
     */
    public AnthropicProviderCheck(ProviderConfig config) {
        super(config);
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    @Override
    public HealthCheck checkConfig() {
        String apiKey = this.config.getApiKey();

        // An empty key fails at BASIC, and the base class's execute then returns before any
        // network call.
        if (apiKey.isEmpty()) {
            return fail(HealthLevel.BASIC, "Missing API key for Anthropic provider " + this.config.name());
        }

        return pass(HealthLevel.BASIC, "Anthropic API key is defined");
    }

    @Override
    public HealthCheck checkAvailable() {
        String apiKey = this.config.getApiKey();

        URI uri = URI.create("https://api.anthropic.com/v1/models");

        try {
            // The 20-second request timeout is separate from the client's 10-second connect
            // timeout. The key is sent in the x-api-key header, and the anthropic-version header
            // pins the API version of the request.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(uri)
                    .timeout(Duration.ofSeconds(20))
                    .header("content-type", "application/json")
                    .header("x-api-key", apiKey)
                    .header("anthropic-version", "2023-06-01")
                    .GET()
                    .build();

            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            int status = response.statusCode();

            if (status == 200) {
                return pass(HealthLevel.STANDARD, "Anthropic API key is valid");
            }

            // 401 and 403 are kept apart so the message says whether the key was refused or
            // accepted without access. Any other non-200 status, such as 429 or 500, falls through
            // to the generic failure that carries the code.
            if (status == 401) {
                return fail(HealthLevel.STANDARD, "Anthropic API key is invalid or unauthorized");
            }
            if (status == 403) {
                return fail(HealthLevel.STANDARD, "Anthropic API key is valid but access is forbidden");
            }

            return fail(HealthLevel.STANDARD, "Anthropic API key check failed with HTTP " + status);

        } catch (InterruptedException ex) {
            // Restoring the interrupt flag lets callers still see the interruption. The result is
            // unknown rather than fail because the check never finished.
            Thread.currentThread().interrupt();
            return unknown(HealthLevel.STANDARD,
                    "Unable to check Anthropic API key credentials: ");
        } catch (IOException ex) {
            return fail(HealthLevel.STANDARD,
                    "Unable to check Anthropic API key credentials: " + ex.getMessage());
        }
    }

}
