/*
 * Audit record of one retention operation on a bundle version; the builder throws when name,
 * version or operation is null.
 */
package com.jalrenor.retention.model.internal;

import com.jalrenor.retention.model.RetentionAuditOperation;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Data
@Builder
public class BundleRetentionAuditEntity
{
    @NonNull
    private String bundleName;

    @NonNull
    private String bundleVersion;

    @NonNull
    private RetentionAuditOperation operation;

    private long created;

    /**
     * May stay null, unlike the three fields above.
     */
    @Nullable
    private String createdBy;
}
