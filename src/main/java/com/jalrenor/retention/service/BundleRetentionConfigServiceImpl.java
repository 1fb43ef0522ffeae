/*
 * Keeps the retention config, the enable flag and the last cleanup time as entries in the platform
 * config store. The store is reached through a gRPC client that is fetched lazily from the bridge
 * on first use. Reads fall back to defaults when an entry is missing. After the config or the
 * enable flag is written, the change handler receives the previous and new values so it can adjust
 * scheduling. The last cleanup time is written without any notification.
 */
package com.jalrenor.retention.service;

import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToArtifactory;
import com.jalrenor.retention.model.BundleRetentionConfigModel;
import com.jalrenor.retention.model.BundleRetentionLastCleanupModel;
import com.jalrenor.retention.model.BundleRetentionTogglingModel;
import com.jalrenor.retention.utils.BundleRetentionConfigUtils;

import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.access.client.platformconfig.GrpcPlatformConfigClient;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class BundleRetentionConfigServiceImpl implements BundleRetentionConfigService {
    public static final boolean DEFAULT_ACTIVITY_STATUS = false;
    /**
     * Keys under which the three settings are stored. Changing a key would leave values already
     * stored under the old key unread.
     */
    public static final String BUNDLE_RETENTION_CONFIG_KEY = "BUNDLE_RETENTION_CONFIG";
    public static final String BUNDLE_RETENTION_TOGGLING_KEY = "BUNDLE_RETENTION_TOGGLING";
    public static final String BUNDLE_RETENTION_LAST_CLEANUP_TIME_KEY = "BUNDLE_RETENTION_LAST_CLEANUP";

    private final TargetBundleRetentionBridgeToArtifactory bridgeToArtifactory;
    private final BundleRetentionConfigChangedHandlingService configChangeHandler;

    /**
     * The lock and the volatile field together give double-checked lazy creation of the client.
     * The volatile read lets calls skip the lock once the client is set.
     */
    private final ReentrantLock grpcPlatformConfigClientLock = new ReentrantLock();
    private volatile GrpcPlatformConfigClient grpcPlatformConfigClient = null;

    @Autowired
    public BundleRetentionConfigServiceImpl(@NonNull final TargetBundleRetentionBridgeToArtifactory bridgeToArtifactory,
                                            @NonNull final BundleRetentionConfigChangedHandlingService configChangeHandler) {
        this.bridgeToArtifactory = bridgeToArtifactory;
        this.configChangeHandler = configChangeHandler;
    }

    @Override
    public void updateConfig(@NonNull final BundleRetentionConfigModel newConfigModel) {
        log.info("Target bundle retention is going to update config: %s".formatted(newConfigModel));
        // Validation happens before the stored config is read and before anything is written.
        newConfigModel.validateConfiguration();
        BundleRetentionConfigModel previousConfigModel = getConfig();
        // The new model is merged onto the stored one rather than replacing it. When merge returns
        // an empty Optional, nothing is written and the handler is not called.
        Optional<BundleRetentionConfigModel> mergedModel = BundleRetentionConfigUtils.merge(previousConfigModel, newConfigModel);
        mergedModel.ifPresent(configModel -> {
            getGrpcPlatformConfigClient().setConfig(BUNDLE_RETENTION_CONFIG_KEY, configModel, false);
            log.info("Target bundle retention config has updated to %s".formatted(configModel));
            // The handler gets the config as it was read before the write, so it can compare old
            // and new. The enable flag is read fresh from the store.
            configChangeHandler.onConfigChanged(previousConfigModel, configModel, getBundleRetentionEnable());
        });
    }

    @Override
    @NonNull
    public BundleRetentionConfigModel getConfig() {
        // A missing entry yields BundleRetentionConfigModel.DEFAULT.
        return getGrpcPlatformConfigClient().getConfig(BUNDLE_RETENTION_CONFIG_KEY, BundleRetentionConfigModel.class)
                .orElse(BundleRetentionConfigModel.DEFAULT);
    }

    @Override
    @NonNull
    public BundleRetentionTogglingModel getBundleRetentionEnable() {
        return getGrpcPlatformConfigClient().getConfig(BUNDLE_RETENTION_TOGGLING_KEY, BundleRetentionTogglingModel.class)
                .orElse(new BundleRetentionTogglingModel(DEFAULT_ACTIVITY_STATUS));
    }

    @Override
    public void setBundleRetentionEnable(boolean enable) {
        // The previous flag must be read before setConfig overwrites it. The handler is called
        // even when the new value equals the old one, which leaves PropagationUtils to judge
        // whether anything changed.
        BundleRetentionTogglingModel previousTogglingModel = getBundleRetentionEnable();
        BundleRetentionTogglingModel currentTogglingModel = new BundleRetentionTogglingModel(enable);
        log.info("Target bundle retention is going to be %s.".formatted(enable ? "enabled" : "disabled"));
        getGrpcPlatformConfigClient().setConfig(BUNDLE_RETENTION_TOGGLING_KEY, currentTogglingModel, false);
        log.info("Target bundle retention is %s.".formatted(enable ? "enabled" : "disabled"));
        configChangeHandler.onTogglingChanged(previousTogglingModel, currentTogglingModel, getConfig());
    }

    @Override
    public void updateLastCleanupRunTime(long timeMillis) {
        log.info("Target bundle retention updating last cleanup time: %s.".formatted(new DateTime(timeMillis)));
        getGrpcPlatformConfigClient().setConfig(BUNDLE_RETENTION_LAST_CLEANUP_TIME_KEY, new BundleRetentionLastCleanupModel(timeMillis), false);
        log.info("Target bundle retention last cleanup time has updated: %s.".formatted(new DateTime(timeMillis)));
    }

    @Override
    public long getLastCleanupRunTime() {
        // When no cleanup has been recorded, the result is 0, which is the epoch.
        BundleRetentionLastCleanupModel model = getGrpcPlatformConfigClient().getConfig(BUNDLE_RETENTION_LAST_CLEANUP_TIME_KEY, BundleRetentionLastCleanupModel.class)
                .orElse(new BundleRetentionLastCleanupModel(0L));
        return model.getLastRunTime();
    }

    @NonNull
    private GrpcPlatformConfigClient getGrpcPlatformConfigClient() {
        // The first null check avoids taking the lock on every call. The second check, made under
        // the lock, stops two threads that both saw null from each fetching a client.
        if (grpcPlatformConfigClient == null) {
            try {
                grpcPlatformConfigClientLock.lock();
                if (grpcPlatformConfigClient == null) {
                    this.grpcPlatformConfigClient = bridgeToArtifactory.getAccessClient().cachedGrpcPlatformConfigs();
                }
            } finally {
                grpcPlatformConfigClientLock.unlock();
            }
        }
        return grpcPlatformConfigClient;
    }
}
