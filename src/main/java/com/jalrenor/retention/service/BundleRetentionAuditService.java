/*
 * Contract for recording a retention operation performed on a bundle version, and for reading
 * those records back one page at a time along with the total number of rows.
 */
package com.jalrenor.retention.service;

import com.jalrenor.retention.model.RetentionAuditOperation;
import com.jalrenor.retention.model.RetentionBundleAuditPageModel;
import com.jalrenor.retention.model.RetentionBundleV1IdentifierModel;

import lombok.NonNull;

public interface BundleRetentionAuditService {

    void writeAudit(@NonNull RetentionBundleV1IdentifierModel model,
                    @NonNull RetentionAuditOperation operation);

    @NonNull
    RetentionBundleAuditPageModel getAuditPageModel(int offset,
                                                    int limit,
                                                    @NonNull String orderBy,
                                                    @NonNull String direction);
}
