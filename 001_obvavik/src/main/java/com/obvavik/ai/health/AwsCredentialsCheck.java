/*
 * Checks a provider's AWS credentials in a single execute call. It reads the access key ID,
 * secret, region and account ID properties, and fails at BASIC on the first of the first three
 * that is empty. At BASIC level it stops there, warning or passing depending on the account ID. At
 * any other level it sends a GetCallerIdentity query to the regional STS service through the lite
 * AWS client and passes only on HTTP 200.
 */
package com.obvavik.ai.health;

import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.ai.core.Bedrock;
import com.obvavik.ai.util.Errors;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.net.HttpURLConnection;

import net.obvavik.aws.AwsService;
import net.obvavik.aws.LiteAwsClient;
import net.obvavik.aws.LiteAwsConfig;
import net.obvavik.aws.LiteAwsResponse;
import net.obvavik.aws.Parameter;
import net.obvavik.aws.Parameters;
import net.obvavik.aws.RegionalAwsService;

public final class AwsCredentialsCheck implements HealthCheckAction {

    private final ProviderConfig config;

    /**
     * @param config The provider configuration to check.
     */
    public AwsCredentialsCheck(ProviderConfig config) {
        this.config = config;
    }

    @Override
    public String id() {
        // Every instance has the same id; only target tells apart checks for different providers.
        return "aws-credentials";
    }

    @Override
    public String category() {
        return "ai";
    }

    @Override
    public String target() {
        return "provider:" + this.config.name();
    }

    @Override
    public HealthCheck execute(HealthLevel level) {
        // All four properties default to an empty string, so a missing property is treated the
        // same as an empty one.
        String accessKeyId = this.config.getProperty("access-key-id", "");
        String secretAccessKey = this.config.getProperty("secret-access-key", "");
        String region = this.config.getProperty("region", "");
        String accountId = this.config.getProperty("account-id", "");

        if (accessKeyId.isEmpty()) {
            return fail(HealthLevel.BASIC, "Missing AWS access key ID");
        }
        if (secretAccessKey.isEmpty()) {
            return fail(HealthLevel.BASIC, "Missing AWS secret access key");
        }
        if (region.isEmpty()) {
            return fail(HealthLevel.BASIC, "Missing AWS region");
        }

        // The account ID is examined only here. A missing one warns at BASIC, but deeper levels
        // never read it and so go ahead.
        if (level == HealthLevel.BASIC) {
            if (accountId.isEmpty()) {
                return warn(HealthLevel.BASIC, "Missing AWS account ID for " + this.config.name());
            }
            return pass(HealthLevel.BASIC, "AWS credentials are defined, but not checked for basic health level");
        }

        try {
            // The connection settings come from Bedrock.getAwsConfig, the same call the Bedrock
            // embedding check uses, and STS is addressed in that config's region.
            LiteAwsConfig awsConfig = Bedrock.getAwsConfig(this.config);
            AwsService sts = new RegionalAwsService("sts", awsConfig.region());
            LiteAwsClient client = new LiteAwsClient(awsConfig);
            // GetCallerIdentity needs no permissions beyond valid credentials, so its status tests
            // the credentials alone.
            Parameters parameters = Parameters.of(
                    new Parameter("Action", "GetCallerIdentity"),
                    new Parameter("Version", "2011-06-15")
            );
            LiteAwsResponse response = client.get(sts, "/", parameters);
            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return pass(HealthLevel.STANDARD, "AWS credentials are valid");
            }
            return fail(HealthLevel.STANDARD, "AWS credentials rejected: " + response.statusCode());
        } catch (Exception ex) {
            String message = Errors.formatExceptionMessage(ex);
            return fail(HealthLevel.STANDARD, "Failed to verify AWS credentials: " + message);
        }
    }
}
