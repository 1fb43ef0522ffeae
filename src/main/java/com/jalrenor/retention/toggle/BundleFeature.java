package com.jalrenor.retention.toggle;

/**
 * All retention features that need to be toggled off/ON.
 */
public enum BundleFeature {
    /**
     * Each constant needs a matching case in FeatureToggleCheckFactory, or that switch stops
     * compiling.
     */
    RETENTION
}
