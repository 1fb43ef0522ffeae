/*
 * Checks field validation, the merge of a partial config into a stored one, and that
 * BundleRetentionConfigServiceImpl stores and reports a change only when the merged config differs
 * from the stored one. The service is built by hand on a bare Host with a handler that records
 * each previous and current config, so its calls can be inspected without a full node.
 */
package com.jalrenor.retention;

import com.jalrenor.retention.acl.exception.TargetBundleRetentionException;
import com.jalrenor.retention.model.BundleRetentionConfigModel;
import com.jalrenor.retention.model.BundleRetentionTogglingModel;
import com.jalrenor.retention.service.BundleRetentionConfigChangedHandlingService;
import com.jalrenor.retention.service.BundleRetentionConfigServiceImpl;
import com.jalrenor.retention.utils.BundleRetentionConfigUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static com.jalrenor.retention.service.BundleRetentionConfigServiceImpl.BUNDLE_RETENTION_CONFIG_KEY;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigRulesTest {

    @Test
    void eachFieldRejectsZeroNegativeAndBadCron() {
        // Zero and -1 are rejected for versions, days and max deletions alike; a cron with hour 25
        // is rejected; all ones with an 11 p.m. cron pass, and null fields pass validation.
        for (int value : new int[]{0, -1}) {
            assertThrows(TargetBundleRetentionException.class,
                    new BundleRetentionConfigModel(null, value, null, null, null)::validateConfiguration);
            assertThrows(TargetBundleRetentionException.class,
                    new BundleRetentionConfigModel(null, null, value, null, null)::validateConfiguration);
            assertThrows(TargetBundleRetentionException.class,
                    new BundleRetentionConfigModel(null, null, null, null, value)::validateConfiguration);
        }
        assertThrows(TargetBundleRetentionException.class,
                new BundleRetentionConfigModel(null, null, null, "0 0 25 * * ?", null)::validateConfiguration);
        assertDoesNotThrow(new BundleRetentionConfigModel(null, 1, 1, "0 0 23 * * ?", 1)::validateConfiguration);
    }

    @Test
    void mergeKeepsOldValuesForNullsAndAnUnchangedConfigIsNeitherStoredNorHandled() throws Exception {
        BundleRetentionConfigModel defaults = BundleRetentionConfigModel.DEFAULT;
        // Null fields keep the old values: DEFAULT is (false, 10, 365, "0 0 0 1 1 ? 2099", 100),
        // so setting only versions to 5 yields that with 5, and a model whose merge equals DEFAULT
        // yields empty.
        assertEquals(Optional.of(new BundleRetentionConfigModel(false, 5, 365, "0 0 0 1 1 ? 2099", 100)),
                BundleRetentionConfigUtils.merge(defaults, new BundleRetentionConfigModel(null, 5, null, null, null)));
        assertEquals(Optional.empty(),
                BundleRetentionConfigUtils.merge(defaults, new BundleRetentionConfigModel(false, 10, 365, "0 0 0 1 1 ? 2099", null)));

        List<BundleRetentionConfigModel> handled = new ArrayList<>();
        // A null shared client makes the Host create its own access client.
        Node.Host host = new Node.Host(Node.newDerbyUrl(), null);
        BundleRetentionConfigServiceImpl service = new BundleRetentionConfigServiceImpl(host, new BundleRetentionConfigChangedHandlingService() {
            @Override
            public void onConfigChanged(BundleRetentionConfigModel previous, BundleRetentionConfigModel current,
                                        BundleRetentionTogglingModel toggling) {
                handled.add(previous);
                handled.add(current);
            }

            @Override
            public void onTogglingChanged(BundleRetentionTogglingModel previous, BundleRetentionTogglingModel current,
                                          BundleRetentionConfigModel config) {
            }
        });
        try {
            // Merges to exactly DEFAULT, so nothing is written under BUNDLE_RETENTION_CONFIG_KEY
            // and the handler is not called.
            service.updateConfig(new BundleRetentionConfigModel(false, 10, null, null, 100));
            assertTrue(handled.isEmpty());
            assertTrue(host.getAccessClient().cachedGrpcPlatformConfigs()
                    .getConfig(BUNDLE_RETENTION_CONFIG_KEY, BundleRetentionConfigModel.class).isEmpty());

            // Max deletions of -3 fails validation, and the handler still has not been called.
            assertThrows(TargetBundleRetentionException.class,
                    () -> service.updateConfig(new BundleRetentionConfigModel(true, null, 7, null, -3)));
            assertTrue(handled.isEmpty());

            // Only days change, so the stored config is DEFAULT with 7 days and the handler
            // receives DEFAULT as previous and that config as current.
            service.updateConfig(new BundleRetentionConfigModel(null, null, 7, null, null));
            BundleRetentionConfigModel stored = new BundleRetentionConfigModel(false, 10, 7, "0 0 0 1 1 ? 2099", 100);
            assertEquals(List.of(defaults, stored), handled);
            assertEquals(stored, service.getConfig());
        } finally {
            // No Node owns this host, so the test shuts it down itself.
            host.shutdown();
        }
    }
}
