/*
 * Contract for the retention feature as a whole. It covers background cleanup runs, a paged
 * retention report, marking bundle versions to keep, deleting and validating versions, and
 * handling propagated operations.
 */
package com.jalrenor.retention.service;

import com.jalrenor.retention.model.BaseRetentionPropagationOperationModel;
import com.jalrenor.retention.model.RetentionBundleDeleteValidationModel;
import com.jalrenor.retention.model.RetentionBundleKeepModel;
import com.jalrenor.retention.model.RetentionBundleModifyKeepResultModel;
import com.jalrenor.retention.model.RetentionBundlePageRequestModel;
import com.jalrenor.retention.model.RetentionBundlePageResponseModel;
import com.jalrenor.retention.model.RetentionBundleV1IdentifierModel;
import com.jalrenor.retention.model.RetentionPropagationResultModel;
import com.jalrenor.retention.toggle.BundleFeature;
import com.jalrenor.retention.toggle.BundleFeatureToggle;

import java.util.List;

import lombok.NonNull;

public interface BundleRetentionService {

    /**
     * Only this method carries the feature toggle, tied to the RETENTION feature with the VOID
     * turned-off behaviour, which matches its void return type.
     */
    @BundleFeatureToggle(
            feature = BundleFeature.RETENTION,
            turnedOffBehaviour = BundleFeatureToggle.TurnedOffBehaviour.VOID)
    void runBackgroundRetention();

    /**
     * The pattern comes before offset and limit; orderBy and direction come last.
     */
    @NonNull
    RetentionBundlePageResponseModel getRetentionReport(@NonNull RetentionBundlePageRequestModel pageRequest,
                                                        @NonNull String pattern,
                                                        int offset,
                                                        int limit,
                                                        @NonNull final String orderBy,
                                                        @NonNull String direction);

    @NonNull
    RetentionBundleModifyKeepResultModel modifyKeep(@NonNull final RetentionBundleKeepModel keep);

    /**
     * deleteVersions and validate take the same kind of input, a list of version identifiers, and
     * return the same result type.
     */
    @NonNull
    RetentionBundleDeleteValidationModel deleteVersions(@NonNull final List<RetentionBundleV1IdentifierModel> model);

    /**
     * Accepts the base operation type, so a single entry point receives every propagated operation
     * subtype and reports the outcome as a RetentionPropagationResultModel.
     */
    @NonNull
    RetentionPropagationResultModel handlePropagatedOperation(@NonNull final BaseRetentionPropagationOperationModel operation);

    @NonNull
    RetentionBundleDeleteValidationModel validate(@NonNull final List<RetentionBundleV1IdentifierModel> models);
}
