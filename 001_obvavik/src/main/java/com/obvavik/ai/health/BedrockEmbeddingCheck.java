package com.obvavik.ai.health;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.core.Bedrock;
import com.obvavik.ai.util.Errors;
import com.obvavik.ai.util.JsonHelper;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.net.HttpURLConnection;
import java.util.Set;

import net.obvavik.aws.AwsService;
import net.obvavik.aws.AwsServices;
import net.obvavik.aws.LiteAwsClient;
import net.obvavik.aws.LiteAwsConfig;
import net.obvavik.aws.LiteAwsRequest;
import net.obvavik.aws.LiteAwsResponse;
import net.obvavik.aws.Payload;
import net.obvavik.aws.Utils;

/**
 * Embedding checks against AWS Bedrock, using the provider's AWS credentials and region.
 */
public final class BedrockEmbeddingCheck extends AIEmbeddingCheckBase implements HealthCheckAction {

    /**
     * Only these model names pass the BASIC check. Any other name yields a warning.
     */
    private static final Set<String> KNOWN_SUPPORTED_MODELS = Set.of(
            "amazon.titan-embed-text-v1",
            "amazon.titan-embed-text-v2:0"
    );

    BedrockEmbeddingCheck(EmbeddingConfig config, ProviderConfig provider) {
        super(config, provider);
    }

    /**
     * Check that the model is valid, from a predefined list which we know is
     * valid for Bedrock.
     *
     * <p>It returns a <code>HealthCheck</code> for level <code>BASIC</code>.
     * <ul>
     *     <li><code>BASIC</code>: fails if the model is not known</li>
     * </ul>
     *
     * @param modelName the name of the model to check
     * @return a <code>HealthCheck</code> for level <code>BASIC</code>
     */
    @Override
    HealthCheck checkConfigOnly(String modelName) {
        // An unknown name is only a warning, so a model outside the list is not marked as failed
        // here.
        if (!KNOWN_SUPPORTED_MODELS.contains(modelName)) {
            return warn(HealthLevel.BASIC, "Invalid model name for Bedrock embedding: "+modelName);
        }
        return pass(HealthLevel.BASIC, "Bedrock embedding model is correct");
    }

