/*
 * Maps each BundleFeature to a check that reads its on/off state, creating a new check around the
 * bridge on each call. Only RETENTION exists, and a new enum constant needs a case here because
 * the switch expression must be exhaustive.
 */
package com.jalrenor.retention.toggle.checkfunction;

import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToArtifactory;
import com.jalrenor.retention.toggle.BundleFeature;
import com.jalrenor.retention.toggle.checkfunction.retention.RetentionFeatureToggleCheckFunction;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

@UtilityClass
public class FeatureToggleCheckFactory {
    @NonNull
    public FunctionToggleCheck getCheckFunction(@NonNull BundleFeature feature, @NonNull TargetBundleRetentionBridgeToArtifactory bridge) {
        return switch (feature) {
            case RETENTION -> new RetentionFeatureToggleCheckFunction(bridge);
        };
    }
}
