/*
 * Keeps the background retention cleanup job in step with the retention config and its enable
 * toggle, using a small state machine. scheduleBackgroundCleanup reads both values from the config
 * service and passes them to updateSchedulingConfig. That method validates the config and lets the
 * current JobState return the next state. NoJobState starts a job through the bridge when
 * automatic cleanup is on and enabled, while JobRunningState holds the job token and cancels,
 * restarts or keeps the job. State changes and isScheduled are synchronized on the service, so the
 * state field only changes under one lock.
 */
package com.jalrenor.retention.service;

import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToArtifactory;
import com.jalrenor.retention.acl.exception.TargetBundleRetentionException;
import com.jalrenor.retention.model.BundleRetentionConfigModel;
import com.jalrenor.retention.model.BundleRetentionTogglingModel;

import java.util.Objects;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class CleanupSchedulerServiceImpl implements CleanupSchedulerService {
    @NonNull
    private final TargetBundleRetentionBridgeToArtifactory bridgeToArtifactory;
    @NonNull
    private final BundleRetentionConfigService bundleRetentionConfigService;
    /**
     * Current job state; it starts with no job and is read and replaced only inside the
     * synchronized methods below.
     */
    JobState jobState = new NoJobState();

    /**
     * Spring injects a lazy proxy for the config service, so that bean is resolved on first use
     * rather than when this constructor runs.
     */
    @Autowired
    public CleanupSchedulerServiceImpl(@NonNull TargetBundleRetentionBridgeToArtifactory bridgeToArtifactory,
                                       @Lazy @NonNull BundleRetentionConfigService bundleRetentionConfigService) {
        this.bridgeToArtifactory = bridgeToArtifactory;
        this.bundleRetentionConfigService = bundleRetentionConfigService;
    }

    @Override
    public void scheduleBackgroundCleanup() {
        BundleRetentionConfigModel config = bundleRetentionConfigService.getConfig();
        updateSchedulingConfig(config, bundleRetentionConfigService.getBundleRetentionEnable());
        // Checked after the update, so the log shows whether scheduling actually succeeded; a
        // failed start leaves the state unscheduled.
        if (isScheduled()) {
            log.info("Target bundle retention background cleanup scheduled with cron expression %s".formatted(config.getCronPattern()));
        } else {
            log.info("Target bundle retention background cleanup is not scheduled");
        }
    }

    @Override
    public synchronized void updateSchedulingConfig(@NonNull BundleRetentionConfigModel configModel,
                                                    @NonNull BundleRetentionTogglingModel togglingModel) {
        // Validation runs before the transition, so if it throws, the current job state is left
        // unchanged.
        configModel.validateConfiguration();
        jobState = jobState.apply(configModel, togglingModel);
    }

    @Override
    public synchronized boolean isScheduled() {
        return jobState.isScheduled();
    }

    abstract class JobState {
        @NonNull
        abstract JobState apply(@NonNull BundleRetentionConfigModel configModel,
                                @NonNull BundleRetentionTogglingModel togglingModel);

        abstract boolean isScheduled();

        /**
         * Schedules a job with the config's cron pattern and returns a running state holding the
         * returned token; on a bridge failure it logs and returns null, and each caller picks its
         * own fallback state.
         */
        @Nullable
        protected JobState startJob(@NonNull BundleRetentionConfigModel configModel) {
            try {
                String jobToken = bridgeToArtifactory.scheduleRetentionCleanup(configModel.getCronPattern());
                log.info("Target bundle retention cleanup job is successfully scheduled. Token=" + jobToken);
                return new JobRunningState(jobToken, configModel);
            } catch (TargetBundleRetentionException e) {
                log.error("Failed to schedule target bundle retention cleanup job.", e);
            }
            return null;
        }
    }

    class NoJobState extends JobState {
        @Override
        @NonNull
        public JobState apply(@NonNull BundleRetentionConfigModel configModel,
                              @NonNull BundleRetentionTogglingModel togglingModel) {
            JobState next = this;
            // A failed start keeps this state, so the next update tries to start the job again.
            if (isBackgroundJobShouldRun(configModel, togglingModel)) {
                JobState runningJobState = startJob(configModel);
                next = runningJobState == null ? next : runningJobState;
            }
            return next;
        }

        @Override
        boolean isScheduled() {
            return false;
        }
    }

    class JobRunningState extends JobState {

        private final String jobToken;
        private final BundleRetentionConfigModel configModel;

        JobRunningState(@NonNull String jobToken, @NonNull BundleRetentionConfigModel configModel) {
            this.jobToken = jobToken;
            this.configModel = configModel;
        }

        @Override
        @NonNull
        public JobState apply(@NonNull BundleRetentionConfigModel configModel,
                              @NonNull BundleRetentionTogglingModel togglingModel) {
            // If the job should stop but cancelling fails, the running state is kept, so the next
            // update retries the cancel.
            boolean shouldRun = isBackgroundJobShouldRun(configModel, togglingModel);
            if (!shouldRun && cancelJob()) {
                return new NoJobState();
            } else if (shouldRun && !Objects.equals(this.configModel.getCronPattern(), configModel.getCronPattern())) {
                // If the cancel fails, the old job and its stored pattern are kept, so the next
                // update sees the change again and retries.
                if (cancelJob()) {
                    // The old job is gone, so a failed start leaves no job, and the next update
                    // tries again.
                    JobState runningJobState = startJob(configModel);
                    return runningJobState != null ? runningJobState : new NoJobState();
                }
            }
            return this;
        }

        @Override
        boolean isScheduled() {
            return true;
        }

        private boolean cancelJob() {
            try {
                bridgeToArtifactory.cancelScheduledRetentionCleanup(jobToken);
                return true;
            } catch (TargetBundleRetentionException e) {
                log.error("Failed to cancel target bundle retention cleanup job.", e);
            }
            return false;
        }
    }

    /**
     * True only when automatic is exactly TRUE and the toggle is enabled; a null automatic counts
     * as off, e.g. automatic=null with enable=true gives false.
     */
    private static boolean isBackgroundJobShouldRun(@NonNull BundleRetentionConfigModel configModel,
                                                    @NonNull BundleRetentionTogglingModel togglingModel) {
        return Boolean.TRUE.equals(configModel.getAutomatic()) && togglingModel.isEnable();
    }
}
