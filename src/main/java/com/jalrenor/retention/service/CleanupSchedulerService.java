/*
 * Controls the background cleanup schedule: it starts it, applies new config and toggle state, and
 * reports whether it is scheduled.
 */
package com.jalrenor.retention.service;

import com.jalrenor.retention.model.BundleRetentionConfigModel;
import com.jalrenor.retention.model.BundleRetentionTogglingModel;
import com.jalrenor.retention.toggle.BundleFeature;
import com.jalrenor.retention.toggle.BundleFeatureToggle;

import lombok.NonNull;

public interface CleanupSchedulerService {
    @BundleFeatureToggle(feature = BundleFeature.RETENTION, turnedOffBehaviour = BundleFeatureToggle.TurnedOffBehaviour.VOID)
    void scheduleBackgroundCleanup();

    /**
     * BundleRetentionServiceImpl passes the config and toggle it has just read, then reads
     * isScheduled to report the job state.
     */
    void updateSchedulingConfig(@NonNull BundleRetentionConfigModel config,
                                @NonNull BundleRetentionTogglingModel togglingModel);

    boolean isScheduled();
}
