package com.jalrenor.retention.storage.conversion;

import com.jalrenor.retention.toggle.BundleFeature;
import com.jalrenor.retention.toggle.BundleFeatureToggle;

/**
 * Definition of a conversion for a target bundle retention DB
 */
@FunctionalInterface
public interface DbConvertor {

    /**
     * The actual conversion procedure
     */
    @BundleFeatureToggle(
            feature = BundleFeature.RETENTION,
            turnedOffBehaviour = BundleFeatureToggle.TurnedOffBehaviour.VOID
    )
    void convert();
}
