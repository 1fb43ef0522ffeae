package com.jalrenor.retention.model;

import com.jalrenor.retention.model.internal.BundleRetentionAuditEntity;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * One page of the audit; total counts every audit row, not only this page.
 */
@Getter
@EqualsAndHashCode(callSuper = false)
public class RetentionBundleAuditPageModel extends BaseModel {
    private final int total;
    @NonNull
    private final List<BundleRetentionAuditModel> items;

    public RetentionBundleAuditPageModel(int total, @NonNull List<BundleRetentionAuditEntity> entities) {
        this.total = total;
        this.items = entities.stream().map(BundleRetentionAuditModel::new).toList();
    }
}
