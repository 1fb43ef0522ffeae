/*
 * Connects the retention module to its host. On context creation it runs each injected DbConvertor
 * in list order and then schedules background cleanup, and runCleanup starts background retention
 * directly. Propagated operations arrive as JSON strings: PropagationUtils parses them,
 * BundleRetentionService handles them, and the answer is a serialized
 * RetentionPropagationResultModel. Feature enablement combines the RETENTION toggle check with the
 * configured enable flag. A single ObjectMapper is shared by all result serialization.
 */
package com.jalrenor.retention.bridge;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToArtifactory;
import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToModule;
import com.jalrenor.retention.acl.exception.TargetBundleRetentionException;
import com.jalrenor.retention.model.BaseRetentionPropagationOperationModel;
import com.jalrenor.retention.model.RetentionPropagationResultModel;
import com.jalrenor.retention.service.BundleRetentionConfigService;
import com.jalrenor.retention.service.BundleRetentionService;
import com.jalrenor.retention.service.CleanupSchedulerService;
import com.jalrenor.retention.storage.conversion.DbConvertor;
import com.jalrenor.retention.toggle.BundleFeature;
import com.jalrenor.retention.toggle.BundleFeatureTurnedOffException;
import com.jalrenor.retention.toggle.checkfunction.FeatureToggleCheckFactory;
import com.jalrenor.retention.toggle.checkfunction.FunctionToggleCheck;
import com.jalrenor.retention.utils.PropagationUtils;

import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TargetBundleRetentionBridgeToModuleImpl implements TargetBundleRetentionBridgeToModule {

    /**
     * Run one after another by runDBConvertors, in list order.
     */
    private final List<DbConvertor> convertors;
    private final BundleRetentionService bundleRetentionService;
    private final BundleRetentionConfigService bundleRetentionConfigService;
    private final CleanupSchedulerService cleanupSchedulerService;
    private final TargetBundleRetentionBridgeToArtifactory bridgeToArtifactory;

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    public TargetBundleRetentionBridgeToModuleImpl(@NonNull List<DbConvertor> convertors,
                                                   @NonNull BundleRetentionService bundleRetentionService,
                                                   @NonNull BundleRetentionConfigService bundleRetentionConfigService,
                                                   @NonNull CleanupSchedulerService cleanupSchedulerService,
                                                   @NonNull TargetBundleRetentionBridgeToArtifactory bridgeToArtifactory) {
        this.convertors = convertors;
        this.bundleRetentionService = bundleRetentionService;
        this.bundleRetentionConfigService = bundleRetentionConfigService;
        this.cleanupSchedulerService = cleanupSchedulerService;
        this.bridgeToArtifactory = bridgeToArtifactory;
    }

    @Override
    public void onContextCreated() throws TargetBundleRetentionException {
        // Cleanup is scheduled only after every convertor has returned; a convertor that throws
        // ends the method before scheduling happens.
        runDBConvertors();
        scheduleBackgroundCleanup();
    }

    @Override
    public void runCleanup() throws TargetBundleRetentionException, BundleFeatureTurnedOffException {
        bundleRetentionService.runBackgroundRetention();
    }

    /**
     * Failures come back as data, not exceptions, while the fallback can be serialized: an
     * unrecognized operation, or any exception from parsing, handling or serializing, becomes a
     * JSON result built with false as its first argument.
     */
    @Override
    @NonNull
    public String onPropagated(@NonNull String operationJson) {
        log.info("Target bundle retention is propagating operation [%s]".formatted(operationJson));
        try {
            BaseRetentionPropagationOperationModel operationModel = PropagationUtils.fromJson(operationJson);
            // A null model is answered with a failure result that echoes the input JSON, and it
            // never reaches the service.
            if (operationModel == null) {
                log.error("Target bundle retention unrecognized propagated operation [%s]".formatted(operationJson));
                return objectMapper.writeValueAsString(new RetentionPropagationResultModel(
                        false,
                        "Cannot recognize operation model [%s]".formatted(operationJson)
                ));
            }
            RetentionPropagationResultModel propagationResultModel =
                    bundleRetentionService.handlePropagatedOperation(operationModel);

            String resultJson = objectMapper.writeValueAsString(propagationResultModel);
            log.info("Target bundle retention propagation result: [%s]".formatted(resultJson));
            return resultJson;
        } catch (Exception e) {
            log.error("Propagation operation handling failed.", e);
            try {
                return objectMapper.writeValueAsString(new RetentionPropagationResultModel(
                        false,
                        "Propagation operation handling failed."
                ));
            } catch (JsonProcessingException jsonProcessingException) {
                // Reached only if even the fixed failure model cannot be serialized; the cause is
                // kept on the thrown exception.
                throw new TargetBundleRetentionException("Cannot serialize result model.", jsonProcessingException);
            }
        }
    }

    @Override
    public boolean isRetentionFeatureEnabled() {
        FunctionToggleCheck checkFunction = FeatureToggleCheckFactory.getCheckFunction(BundleFeature.RETENTION, bridgeToArtifactory);
        // The && short-circuits, so the config service is not queried when the toggle is off; both
        // must be true, e.g. toggle on with config off gives false.
        boolean isEnabled = checkFunction.isEnabled() && bundleRetentionConfigService.getBundleRetentionEnable().isEnable();
        if (isEnabled) {
            log.debug("Target Bundles Retention feature is enabled");
        } else {
            log.debug("Target Bundles Retention feature is disabled");
        }
        return isEnabled;
    }

    private void runDBConvertors() {
        convertors.forEach(DbConvertor::convert);
    }

    private void scheduleBackgroundCleanup() {
        cleanupSchedulerService.scheduleBackgroundCleanup();
    }

}
