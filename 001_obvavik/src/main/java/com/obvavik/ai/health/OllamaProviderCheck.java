/*
 * Checks an Ollama server. checkConfig requires the url property to be non-blank and parseable as
 * a URI. checkAvailable fetches the server version, and the base class's execute runs it only
 * after checkConfig passes at a level other than BASIC. listModels is a separate public DEEP check
 * that counts models in the tags listing, and execute does not call it. Each network call opens
 * its own OllamaApiClient on the url and closes it afterwards.
 */
package com.obvavik.ai.health;

import com.obvavik.ai.client.OllamaApiClient;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.util.JsonHelper;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpResponse;

public final class OllamaProviderCheck extends AIProviderCheckBase implements HealthCheckAction {

    public OllamaProviderCheck(ProviderConfig config) {
        super(config);
    }

    @Override
    public HealthCheck checkConfig() {
        String endpoint = this.config.getProperty("url", "");
        // isBlank rather than isEmpty, so a url made only of spaces also fails here.
        if (endpoint.isBlank()) {
            return fail(HealthLevel.BASIC, "Ollama endpoint is not defined");
        }
        // Only syntax is tested. A bare word such as ollama parses as a relative URI and passes,
        // and no scheme or host is required.
        try {
            // Just check the endpoint is a URI
            new URI(endpoint);
        } catch (URISyntaxException ex) {
            return fail(HealthLevel.BASIC, "Ollama endpoint is not a valid URL");
        }
        return pass(HealthLevel.BASIC, "Ollama endpoint is defined and valid");
    }

    /**
     * Test whether the version of Ollama is available and a 200 response can be executed
     *
     * @return {@code HealthCheck} detailing whether the provider is available or working correctly
     */
    @Override
    public HealthCheck checkAvailable() {
        String endpoint = this.config.getProperty("url", "");
        try (OllamaApiClient client = new OllamaApiClient(endpoint)) {
            HttpResponse<String> response = client.getVersion();
            if (response.statusCode()!=200) {
                String message = JsonHelper.getMessage(response);
                return fail(HealthLevel.STANDARD, "Unable to get Ollama version: "+message);
            }
            // The version only adds to the message; the status code alone decides whether the
            // check passes.
            String version = JsonHelper.getPathFromJson(response.body(), "version").asText("unknown");
            return pass(HealthLevel.STANDARD, "Successfully connected to Ollama v"+version);

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return unknown(HealthLevel.STANDARD, "Interrupted while checking Ollama");
        } catch (Exception ex) {
            return fail(HealthLevel.STANDARD, "Unable to get Ollama version: "+ex.getMessage());
        }
    }

    /**
     * Test the service returns a 200 response and count the models available
     *
     * @return {@code HealthCheck} detailing whether the models could be listed, with the number
     * of models available
     */
    public HealthCheck listModels() {
        String endpoint = this.config.getProperty("url", "");
        try (OllamaApiClient client = new OllamaApiClient(endpoint)) {
            HttpResponse<String> response = client.getTags();
            if (response.statusCode()!=200) {
                String message = JsonHelper.getMessage(response);
                return fail(HealthLevel.DEEP, "Unable to list models on Ollama: "+message);
            }
            // Models are counted by splitting the raw body on the "name": token, without parsing
            // JSON. For example, {"models":[{"name":"a"},{"name":"b"}]} splits into 3 pieces,
            // giving 2.
            int modelCount = response.body().split("\"name\":").length - 1;
            return pass(HealthLevel.DEEP, "Found "+modelCount+" models available on Ollama.");

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Unlike checkAvailable, an interruption here restores the flag but is reported as a
            // failure.
            return fail(HealthLevel.DEEP, "Interrupted while checking Ollama");
        } catch (Exception ex) {
            return fail(HealthLevel.DEEP, "Unable to list models on Ollama: "+ex.getMessage());
        }
    }

}
