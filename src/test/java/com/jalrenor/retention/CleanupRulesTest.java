/*
 * Walks runCleanup through its skip rules on one node holding three 100-day-old versions of bundle
 * a: automatic without the enable flag, the flag without automatic, and a previous run 50 seconds
 * ago each leave the last run time and all bundles as they were, while a previous run 70 seconds
 * ago lets the cleanup run and move the time forward.
 */
package com.jalrenor.retention;

import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToModule;
import com.jalrenor.retention.model.BundleRetentionConfigModel;
import com.jalrenor.retention.service.BundleRetentionConfigService;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CleanupRulesTest {

    @Test
    void skipsWhenDisabledNotAutomaticOrRunWithinTheLastMinute() throws Exception {
        try (Node node = new Node()) {
            TargetBundleRetentionBridgeToModule module = node.bean(TargetBundleRetentionBridgeToModule.class);
            BundleRetentionConfigService config = node.bean(BundleRetentionConfigService.class);
            for (String version : new String[]{"1", "2", "3"}) {
                node.bundle("a", version, 100, false);
            }
            // Automatic, but setBundleRetentionEnable was never called, so the flag is still off.
            config.updateConfig(new BundleRetentionConfigModel(true, 1, 30, null, null));
            module.runCleanup();
            assertEquals(0, config.getLastCleanupRunTime());

            config.updateConfig(new BundleRetentionConfigModel(false, null, null, null, null));
            config.setBundleRetentionEnable(true);
            module.runCleanup();
            assertEquals(0, config.getLastCleanupRunTime());

            config.updateConfig(new BundleRetentionConfigModel(true, null, null, null, null));
            // Fifty seconds back lies inside the one-minute window, so the stored time stays
            // exactly as written and all 3 bundles remain.
            long recently = System.currentTimeMillis() - 50_000;
            config.updateLastCleanupRunTime(recently);
            module.runCleanup();
            assertEquals(recently, config.getLastCleanupRunTime());
            assertEquals(3, node.count("SELECT COUNT(*) FROM artifact_bundles"));

            // Seventy seconds back lies outside the window, so this run proceeds and records a
            // newer time.
            config.updateLastCleanupRunTime(System.currentTimeMillis() - 70_000);
            module.runCleanup();
            assertTrue(config.getLastCleanupRunTime() > recently);
        }
    }
}
