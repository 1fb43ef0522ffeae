/*
 * Audit record of one retention operation on a bundle name and version, serialized in snake_case.
 * Jackson builds it through the annotated all-args constructor, and code can also build it from a
 * stored BundleRetentionAuditEntity.
 */
package com.jalrenor.retention.model;

import com.jalrenor.retention.model.internal.BundleRetentionAuditEntity;
import com.jalrenor.retention.utils.TimeUtils;

import java.beans.ConstructorProperties;
import java.util.Objects;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"bundleName", "bundleVersion", "operation", "created", "createdBy"})}))
public class BundleRetentionAuditModel extends BaseModel {

    @NonNull
    private String bundleName;

    @NonNull
    private String bundleVersion;

    @NonNull
    private RetentionAuditOperation operation;

    @NonNull
    private String created;

    // The only optional field; the generated setters for the other fields reject null.
    @Nullable
    private String createdBy;

    public BundleRetentionAuditModel(@NonNull BundleRetentionAuditEntity entity) {
        bundleName = entity.getBundleName();
        bundleVersion = entity.getBundleVersion();
        operation = entity.getOperation();
        // TimeUtils turns the entity timestamp into a string; a null result fails here with
        // NullPointerException instead of leaving created null.
        created = Objects.requireNonNull(TimeUtils.formatToStandardTimeFormat(entity.getCreated()));
        createdBy = entity.getCreatedBy();
    }
}
