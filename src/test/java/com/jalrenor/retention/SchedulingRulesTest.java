/*
 * Calls CleanupSchedulerService.updateSchedulingConfig directly with a config and an enable
 * toggle. It checks the result both through isScheduled and through node.host, whose scheduled
 * list holds the cron of each job started and whose cancelled list grows with each cancel.
 * node.host can be made to fail a schedule or a number of cancels, which shows that isScheduled
 * follows what the host really did and not what was asked. The last two tests check
 * PropagationUtils, which decides when a scheduling change needs propagation and turns operation
 * models into JSON and back.
 */
package com.jalrenor.retention;

import com.jalrenor.retention.acl.exception.TargetBundleRetentionException;
import com.jalrenor.retention.model.BundleRetentionConfigModel;
import com.jalrenor.retention.model.BundleRetentionTogglingModel;
import com.jalrenor.retention.model.RescheduleCleanupOperationModel;
import com.jalrenor.retention.service.CleanupSchedulerService;
import com.jalrenor.retention.utils.PropagationUtils;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SchedulingRulesTest {
    private static final BundleRetentionTogglingModel ON = new BundleRetentionTogglingModel(true);
    private static final BundleRetentionTogglingModel OFF = new BundleRetentionTogglingModel(false);
    /**
     * Quartz-style patterns, with seconds first, firing daily at 01:00 and 02:00.
     */
    private static final String FIRST = "0 0 1 * * ?";
    private static final String SECOND = "0 0 2 * * ?";
    private Node node;
    private CleanupSchedulerService scheduler;

    @BeforeEach
    void start() throws Exception {
        node = new Node();
        scheduler = node.bean(CleanupSchedulerService.class);
    }

    @AfterEach
    void stop() throws Exception {
        node.close();
    }

    /**
     * Only automatic and the cron vary; the other three numbers match the defaults that
     * RestJobsTest reads.
     */
    private static BundleRetentionConfigModel config(boolean automatic, String cron) {
        return new BundleRetentionConfigModel(automatic, 10, 365, cron, 100);
    }

    @Test
    void startsReschedulesAndStopsWithTheConfig() {
        // Neither an enabled toggle with automatic off, nor automatic with the toggle off, starts
        // a job; both must be on.
        scheduler.updateSchedulingConfig(config(false, FIRST), ON);
        scheduler.updateSchedulingConfig(config(true, FIRST), OFF);
        assertFalse(scheduler.isScheduled());

        scheduler.updateSchedulingConfig(config(true, FIRST), ON);
        assertTrue(scheduler.isScheduled());
        // Changing only the non-scheduling numbers while keeping the same cron neither reschedules
        // nor cancels.
        scheduler.updateSchedulingConfig(new BundleRetentionConfigModel(true, 3, 4, FIRST, 5), ON);
        assertEquals(List.of(FIRST), node.host.scheduled);
        assertTrue(node.host.cancelled.isEmpty());

        // A new cron cancels the running job and starts one with the new pattern.
        scheduler.updateSchedulingConfig(config(true, SECOND), ON);
        assertEquals(List.of(FIRST, SECOND), node.host.scheduled);
        assertEquals(1, node.host.cancelled.size());

        // Turning automatic off stops the job even while the toggle stays on.
        scheduler.updateSchedulingConfig(config(false, SECOND), ON);
        assertFalse(scheduler.isScheduled());
        assertEquals(2, node.host.cancelled.size());
    }

    @Test
    void keepsItsStateWhenTheHostFailsOrTheConfigIsInvalid() {
        node.host.failSchedule = true;
        // A failed schedule leaves isScheduled false, so repeating the same update tries again and
        // succeeds.
        scheduler.updateSchedulingConfig(config(true, FIRST), ON);
        assertFalse(scheduler.isScheduled());
        node.host.failSchedule = false;
        scheduler.updateSchedulingConfig(config(true, FIRST), ON);
        assertTrue(scheduler.isScheduled());

        // The next two cancels fail. The stop does not happen, and the cron change keeps the old
        // job without starting a second one.
        node.host.failingCancels = 2;
        scheduler.updateSchedulingConfig(config(true, FIRST), OFF);
        assertTrue(scheduler.isScheduled());
        scheduler.updateSchedulingConfig(config(true, SECOND), ON);
        assertEquals(List.of(FIRST), node.host.scheduled);
        // the stop's cancel fails while the cron changes too: the job stays, and none other starts
        node.host.failingCancels = 1;
        scheduler.updateSchedulingConfig(config(false, SECOND), ON);
        assertTrue(scheduler.isScheduled());
        assertEquals(List.of(FIRST), node.host.scheduled);

        // An invalid cron throws before anything changes, even with automatic false, so the
        // running job stays.
        assertThrows(TargetBundleRetentionException.class, () -> scheduler.updateSchedulingConfig(config(false, "never"), ON));
        assertTrue(scheduler.isScheduled());

        // the old job is cancelled and the new one fails to start: no job, and the next update starts it
        node.host.failSchedule = true;
        scheduler.updateSchedulingConfig(config(true, SECOND), ON);
        assertFalse(scheduler.isScheduled());
        node.host.failSchedule = false;
        scheduler.updateSchedulingConfig(config(true, SECOND), ON);
        assertEquals(List.of(FIRST, SECOND), node.host.scheduled);
        scheduler.updateSchedulingConfig(config(true, SECOND), OFF);
        assertFalse(scheduler.isScheduled());
    }

    @Test
    void propagationIsRequiredWhenTheRunningCronChanges() {
        // Propagation is required when the cron of a running job changes, when the two toggles
        // differ, or when automatic is turned on.
        assertTrue(PropagationUtils.isSchedulingPropagationRequired(config(true, FIRST), config(true, SECOND), ON, ON));
        assertTrue(PropagationUtils.isSchedulingPropagationRequired(config(true, FIRST), config(true, FIRST), OFF, ON));
        assertTrue(PropagationUtils.isSchedulingPropagationRequired(config(false, FIRST), config(true, FIRST), ON, ON));
        // It is not required while both toggles are off, even with a new cron, nor when only the
        // non-scheduling numbers change.
        assertFalse(PropagationUtils.isSchedulingPropagationRequired(config(true, FIRST), config(true, SECOND), OFF, OFF));
        assertFalse(PropagationUtils.isSchedulingPropagationRequired(config(true, FIRST),
                new BundleRetentionConfigModel(true, 1, 1, FIRST, 1), ON, ON));
    }

    @Test
    void propagatedJsonIsReadAsItsOperationsModel() {
        // A model written by toJson reads back as the same model type.
        assertInstanceOf(RescheduleCleanupOperationModel.class,
                PropagationUtils.fromJson(PropagationUtils.toJson(new RescheduleCleanupOperationModel())));
        // An unknown operation name and malformed JSON both give null instead of an exception.
        assertNull(PropagationUtils.fromJson("{\"operation\": \"Shutdown\"}"));
        assertNull(PropagationUtils.fromJson("[1, 2"));
    }
}
