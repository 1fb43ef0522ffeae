/*
 * Callbacks that the config service invokes after it stores a new retention config or a new enable
 * flag. Each callback receives the before and after values, plus the other, unchanged setting.
 */
package com.jalrenor.retention.service;

import com.jalrenor.retention.model.BundleRetentionConfigModel;
import com.jalrenor.retention.model.BundleRetentionTogglingModel;

import lombok.NonNull;

public interface BundleRetentionConfigChangedHandlingService {

    void onConfigChanged(@NonNull BundleRetentionConfigModel previousConfig, @NonNull BundleRetentionConfigModel currentConfig, @NonNull BundleRetentionTogglingModel currentToggling);

    void onTogglingChanged(@NonNull BundleRetentionTogglingModel previousToggling, @NonNull BundleRetentionTogglingModel currentToggling, @NonNull BundleRetentionConfigModel currentConfig);
}
