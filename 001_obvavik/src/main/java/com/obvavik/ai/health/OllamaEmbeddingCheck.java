/*
 * Checks an Ollama embedding model at three depths through hooks of its base class. The config
 * hook always passes. The availability hook asks Ollama to show the model and requires embedding
 * among its reported capabilities. The working hook embeds one test string and compares the vector
 * length with the configured dimension. Each network hook opens its own OllamaApiClient on the
 * provider's url property in try-with-resources, so no client is shared between calls.
 */
package com.obvavik.ai.health;

import com.fasterxml.jackson.databind.JsonNode;
import com.obvavik.ai.client.OllamaApiClient;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.util.JsonHelper;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.net.http.HttpResponse;

public final class OllamaEmbeddingCheck extends AIEmbeddingCheckBase implements HealthCheckAction {

    public OllamaEmbeddingCheck(EmbeddingConfig config, ProviderConfig provider) {
        super(config, provider);
    }

    @Override
    HealthCheck checkConfigOnly(String modelName) {
        // No local validation is done: any model name passes at BASIC, and the name is first
        // tested against the server in checkModelAvailable.
        return pass(HealthLevel.BASIC, "Ollama embedding model is configured");
    }

    @Override
    HealthCheck checkModelAvailable(String modelName) {
        // The url property defaults to empty and is handed to the client as is; this hook does no
        // validation of its own.
        String endpoint = this.provider.getProperty("url", "");
        try (OllamaApiClient client = new OllamaApiClient(endpoint)) {
            HttpResponse<String> response = client.show(modelName);
            if (response.statusCode()!=200) {
                // On a non-200 status, JsonHelper pulls a message out of the response and the
                // model is reported unavailable.
                String message = JsonHelper.getMessage(response);
                return fail(HealthLevel.STANDARD, "Embedding model is not available on Ollama: "+message);
            }

            // Check whether the model supports embedding.
            JsonNode capabilities = JsonHelper.getPathFromJson(response.body(), "capabilities");
            // A 200 only proves the model exists. The capabilities list must also contain
            // embedding, or the check fails even though the model was found.
            if (supportsEmbedding(capabilities)) {
                return pass(HealthLevel.STANDARD, "Embedding model '" + modelName + "' is available on Ollama");
            }
            return fail(HealthLevel.STANDARD, "Model '" + modelName + "' does not support embeddings");

        } catch (InterruptedException e) {
            // The interrupt flag is restored and the result is unknown, because the check did not
            // complete.
            Thread.currentThread().interrupt();
            return unknown(HealthLevel.STANDARD, "Interrupted while checking Ollama");
        } catch (Exception ex) {
            return fail(HealthLevel.STANDARD, "An error occurred while checking availability of model on Ollama: "+ex.getMessage());
        }
    }

    @Override
    HealthCheck checkEmbeddingWorks(String modelName) {
        String endpoint = this.provider.getProperty("url", "");
        try (OllamaApiClient client = new OllamaApiClient(endpoint)) {
            // One input yields one vector, so later only the first element of embeddings is
            // measured.
            HttpResponse<String> response = client.embed(modelName, new String[]{"test"});
            if (response.statusCode()!=200) {
                String message = JsonHelper.getMessage(response);
                return fail(HealthLevel.DEEP, "Failed to generate embedding: "+message);
            }
            JsonNode embeddings = JsonHelper.getPathFromJson(response.body(), "embeddings");
            if (!embeddings.isArray() || embeddings.isEmpty()) {
                return fail(HealthLevel.DEEP, "No embeddings returned from model");
            }

            int actualDimensions = embeddings.get(0).size();
            // A configured dimension of zero or less skips the comparison. For example, 0
            // configured with a 768-length vector passes, while 1024 configured with 768 returned
            // fails.
            if (this.embedding.dimension() > 0 && this.embedding.dimension() != actualDimensions) {
                return fail(HealthLevel.DEEP, "Dimension mismatch: config expects "+this.embedding.dimension()+" but model returns "+actualDimensions);
            }
            return pass(HealthLevel.DEEP, "Embeddings working correctly (dimension: "+actualDimensions+")");

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Here an interruption restores the flag and is reported as a DEEP failure, not
            // unknown.
            return fail(HealthLevel.DEEP, "Interrupted while checking Ollama");
        } catch (Exception ex) {
            return fail(HealthLevel.DEEP, "An error occurred while generating embeddings: "+ex.getMessage());
        }
    }

    /**
     * Check the capabilities nodes contain <code>embedding</code>.
     *
     * @param capabilities a <code>JsonNode</code> which is expected to be an array of text.
     * @return <code>true</code> if the capabilities array contains the string "embedding",
     * <code>false</code> otherwise (no need to throw an exception on bad data).
     */
    private static boolean supportsEmbedding(JsonNode capabilities) {
        // Any non-array node returns false instead of throwing, and each entry is compared as
        // text, so the match is exact and case-sensitive.
        if (capabilities.isArray()) {
            for (JsonNode capability : capabilities) {
                if ("embedding".equals(capability.asText())) {
                    return true;
                }
            }
        }
        return false;
    }
}