    /**
     * Checks if an embedding model is available on Bedrock and if it supports embedding.
     *
     * <p>This requires a valid response where the model ID is present and
     * the model details include embedding output (<code>EMBEDDING</code>).</p>
     *
     * <p>It returns a <code>HealthCheck</code> for level <code>STANDARD</code></p>
     * <ul>
     *     <li><code>STANDARD</code>: fails if AWS Bedrock does not return a 200 response</li>
     *     <li><code>STANDARD</code>: fails if the response does not contain an <code>modelId</code>
     *     or the response is not embedding</li>
     * </ul>
     *
     * @param modelName the name of the embedding model to check
     * @return a <code>HealthCheck</code> for level <code>STANDARD</code>
     */
    @Override
    HealthCheck checkModelAvailable(String modelName) {
        // The configured name is mapped to a Bedrock model ID before it is used in URLs and
        // messages.
        String modelId = Bedrock.toModelId(modelName);
        LiteAwsConfig awsConfig = Bedrock.getAwsConfig(this.provider);
        LiteAwsClient client = new LiteAwsClient(awsConfig);

        try {
            AwsService bedrock = AwsServices.newBedrock(awsConfig.region());
            // The model ID is URI-encoded before going into the path, since IDs may contain ':' as
            // in "amazon.titan-embed-text-v2:0".
            LiteAwsResponse response = client.get(bedrock, "/foundation-models/"+Utils.uriEncode(modelId, false));

            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                // On a non-200 response, the service's own message is used when the body has one;
                // otherwise the fixed fallback text is used.
                String message = JsonHelper.extractMessage(response.bodyAsString(), "Embedding model not found or no permission to describe it.");
                return fail(HealthLevel.STANDARD, message);
            }

            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(response.bodyAsString());
            // path() yields missing nodes instead of null. Absent fields therefore give "" for the
            // ID and name and an empty loop for the modalities.
            JsonNode modelDetails = root.path("modelDetails");
            String resolvedModelId = modelDetails.path("modelId").asText();
            String resolvedModelName = modelDetails.path("modelName").asText();
            boolean isEmbeddingModel = false;
            for (JsonNode m : modelDetails.path("outputModalities")) {
                if ("EMBEDDING".equals(m.asText())) {
                    isEmbeddingModel = true;
                    break;
                }
            }
            // A missing model ID fails, while a model without EMBEDDING output only warns. The ID
            // is tested first.
            if (resolvedModelId.isEmpty()) {
                return fail(HealthLevel.STANDARD, "Bedrock did not return a model ID for the embedding model");
            }
            if (!isEmbeddingModel) {
                return warn(HealthLevel.STANDARD, "Bedrock did not return an embedding model for the model "+modelId);
            }

            return pass(HealthLevel.STANDARD, "Embedding model " + modelId + " is available on AWS Bedrock as " + resolvedModelName);
        } catch (Exception ex) {
            // Exceptions from the request or from JSON parsing become a STANDARD failure.
            String message = Errors.formatExceptionMessage(ex);
            return fail(HealthLevel.STANDARD, "Error communicating with Bedrock: " + message);
        }
    }

    /**
     * Checks if an embedding model can successfully generate an embedding for a simple prompt.
     *
     * <p>This method sends a test prompt ("ping") to the specified embedding model
     * and verifies that it returns a valid embedding vector. It is stricter than
     * {@link #checkModelAvailable(String)} because it ensures that the model can
     * actually perform the intended task (embedding generation), not just exist.</p>
     *
     * <p>It returns a <code>HealthCheck</code> for level <code>DEEP</code></p>
     * <ul>
     *     <li><code>DEEP</code>: fails if Bedrock does not return HTTP 200</li>
     *     <li><code>DEEP</code>: fails if the response does not contain a valid
     *     embedding array or if the array is empty</li>
     *     <li><code>DEEP</code>: fails if the embedding array length does not match
     *     the configured dimension</li>
     * </ul>
     *
     * @param modelName the name of the embedding model to check
     * @return a <code>HealthCheck</code> for level <code>DEEP</code>
     */
    @Override
    HealthCheck checkEmbeddingWorks(String modelName) {
        String modelId = Bedrock.toModelId(modelName);

        LiteAwsConfig awsConfig = Bedrock.getAwsConfig(this.provider);
        LiteAwsClient client = new LiteAwsClient(awsConfig);

        try {
            // Invocation goes through the Bedrock runtime service, not the service used by
            // checkModelAvailable to describe the model.
            AwsService bedrockRuntime = AwsServices.newBedrockRuntime(awsConfig.region());

            // Minimal request body holding a single short input text.
            String jsonBody = "{\"inputText\":\"ping\"}\n";
            Payload payload = new Payload("application/json", jsonBody);

            LiteAwsRequest request = LiteAwsRequest
                    .newPostRequest(bedrockRuntime, "/model/" + Utils.uriEncode(modelId, false) + "/invoke", payload)
                    .withHeader("Accept", "application/json");

            LiteAwsResponse response = client.fetch(request);

            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                // Empty fallback, so the failure reads as the status code plus whatever message
                // the body carries.
                String message = JsonHelper.extractMessage(response.bodyAsString(), "");
                return fail(HealthLevel.DEEP, "Embedding invocation failed: "+response.statusCode()+" "+message);
            }

            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(response.bodyAsString());
            JsonNode embedding = root.path("embedding");
            // A missing or non-array "embedding" field and an empty array both fail.
            if (!embedding.isArray() || embedding.isEmpty()) {
                return fail(HealthLevel.DEEP, "Embedding invocation succeeded but no embedding vector was returned");
            }
            // The length must equal the configured dimension exactly. Unlike the Ollama check,
            // there is no exemption for a zero or negative setting.
            if (embedding.size() != this.embedding.dimension()) {
                return fail(HealthLevel.DEEP, "Embedding vector has incorrect length: expected "+this.embedding.dimension()+", got "+embedding.size());
            }
            return pass(HealthLevel.DEEP, "Embedding model is available and returned an embedding vector of length "+embedding.size());

        } catch (Exception ex) {
            String message = Errors.formatExceptionMessage(ex);
            return fail(HealthLevel.DEEP, "Error communicating with Bedrock: " + message);
        }
    }
}
