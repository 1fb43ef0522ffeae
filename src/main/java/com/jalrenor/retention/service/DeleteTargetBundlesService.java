/*
 * Contract for checking a list of bundles, each named by name and version, for deletion problems,
 * and for deleting such a list.
 */
package com.jalrenor.retention.service;

import com.jalrenor.retention.model.RetentionBundleDeleteValidationModel;
import com.jalrenor.retention.model.RetentionBundleV1IdentifierModel;

import java.util.List;

import lombok.NonNull;

public interface DeleteTargetBundlesService {
    @NonNull
    RetentionBundleDeleteValidationModel getDeleteValidationModel(@NonNull final List<RetentionBundleV1IdentifierModel> bundles);

    void deleteTargetBundles(@NonNull final List<RetentionBundleV1IdentifierModel> bundles);
}
