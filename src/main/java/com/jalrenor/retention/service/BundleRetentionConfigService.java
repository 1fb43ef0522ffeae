/*
 * Reads and writes the bundle retention settings: the retention config, the enable flag, and the
 * time of the last cleanup run in epoch milliseconds.
 */
package com.jalrenor.retention.service;

import com.jalrenor.retention.model.BundleRetentionConfigModel;
import com.jalrenor.retention.model.BundleRetentionTogglingModel;

import lombok.NonNull;

public interface BundleRetentionConfigService {

    void updateConfig(@NonNull BundleRetentionConfigModel config);

    @NonNull
    BundleRetentionConfigModel getConfig();

    @NonNull
    BundleRetentionTogglingModel getBundleRetentionEnable();

    void setBundleRetentionEnable(boolean enable);

    void updateLastCleanupRunTime(long timeMillis);

    long getLastCleanupRunTime();
}
