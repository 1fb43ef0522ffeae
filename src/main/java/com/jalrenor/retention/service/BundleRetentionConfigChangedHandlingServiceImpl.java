/*
 * Reacts to stored changes in retention settings by refreshing the local cleanup schedule. When
 * PropagationUtils judges that the change matters, it also sends a RescheduleCleanupOperationModel
 * through the propagation service. Config changes are handled only while retention is enabled, but
 * toggling changes are always applied to the scheduler.
 */
package com.jalrenor.retention.service;

import com.jalrenor.retention.model.BundleRetentionConfigModel;
import com.jalrenor.retention.model.BundleRetentionTogglingModel;
import com.jalrenor.retention.model.RescheduleCleanupOperationModel;
import com.jalrenor.retention.utils.PropagationUtils;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class BundleRetentionConfigChangedHandlingServiceImpl implements BundleRetentionConfigChangedHandlingService {


    private final CleanupSchedulerService cleanupSchedulerService;
    private final PropagationService propagationService;

    @Autowired
    public BundleRetentionConfigChangedHandlingServiceImpl(@NonNull final CleanupSchedulerService cleanupSchedulerService,
                                                           @NonNull final PropagationService propagationService) {
        this.cleanupSchedulerService = cleanupSchedulerService;
        this.propagationService = propagationService;
    }

    @Override
    public void onConfigChanged(@NonNull final BundleRetentionConfigModel previousConfig,
                                @NonNull final BundleRetentionConfigModel currentConfig,
                                @NonNull final BundleRetentionTogglingModel currentToggling) {
        // With retention disabled, a config change is stored but touches no schedule. It takes
        // effect when setBundleRetentionEnable later calls onTogglingChanged with the stored
        // config.
        if (currentToggling.isEnable()) {
            cleanupSchedulerService.updateSchedulingConfig(currentConfig, currentToggling);
            // The toggling did not change here, so the same value is passed as both previous and
            // current, and only the config difference decides.
            if (PropagationUtils.isSchedulingPropagationRequired(previousConfig, currentConfig, currentToggling, currentToggling)) {
                propagationService.propagateOperation(new RescheduleCleanupOperationModel());
            }
        }
    }

    @Override
    public void onTogglingChanged(@NonNull final BundleRetentionTogglingModel previousToggling,
                                  @NonNull final BundleRetentionTogglingModel currentToggling,
                                  @NonNull final BundleRetentionConfigModel currentConfig) {
        // This runs for both enabling and disabling, so the scheduler sees the new flag either
        // way. The config is unchanged here, so the same value is passed on both sides of the
        // check below.
        cleanupSchedulerService.updateSchedulingConfig(currentConfig, currentToggling);
        if (PropagationUtils.isSchedulingPropagationRequired(currentConfig, currentConfig, previousToggling, currentToggling)) {
            propagationService.propagateOperation(new RescheduleCleanupOperationModel());
        }
    }
}
