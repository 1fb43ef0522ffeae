package com.jalrenor.retention.storage.queries;

import lombok.NonNull;

/**
 * Produces SQL strings for target bundle retention. Callers must bind each ? placeholder in the
 * order it appears in the text, and that order differs between methods: pattern values come before
 * the version threshold in some queries and after it in others. Sort fields and directions are
 * written into the text rather than bound.
 */
public interface QueryFactory {
    /**
     * Get names of Target Bundles, which number of versions is more than the limit specified.
     *
     * @return SELECT query.
     */
    @NonNull
    String selectNamesWithMoreThanVersions(int maxVersions);

    /**
     * Get the most recently distributed versions of one Target Bundle, which should be kept.
     * Fields: 1 - Name. 2 - Number of versions to keep.
     *
     * @param includeKeep indicates whether bundles with keep flag should be returned
     * @return SELECT query.
     */
    @NonNull
    String selectVersionsToKeepByBundleName(boolean includeKeep);

    /**
     * Get all matched Target Bundles older than #days specified.
     * Fields: 1 - Age in Days.
     *
     * @param limit            limit on the number of Target Bundles to be retrieved.
     * @param offset           offset to start from.
     * @param orderBy          field to sort by. Must be one of the columns of the TB.
     * @param direction        Sort direction
     * @param shouldAddPattern Whether to add name/version pattern filtering
     * @param includeKeep      indicates whether bundles with keep flag should be returned
     * @return SELECT query with filtering by date_distributed date)
     */
    @NonNull
    String selectTargetBundlesOlderThanDays(
            int limit, int offset, @NonNull String orderBy, @NonNull String direction,
            boolean shouldAddPattern, boolean includeKeep
    );

    /**
     * Get all matched Target Bundles in names, where number of versions are more than the limit specified.
     * Fields: 1 - Number of versions.
     *
     * @param orderBy          field to sort by. Must be one of the columns of the TB.
     * @param direction        Sort direction
     * @param shouldAddPattern Whether to add name/version pattern filtering
     * @param includeKeep      indicates whether bundles with keep flag should be returned
     * @return SELECT query.
     */
    @NonNull
    String selectAllTargetBundlesWithMoreThanVersionsSortedBy(
            @NonNull String orderBy, @NonNull String direction, boolean shouldAddPattern, boolean includeKeep
    );

    /**
     * Get all relevant fields of one Target Bundle.
     * Fields: 1 - Name. 2 - Version.
     *
     * @return SELECT query.
     */
    @NonNull
    String selectTargetBundleForDeletion();

    /**
     * Get count of all Target Bundles older than #days specified.
     * Fields: 1 - Age in Days.
     *
     * @param shouldAddPattern Whether to add name/version pattern filtering
     * @param includeKeep      indicates whether bundles with keep flag should be returned
     * @return SELECT query with filtering by date_distributed date)
     */
    @NonNull
    String countTargetBundlesOlderThanDays(boolean shouldAddPattern, boolean includeKeep);

    /**
     * Get count of all matched Target Bundles in names, where number of versions are more than the limit specified.
     * Fields: 1 - Number of versions.
     *
     * @param shouldAddPattern Whether to add name/version pattern filtering
     * @param includeKeep      indicates whether bundles with keep flag should be returned
     * @return SELECT query.
     */
    @NonNull
    String countAllTargetBundlesWithMoreThanVersions(boolean shouldAddPattern, boolean includeKeep);

    /**
     * Get amount of Target Bundles in names, that have more versions than the limit specified.
     *
     * @param shouldAddPattern Whether to add name/version pattern filtering
     * @param includeKeep      indicates whether bundles with keep flag should be returned
     * @return SELECT query.
     */
    @NonNull
    String countNamesWithMoreThanVersions(boolean shouldAddPattern, boolean includeKeep);

    /**
     * Returns an INSERT with five placeholders for one audit row: bundle name, bundle version,
     * operation, created time and creator.
     */
    @NonNull
    String insertIntoRetentionAudit();

    /**
     * Get rows from the target bundle retention audit table.
     * Arguments: 1 - OFFSET to start from. 2 - Result limit. 3 - ORDER BY field name. 4 - ORDER BY direction
     *
     * @return SELECT query, that returns the audit rows
     */
    @NonNull
    String getFromRetentionAudit(int offset, int limit, @NonNull String orderBy, @NonNull String direction);

    /**
     * Returns a COUNT query that binds name, then version; a non-zero result means that complete
     * target bundle exists.
     */
    @NonNull
    String countTargetBundleWithNameAndVersion();
}
