/*
 * Outcome of a keep/unkeep change: a status and an error message, plus the missing and failed
 * bundle lists kept by BaseValidationModel. The constructor is private, so results come only from
 * the three factories. createSuccessful fills in empty lists and an empty message.
 * createPartiallySuccessful and createFailed take the lists and message from the caller and differ
 * only in the status they set.
 */
package com.jalrenor.retention.model;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@Getter
@EqualsAndHashCode(callSuper = false)
public class RetentionBundleModifyKeepResultModel extends BaseValidationModel {
    @NonNull private final KeepModificationStatus status;
    @NonNull private final String errorMessage;

    private RetentionBundleModifyKeepResultModel(
            @NonNull KeepModificationStatus status,
            @NonNull List<RetentionBundleV1IdentifierModel> nonExistingBundles,
            @NonNull List<RetentionBundleV1IdentifierModel> encounteredErrorBundles,
            @NonNull String errorMessage
    ) {
        super(nonExistingBundles, encounteredErrorBundles);
        this.status = status;
        this.errorMessage = errorMessage;
    }

    @NonNull
    public static RetentionBundleModifyKeepResultModel createSuccessful() {
        return new RetentionBundleModifyKeepResultModel(
                KeepModificationStatus.SUCCESS, Collections.emptyList(), Collections.emptyList(), ""
        );
    }

    @NonNull
    public static RetentionBundleModifyKeepResultModel createPartiallySuccessful(
            @NonNull List<RetentionBundleV1IdentifierModel> nonExistingBundles,
            @NonNull List<RetentionBundleV1IdentifierModel> encounteredErrorBundles,
            @NonNull String errorMessage
    ) {
        return new RetentionBundleModifyKeepResultModel(
                KeepModificationStatus.PARTIAL_SUCCESS, nonExistingBundles, encounteredErrorBundles, errorMessage
        );
    }

    @NonNull
    public static RetentionBundleModifyKeepResultModel createFailed(
            @NonNull List<RetentionBundleV1IdentifierModel> nonExistingBundles,
            @NonNull List<RetentionBundleV1IdentifierModel> encounteredErrorBundles,
            @NonNull String errorMessage
    ) {
        return new RetentionBundleModifyKeepResultModel(
                KeepModificationStatus.FAILURE, nonExistingBundles, encounteredErrorBundles, errorMessage
        );
    }

    /**
     * Records which of the three factories produced the result.
     */
    public enum KeepModificationStatus {
        SUCCESS,
        PARTIAL_SUCCESS,
        FAILURE
    }
}
