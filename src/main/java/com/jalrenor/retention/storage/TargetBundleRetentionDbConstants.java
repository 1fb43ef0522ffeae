/*
 * Holds the names of the retention audit table, its primary key and its name and version index,
 * plus the bundle name and version columns. The private constructor prevents instantiation.
 */
package com.jalrenor.retention.storage;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class TargetBundleRetentionDbConstants {

    public static final String RETENTION_AUDIT_TABLE_NAME = "tb_retention_audit";
    public static final String RETENTION_AUDIT_TABLE_PK_NAME = "tb_retention_audit_pk";
    public static final String RETENTION_AUDIT_TABLE_NAME_VERSION_INDEX = "tbr_bundle_idx";
    public static final String BUNDLE_NAME_COLUMN = "bundle_name";
    public static final String BUNDLE_VERSION_COLUMN = "bundle_version";
}
