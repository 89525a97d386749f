/*
 * Checks an OpenAI embedding model. Configuration always passes. Availability looks the name up in
 * the list returned by OpenAIModelCheck.getModelNames for the provider. The deep check builds a
 * langchain4j OpenAiEmbeddingModel and embeds a single word. Every hook turns exceptions into
 * failures at its own level.
 */
package com.obvavik.ai.health;

import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.util.Errors;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.exception.HttpException;
import dev.langchain4j.model.openai.OpenAiEmbeddingModel;
import dev.langchain4j.model.output.Response;

import java.time.Duration;
import java.util.List;

public final class OpenAIEmbeddingCheck extends AIEmbeddingCheckBase implements HealthCheckAction {

    public OpenAIEmbeddingCheck(EmbeddingConfig config, ProviderConfig provider) {
        super(config, provider);
    }

    @Override
    HealthCheck checkConfigOnly(String modelName) {
        return pass(HealthLevel.BASIC, "OpenAI embedding model is configured");
    }

    @Override
    HealthCheck checkModelAvailable(String modelName) {
        try {
            // The name must match an entry in the list exactly. Any exception from listing, such
            // as a network or authentication error, becomes a STANDARD failure.
            List<String> modelNames = OpenAIModelCheck.getModelNames(provider);
            if (!modelNames.contains(modelName)) {
                return fail(HealthLevel.STANDARD, "Embedding model '"+modelName+"' is not available on OpenAI");
            }
        } catch (Exception ex) {
            return fail(HealthLevel.STANDARD, "Error communicating with OpenAI: "+ex.getMessage());
        }
        return pass(HealthLevel.STANDARD, "Embedding model '"+modelName+"' is available on OpenAI");
    }

    @Override
    HealthCheck checkEmbeddingWorks(String modelName) {
        try {
            String apiKey = provider.getApiKey();
            // Without a url property the public OpenAI v1 base URL is used; setting url overrides
            // it.
            String url = provider.getProperty("url", "https://api.openai.com/v1");

            // Create an embedding model
            OpenAiEmbeddingModel embeddingService = OpenAiEmbeddingModel.builder()
                    .apiKey(apiKey)
                    .baseUrl(url)
                    .modelName(modelName)
                    .timeout(Duration.ofSeconds(30))
                    .build();

            // Test
            Response<Embedding> response = embeddingService.embed("test");
            // Only the dimension is reported. Unlike the Bedrock and Ollama checks, it is not
            // compared with a configured dimension.
            Embedding embedding = response.content();
            int dim = embedding.dimension();

            return pass(HealthLevel.DEEP, "Embedding model '"+modelName+"' is available on OpenAI with dimension: "+dim);

        } catch (Exception ex) {
            // Only the direct cause is inspected. When it is a langchain4j HttpException, its
            // status code is reported, such as 401 for a rejected key; otherwise the message
            // formatted by Errors is used.
            if (ex.getCause() instanceof HttpException httpException) {
                return fail(HealthLevel.DEEP,  "Unable to test embedding model '"+modelName+
                        "' on OpenAI provider: " + provider.name()+
                        " returned "+httpException.statusCode());
            }
            String message = Errors.formatExceptionMessage(ex);
            return fail(HealthLevel.DEEP,"Unable to test embedding model '"+modelName+
                    "' on OpenAI provider: " + provider.name()+
                    " "+message);
        }
    }

}
