/*
 * Reads the retention flag from the system configuration on each call and passes true as the
 * default. The feature therefore counts as on unless the setting turns it off.
 */
package com.jalrenor.retention.toggle.checkfunction.retention;

import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToArtifactory;
import com.jalrenor.retention.toggle.checkfunction.FunctionToggleCheck;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class RetentionFeatureToggleCheckFunction implements FunctionToggleCheck {

    public static final String RETENTION_FEATURE_TOGGLE = "artifactory.target.bundle.retention.enable";
    private final TargetBundleRetentionBridgeToArtifactory bridge;

    @Override
    public boolean isEnabled() {
        return bridge.getSysConfig().getBoolean(RETENTION_FEATURE_TOGGLE, true);
    }
}
