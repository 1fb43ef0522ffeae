/*
 * Holds two lists of bundle identifiers from a validation, the bundles not found and the bundles
 * whose SQL lookup failed, and derives the overall outcome and HTTP status from them; neither list
 * may be null.
 */
package com.jalrenor.retention.model;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

import org.apache.http.HttpStatus;

@Getter
@EqualsAndHashCode
public abstract class BaseValidationModel extends BaseModel {

    @NonNull
    private final List<RetentionBundleV1IdentifierModel> notExistingBundles;

    @NonNull
    private final List<RetentionBundleV1IdentifierModel> encounteredErrorBundles;

    protected BaseValidationModel(@NonNull List<RetentionBundleV1IdentifierModel> notExistingBundles,
                                  @NonNull List<RetentionBundleV1IdentifierModel> encounteredErrorBundles) {
        this.notExistingBundles = notExistingBundles;
        this.encounteredErrorBundles = encounteredErrorBundles;
    }

    public boolean validationSucceeded() {
        return allBundlesAreValid() && succeededSQLSearchingForAllBundles();
    }

    public int httpStatus() {
        // Search errors are checked before validity, so when both lists are non-empty the status
        // is 500, not 400; e.g. notExisting=[b1] with no errors gives 400, and both empty gives
        // 202.
        if (!succeededSQLSearchingForAllBundles()) {
            return HttpStatus.SC_INTERNAL_SERVER_ERROR;
        }
        if (!allBundlesAreValid()) {
            return HttpStatus.SC_BAD_REQUEST;
        }
        return HttpStatus.SC_ACCEPTED;
    }

    protected boolean allBundlesAreExisting() {
        return notExistingBundles.isEmpty();
    }

    protected boolean succeededSQLSearchingForAllBundles() {
        return encounteredErrorBundles.isEmpty();
    }

    /**
     * Protected hook for subclasses; in this class the bundles are valid exactly when none are
     * missing.
     */
    protected boolean allBundlesAreValid() {
        return allBundlesAreExisting();
    }

}
