/*
 * Covers two cluster-wide effects. Config changes made over REST on one node reach a second node
 * that shares its database and access client, through the neighbour link held by the first node's
 * host, and each host's scheduled list shows the crons it was asked to schedule. With the toggle
 * system property set to false, a node starts without creating the audit table or a schedule,
 * answers 404 on the retention endpoints, and an already running node skips its cleanup too.
 */
package com.jalrenor.retention;

import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToModule;
import com.jalrenor.retention.service.BundleRetentionConfigService;
import com.jalrenor.retention.service.CleanupSchedulerService;
import com.jalrenor.retention.toggle.checkfunction.retention.RetentionFeatureToggleCheckFunction;

import java.util.List;

import org.jfrog.converter.DbDetails;
import org.jfrog.converter.util.PreDefinedConditions;
import org.jfrog.storage.DbType;
import org.junit.jupiter.api.Test;

import static com.jalrenor.retention.RestJobsTest.BASE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two nodes on one database and one platform config, and the feature toggle turned off.
 */
class ClusterAndToggleTest {

    @Test
    void changesOfTheRunningCronReachTheOtherNodes() throws Exception {
        try (Node first = new Node();
             Node second = new Node(new Node.Host(first.host.jdbcUrl, first.host.getAccessClient()))) {
            // Only the first host knows the second as a neighbour, so propagation here runs from
            // first to second.
            first.host.addNeighbour("second", second.bean(TargetBundleRetentionBridgeToModule.class));
            first.call("POST", BASE + "config", "{\"automatic\": true, \"cron_pattern\": \"0 0 2 * * ?\"}");
            // Automatic with the enable flag still off schedules nothing on the second node.
            assertTrue(second.host.scheduled.isEmpty());

            first.call("POST", BASE + "config/enable", "{\"enable\": true}");
            assertEquals(List.of("0 0 2 * * ?"), second.host.scheduled);

            // A new cron reschedules on both nodes, so each list holds the old and the new pattern
            // in order.
            first.call("POST", BASE + "config", "{\"cron_pattern\": \"0 0 3 * * ?\"}");
            assertEquals(List.of("0 0 2 * * ?", "0 0 3 * * ?"), first.host.scheduled);
            assertEquals(List.of("0 0 2 * * ?", "0 0 3 * * ?"), second.host.scheduled);

            // Changing only the day limit leaves the cron alone, so no further schedule reaches
            // the second node and its list stays at 2.
            first.call("POST", BASE + "config", "{\"max_days_to_keep\": 7}");
            assertEquals(2, second.host.scheduled.size());

            first.call("POST", BASE + "config/enable", "{\"enable\": false}");
            assertFalse(second.bean(CleanupSchedulerService.class).isScheduled());
        }
    }

    @Test
    void turnedOffFeatureAnswers404AndRunsNothing() throws Exception {
        try (Node on = new Node()) {
            BundleRetentionConfigService config = on.bean(BundleRetentionConfigService.class);
            on.call("POST", BASE + "config", "{\"automatic\": true, \"cron_pattern\": \"0 0 2 * * ?\"}");
            config.setBundleRetentionEnable(true);
            on.bundle("a", "1", 1000, false);
            on.bundle("a", "2", 1000, false);

            // Set before the off node is built so its start-up already sees the feature as off.
            System.setProperty(RetentionFeatureToggleCheckFunction.RETENTION_FEATURE_TOGGLE, "false");
            // A fresh database but the on node's access client, so the off node shares the
            // platform config yet has no tables of its own.
            try (Node off = new Node(new Node.Host(Node.newDerbyUrl(), on.host.getAccessClient()))) {
                assertTrue(PreDefinedConditions.tableNotExists("tb_retention_audit")
                        .holds(new DbDetails(DbType.DERBY, off.host.getJdbcHelper())));
                assertFalse(off.bean(CleanupSchedulerService.class).isScheduled());
                for (String path : List.of("config", "config/enable", "audit")) {
                    assertEquals(404, off.call("GET", BASE + path, null).status());
                }
                assertEquals(404, off.call("POST", BASE + "keep", "{}").status());

                // The node started with the feature on still skips the cleanup once the property
                // is false: the last run time stays 0 and both 1000-day-old bundles remain.
                on.bean(TargetBundleRetentionBridgeToModule.class).runCleanup();
                assertEquals(0, config.getLastCleanupRunTime());
                assertEquals(2, on.count("SELECT COUNT(*) FROM artifact_bundles"));
            } finally {
                System.clearProperty(RetentionFeatureToggleCheckFunction.RETENTION_FEATURE_TOGGLE);
            }
        }
    }
}
