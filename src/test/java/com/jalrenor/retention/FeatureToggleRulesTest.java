/*
 * With the toggle system property false, the config resource throws
 * BundleFeatureTurnedOffException and scheduleBackgroundCleanup leaves nothing scheduled, yet
 * updateSchedulingConfig with the same automatic, enabled config still schedules the job, so the
 * toggle check applies to some entry points and not to others.
 */
package com.jalrenor.retention;

import com.jalrenor.retention.model.BundleRetentionConfigModel;
import com.jalrenor.retention.model.BundleRetentionTogglingModel;
import com.jalrenor.retention.resource.BundleRetentionConfigResource;
import com.jalrenor.retention.service.BundleRetentionConfigService;
import com.jalrenor.retention.service.CleanupSchedulerService;
import com.jalrenor.retention.toggle.BundleFeatureTurnedOffException;
import com.jalrenor.retention.toggle.checkfunction.retention.RetentionFeatureToggleCheckFunction;

import org.junit.jupiter.api.Test;

import static com.jalrenor.retention.service.BundleRetentionConfigServiceImpl.BUNDLE_RETENTION_TOGGLING_KEY;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FeatureToggleRulesTest {

    @Test
    void turnedOffFeatureThrowsOrSkipsOnlyTheAnnotatedMethods() throws Exception {
        try (Node node = new Node()) {
            BundleRetentionConfigService config = node.bean(BundleRetentionConfigService.class);
            CleanupSchedulerService scheduler = node.bean(CleanupSchedulerService.class);
            config.updateConfig(new BundleRetentionConfigModel(true, null, null, "0 0 2 * * ?", null));
            // Turns the enable flag on by writing the toggling model straight into the platform
            // config under its key, not through setBundleRetentionEnable.
            node.host.getAccessClient().cachedGrpcPlatformConfigs()
                    .setConfig(BUNDLE_RETENTION_TOGGLING_KEY, new BundleRetentionTogglingModel(true), false);

            System.setProperty(RetentionFeatureToggleCheckFunction.RETENTION_FEATURE_TOGGLE, "false");
            try {
                assertThrows(BundleFeatureTurnedOffException.class, () -> node.bean(BundleRetentionConfigResource.class).getConfig());
                scheduler.scheduleBackgroundCleanup();
                assertFalse(scheduler.isScheduled());
                // Scheduling happens here even with the feature off, unlike the call just above.
                scheduler.updateSchedulingConfig(config.getConfig(), config.getBundleRetentionEnable());
                assertTrue(scheduler.isScheduled());
            } finally {
                // Cleared in finally so the false toggle cannot leak into other tests in the same
                // JVM.
                System.clearProperty(RetentionFeatureToggleCheckFunction.RETENTION_FEATURE_TOGGLE);
            }
        }
    }
}
