/*
 * Checks an Ollama model through hooks of its base class. Configuration always passes.
 * Availability asks Ollama to show the model, and the deep check invokes the model through the
 * client's generate call. Each network hook opens a fresh OllamaApiClient on the provider's url
 * property and closes it on return.
 */
package com.obvavik.ai.health;

import com.obvavik.ai.client.OllamaApiClient;
import com.obvavik.ai.config.ModelConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.util.Errors;
import com.obvavik.ai.util.JsonHelper;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.net.http.HttpResponse;

public class OllamaModelCheck extends AIModelCheckBase implements HealthCheckAction {

    public OllamaModelCheck(ModelConfig model, ProviderConfig provider) {
        super(model, provider);
    }

    @Override
    HealthCheck checkConfigOnly(String modelName) {
        // Any model name passes at BASIC; the name is first tested against the server in
        // checkModelAvailable.
        return pass(HealthLevel.BASIC, "Ollama model is configured");
    }

    @Override
    HealthCheck checkModelAvailable(String modelName) {
        String endpoint = this.provider.getProperty("url", "");
        try (OllamaApiClient client = new OllamaApiClient(endpoint)) {
            HttpResponse<String> response = client.show(modelName);
            // Any non-200 from show counts as unavailable. Unlike the embedding check, the model's
            // capabilities are not examined.
            if (response.statusCode()!=200) {
                String message = JsonHelper.getMessage(response);
                return fail(HealthLevel.STANDARD, "Unable to check model availability on Ollama: "+message);
            }
            // The message uses the configured name from this.model rather than the modelName
            // argument.
            return pass(HealthLevel.STANDARD, "Model '"+this.model.name()+"' is available on Ollama");

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The thread's interrupt flag is restored, and the result is unknown rather than fail.
            return unknown(HealthLevel.STANDARD, "Interrupted while checking Ollama");
        } catch (Exception ex) {
            // Other exceptions, such as connection errors, are formatted by Errors and reported as
            // STANDARD failures.
            String message = Errors.formatExceptionMessage(ex);
            return fail(HealthLevel.STANDARD, "Unable to check model availability on Ollama: "+message);
        }
    }

    @Override
    HealthCheck invokeModel(String modelName) {
        String endpoint = this.provider.getProperty("url", "");
        try (OllamaApiClient client = new OllamaApiClient(endpoint)) {
            HttpResponse<String> response = client.generate(modelName, "", 1);
            // A 200 status is the only success test; the body of the generate response is never
            // read.
            if (response.statusCode()!=200) {
                String message = JsonHelper.getMessage(response);
                return fail(HealthLevel.DEEP, "Unable to invoke model: "+message);
            }
            return pass(HealthLevel.DEEP, "Model '"+this.model.name()+"' was successfully invoked on Ollama");

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return unknown(HealthLevel.DEEP, "Interrupted while checking Ollama");
        } catch (Exception ex) {
            String message = Errors.formatExceptionMessage(ex);
            return fail(HealthLevel.DEEP, "Unable to invoke model: "+message);
        }
    }

}
