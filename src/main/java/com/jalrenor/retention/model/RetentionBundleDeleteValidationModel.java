/*
 * Result of checking bundles before deletion. Besides the missing and failed bundles held by
 * BaseValidationModel, it lists bundles that are still marked keep. allBundlesAreValid is true
 * only when allBundlesAreExisting holds and that keep list is empty.
 */
package com.jalrenor.retention.model;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@Getter
@EqualsAndHashCode(callSuper = false)
public class RetentionBundleDeleteValidationModel extends BaseValidationModel {
    @NonNull
    private final List<RetentionBundleV1IdentifierModel> markedAsKeepBundles;

    public RetentionBundleDeleteValidationModel(
            @NonNull List<RetentionBundleV1IdentifierModel> notExistingBundles,
            @NonNull List<RetentionBundleV1IdentifierModel> markedAsKeepBundles,
            @NonNull List<RetentionBundleV1IdentifierModel> encounteredErrorBundles
    ) {
        super(notExistingBundles, encounteredErrorBundles);
        this.markedAsKeepBundles = markedAsKeepBundles;
    }

    @Override
    protected boolean allBundlesAreValid() {
        return allBundlesAreExisting() && allBundlesMarkedAsUnkeep();
    }

    private boolean allBundlesMarkedAsUnkeep() {
        // Any single bundle still marked keep makes the whole set invalid for deletion.
        return markedAsKeepBundles.isEmpty();
    }
}
