/*
 * Lists the retention database conversion steps as enum constants. Each constant pairs an
 * execution type with a script-file converter, guarded by a predefined condition on the audit
 * table. As a DbVersion, the constant name is the version and the description comes from the
 * converter, while systemVersion is always empty. getByTypes filters constants by execution type
 * and keeps declaration order, and TargetBundleRetentionDbConvertor passes the result to the
 * conversion utility, so a step's position in this list sets its order.
 */
package com.jalrenor.retention.storage.conversion;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.converter.DbConverter;
import org.jfrog.converter.DbVersion;
import org.jfrog.converter.model.ConverterExecutionType;
import org.jfrog.converter.predefined.CommonScriptFileDbConverter;
import org.jfrog.converter.util.PreDefinedConditions;

import static com.jalrenor.retention.storage.TargetBundleRetentionDbConstants.BUNDLE_NAME_COLUMN;
import static com.jalrenor.retention.storage.TargetBundleRetentionDbConstants.BUNDLE_VERSION_COLUMN;
import static com.jalrenor.retention.storage.TargetBundleRetentionDbConstants.RETENTION_AUDIT_TABLE_NAME;
import static com.jalrenor.retention.storage.TargetBundleRetentionDbConstants.RETENTION_AUDIT_TABLE_NAME_VERSION_INDEX;
import static com.jalrenor.retention.storage.TargetBundleRetentionDbConstants.RETENTION_AUDIT_TABLE_PK_NAME;

/**
 * This enum contains a list of all database versions to be executed by convertor
 */
@Slf4j
@RequiredArgsConstructor
public enum TargetBundleRetentionDbVersion implements DbVersion {
    /**
     * The conditions are: V001 when the audit table does not exist, V002 when its primary key does
     * not exist, and V003 when the index on the bundle name and version columns exists.
     */
    TBR_V001(ConverterExecutionType.SEQ_SYNC, new CommonScriptFileDbConverter(
            "target_bundle_retention_audit",
            PreDefinedConditions.tableNotExists(RETENTION_AUDIT_TABLE_NAME)
    )),
    TBR_V002(ConverterExecutionType.SEQ_SYNC, new CommonScriptFileDbConverter(
            "tbr_audit_table_add_primary_key",
            PreDefinedConditions.primaryKeyNotExists(RETENTION_AUDIT_TABLE_NAME, RETENTION_AUDIT_TABLE_PK_NAME)
    )),
    TBR_V003(ConverterExecutionType.SEQ_SYNC, new CommonScriptFileDbConverter(
            "tbr_audit_table_drop_name_version_index",
            PreDefinedConditions.indexExists(RETENTION_AUDIT_TABLE_NAME, RETENTION_AUDIT_TABLE_NAME_VERSION_INDEX, List.of(BUNDLE_NAME_COLUMN, BUNDLE_VERSION_COLUMN))
    ));

    private final ConverterExecutionType type;
    private final DbConverter converter;

    @Override
    public String version() {
        // The constant name, e.g. TBR_V002, is the version string, so renaming a constant changes
        // the version this step reports.
        return name();
    }

    @Override
    public String description() {
        return converter.description();
    }

    public ConverterExecutionType type() {
        return type;
    }

    public DbConverter converter() {
        return converter;
    }

    @Override
    public String systemVersion() {
        return "";
    }

    @NonNull
    public static DbVersion[] getByTypes(@NonNull ConverterExecutionType... execTypes) {
        // Set.of throws on a duplicate or null element, so each execution type may be passed only
        // once.
        Set<ConverterExecutionType> uniqueExecTypes = Set.of(execTypes);
        // For example, getByTypes(SEQ_SYNC) returns TBR_V001, TBR_V002 and TBR_V003 in that order.
        return Stream.of(TargetBundleRetentionDbVersion.values())
                .filter(version -> uniqueExecTypes.contains(version.type()))
                .sorted(Comparator.comparing(Enum::ordinal))
                .toArray(DbVersion[]::new);
    }
}
