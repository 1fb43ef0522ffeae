package com.jalrenor.retention.acl.bridge;

import lombok.NonNull;

/**
 * What the host calls on the module.
 */
public interface TargetBundleRetentionBridgeToModule {

    /**
     * Called once the module's context is up: database conversion, then cleanup scheduling.
     */
    void onContextCreated();

    /**
     * The background cleanup, called by the host's scheduler on the configured cron.
     */
    void runCleanup();

    /**
     * Handles an operation propagated from another node and answers a result as JSON.
     */
    @NonNull
    String onPropagated(@NonNull String operationJson);

    boolean isRetentionFeatureEnabled();
}
