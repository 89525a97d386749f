package com.obvavik.ai.health;

import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.util.Objects;

/**
 * Two-stage provider check: subclasses supply a configuration check and a live availability check,
 * and execute decides how far to go.
 */
public abstract class AIProviderCheckBase implements HealthCheckAction {

    /**
     * The provider configuration
     */
    protected final ProviderConfig config;

    /**
     * Create a new check to check the provider configuration.
     *
     * @param config    The provider configuration to check.
     */
    protected AIProviderCheckBase(ProviderConfig config) {
        this.config = Objects.requireNonNull(config, "Provider configuration cannot be null");
    }

    /**
     * Final so the identifier stays tied to the provider name. It matches target(), e.g.
     * "provider:ollama".
     */
    public final String id() {
        return "provider:" + config.name();
    }

    @Override
    public String category() {
        return "ai";
    }

    @Override
    public String target() {
        return "provider:" + config.name();
    }

    @Override
    public HealthCheck execute(HealthLevel level) {
        HealthCheck basic = checkConfig();
        // Don't do further checks if the basic config is not correct
        if (!basic.isSuccessful() || level == HealthLevel.BASIC) return basic;

        // At STANDARD or deeper, the availability result replaces the passing config result rather
        // than being combined with it.
        return checkAvailable();
    }

    public abstract HealthCheck checkConfig();

    public abstract HealthCheck checkAvailable();

}
