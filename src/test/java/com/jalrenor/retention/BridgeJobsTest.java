/*
 * Drives the jobs the host calls on the module bridge against a fresh node per test: start-up
 * database conversion and scheduling, the background cleanup, answers to propagated operations,
 * and the feature check. start() builds a new Node, which gets its own in-memory Derby database,
 * and stop() closes it, so no table rows, platform config or server carry over between tests. The
 * config service bean is used to set retention settings directly rather than over REST.
 */
package com.jalrenor.retention;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToModule;
import com.jalrenor.retention.model.BundleRetentionConfigModel;
import com.jalrenor.retention.service.BundleRetentionConfigService;
import com.jalrenor.retention.service.CleanupSchedulerService;
import com.jalrenor.retention.toggle.checkfunction.retention.RetentionFeatureToggleCheckFunction;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs that the host calls on the module bridge.
 */
class BridgeJobsTest {
    /**
     * Rebuilt before every test; module and config are beans taken from this node's Spring
     * context.
     */
    private Node node;
    private TargetBundleRetentionBridgeToModule module;
    private BundleRetentionConfigService config;

    @BeforeEach
    void start() throws Exception {
        node = new Node();
        module = node.bean(TargetBundleRetentionBridgeToModule.class);
        config = node.bean(BundleRetentionConfigService.class);
    }

    @AfterEach
    void stop() throws Exception {
        node.close();
    }

    /**
     * Stores an automatic config with the given version, day and deletion limits and a cron that
     * fires daily at 02:00, then sets the enable flag; CleanupRulesTest shows the cleanup skips
     * unless both the automatic setting and the flag are on.
     */
    private void automatic(int versions, int days, int maxDeletions) {
        config.updateConfig(new BundleRetentionConfigModel(true, versions, days, "0 0 2 * * ?", maxDeletions));
        config.setBundleRetentionEnable(true);
    }

    @Test
    void startUpConvertsTheDatabaseOnceAndSchedulesTheCleanup() throws Exception {
        try (Connection connection = node.host.getJdbcHelper().getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            // Derby keeps unquoted identifiers in upper case, so the metadata lookups name the
            // table and constraint in upper case.
            try (ResultSet keys = metaData.getPrimaryKeys(null, null, "TB_RETENTION_AUDIT")) {
                assertTrue(keys.next());
                assertEquals("TB_RETENTION_AUDIT_PK", keys.getString("PK_NAME"));
            }
            try (ResultSet indexes = metaData.getIndexInfo(null, null, "TB_RETENTION_AUDIT", false, false)) {
                while (indexes.next()) {
                    assertFalse("TBR_BUNDLE_IDX".equals(indexes.getString("INDEX_NAME")));
                }
            }
        }
        // Two audit rows written before a second node starts on the same database; if that node's
        // start-up rebuilt the audit table, the count it reads would no longer be 2.
        node.host.getJdbcHelper().executeUpdate("INSERT INTO tb_retention_audit (bundle_name, bundle_version, operation, created) "
                + "VALUES (?, ?, ?, ?), (?, ?, ?, ?)", "a", "1", "KEEP", 1, "a", "1", "KEEP", 1);
        automatic(1, 1, 1);

        // Passing the first node's JDBC URL and access client makes the second node share both the
        // database and the platform config, so it starts up seeing the stored automatic, enabled
        // config.
        try (Node second = new Node(new Node.Host(node.host.jdbcUrl, node.host.getAccessClient()))) {
            assertEquals(2, second.count("SELECT COUNT(*) FROM tb_retention_audit"));
            assertTrue(second.bean(CleanupSchedulerService.class).isScheduled());
            // The first cron the second host was asked to schedule, recorded by its
            // scheduleRetentionCleanup.
            assertEquals("0 0 2 * * ?", second.host.scheduled.get(0));
        }
    }

    @Test
    void backgroundCleanupDeletesTheOldestBundlesOfBothReports() throws Exception {
        // Keeps 1 version per bundle, 30 days, at most 2 deletions per run; of the 7 rows the test
        // expects exactly a/1 and a/2 to go, leaving 5, even though b/1 at 500 days is older than
        // both.
        automatic(1, 30, 2);
        node.bundle("a", "1", 300, false);
        node.bundle("a", "2", 200, false);
        node.bundle("a", "3", 100, false);
        node.bundle("a", "4", 1, false);
        node.bundle("k", "1", 400, true);
        node.bundle("k", "2", 1, false);
        node.bundle("b", "1", 500, false);

        module.runCleanup();
        // Polls up to 50 times at 100 ms, about 5 seconds, for the two audit rows, so the
        // assertions don't race a cleanup that finishes after runCleanup returns.
        for (int i = 0; i < 50 && node.count("SELECT COUNT(*) FROM tb_retention_audit") < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, node.count("SELECT COUNT(*) FROM artifact_bundles WHERE name = 'a' AND version IN ('1', '2')"));
        assertEquals(5, node.count("SELECT COUNT(*) FROM artifact_bundles"));
        assertEquals(2, node.count("SELECT COUNT(*) FROM tb_retention_audit WHERE operation = 'DELETE'"));
        assertTrue(config.getLastCleanupRunTime() > System.currentTimeMillis() - 60_000);
    }

    /**
     * Nothing was enabled, so rescheduling succeeds and reports the stopped job with the default
     * cron from BundleRetentionConfigModel.DEFAULT; an unknown operation name and malformed JSON
     * both come back as success false instead of throwing.
     */
    @Test
    void answersPropagatedOperations() throws Exception {
        JsonNode done = RestJobsTest.JSON.readTree(module.onPropagated("{\"operation\": \"RescheduleRetentionCleanupJob\"}"));
        assertTrue(done.get("success").asBoolean());
        assertEquals("Cleanup job status: stopped. Cron pattern: 0 0 0 1 1 ? 2099", done.get("message").asText());
        assertFalse(RestJobsTest.JSON.readTree(module.onPropagated("{\"operation\": \"Shutdown\"}")).get("success").asBoolean());
        assertFalse(RestJobsTest.JSON.readTree(module.onPropagated("{operation")).get("success").asBoolean());
    }

    @Test
    void featureIsEnabledByToggleAndFlagTogether() {
        // Flag off gives false, flag on gives true, and the system property set to false turns it
        // off again despite the flag; it is cleared in finally so later tests see the default
        // toggle.
        assertFalse(module.isRetentionFeatureEnabled());
        config.setBundleRetentionEnable(true);
        assertTrue(module.isRetentionFeatureEnabled());
        System.setProperty(RetentionFeatureToggleCheckFunction.RETENTION_FEATURE_TOGGLE, "false");
        try {
            assertFalse(module.isRetentionFeatureEnabled());
        } finally {
            System.clearProperty(RetentionFeatureToggleCheckFunction.RETENTION_FEATURE_TOGGLE);
        }
    }
}
