package com.jalrenor.retention.storage.queries;

import lombok.NonNull;

/**
 * Factory with queries, that are acceptable for all supported database, except for Derby.
 */
public class BaseQueryFactory implements QueryFactory {
    /**
     * The leading and trailing spaces let this sit between SELECT and FROM without extra spacing.
     */
    protected static final String ALL_RELEVANT_COLUMNS = " id, name, version, date_created, date_distributed, type, storing_repo, keep ";
    /**
     * The bound is compared directly with date_distributed, so it must be in that column's units
     * (the examples use epoch milliseconds), not a number of days.
     */
    protected static final String SELECT_OLDER_THAN_DAYS = "SELECT " + ALL_RELEVANT_COLUMNS +
            "FROM artifact_bundles " +
            "WHERE type = 'TARGET' " +
            "AND status = 'COMPLETE' " +
            "AND date_distributed < ? ";

    /**
     * Get names of Target Bundles, which number of version is more than the limit specified.
     *
     * @return SELECT query.
     */
    @Override
    @NonNull
    public String selectNamesWithMoreThanVersions(int maxVersions) {
        // maxVersions is written into the text, and the comparison is strict: 5 returns names with
        // 6 or more complete versions. No keep or pattern filter applies here.
        return "SELECT name, count(*) as NUM " +
                "FROM artifact_bundles " +
                "WHERE status = 'COMPLETE' " +
                "AND type = 'TARGET' " +
                "GROUP BY name " +
                "HAVING COUNT(*) > " + maxVersions;
    }

    /**
     * Get the most recently distributed versions of one Target Bundle, which should be kept.
     * Fields: 1 - Name. 2 - Number of versions to keep.
     *
     * @param includeKeep indicates whether bundles with keep flag should be returned
     * @return SELECT query.
     */
    @Override
    @NonNull
    public String selectVersionsToKeepByBundleName(boolean includeKeep) {
        // Binds name, then the number of versions. Newest distribution comes first, so a limit of
        // 3 returns the three most recently distributed versions.
        return "SELECT " + ALL_RELEVANT_COLUMNS + "FROM artifact_bundles " +
                "WHERE status = 'COMPLETE' " +
                "AND name = ? " +
                "AND type = 'TARGET' " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                "ORDER BY date_distributed DESC " +
                "LIMIT ? ";
    }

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
    @Override
    @NonNull
    public String selectTargetBundlesOlderThanDays(
            int limit, int offset, @NonNull String orderBy, @NonNull String direction,
            boolean shouldAddPattern, boolean includeKeep
    ) {
        // Query Example:
        // SELECT id, name, version, date_created, date_distributed, type, storing_repo, keep
        // FROM artifact_bundles
        // WHERE type = 'TARGET'
        // AND status = 'COMPLETE'
        // AND date_distributed < 1602546025000
        // ORDER BY date_distributed DESC OFFSET 1 LIMIT 5
        String query = SELECT_OLDER_THAN_DAYS +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                getNamePatternPartIfSpecified(shouldAddPattern) +
                "ORDER BY " + orderBy + " " + direction;
        // Binds the date bound first, then the two pattern values when shouldAddPattern is set.
        // orderBy and direction are inserted as text, not bound, so they must be a column name and
        // ASC or DESC.
        return getQueryWithOffsetAndLimit(query, limit, offset);
    }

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
    @Override
    @NonNull
    public String selectAllTargetBundlesWithMoreThanVersionsSortedBy(
            @NonNull String orderBy, @NonNull String direction, boolean shouldAddPattern, boolean includeKeep
    ) {
        // Query Example:
        // SELECT id, name, version, date_created, date_distributed, type, storing_repo, keep FROM artifact_bundles
        // WHERE type = 'TARGET'
        // AND status = 'COMPLETE'
        // AND name IN (SELECT name FROM artifact_bundles
        //              WHERE type = 'TARGET'
        //              AND status = 'COMPLETE'
        //              GROUP BY name
        //              HAVING COUNT(*) > 5)
        // ORDER BY date_distributed ASC
        return "SELECT " + ALL_RELEVANT_COLUMNS +
                "FROM artifact_bundles " +
                "WHERE type = 'TARGET' " +
                "AND status = 'COMPLETE' " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                "AND name IN (SELECT name FROM artifact_bundles " +
                "WHERE type = 'TARGET' " +
                "AND status = 'COMPLETE' " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                "GROUP BY name " +
                "HAVING COUNT(*) > ?) " +
                getNamePatternPartIfSpecified(shouldAddPattern) +
                "ORDER BY " + orderBy + " " + direction;
    }

    /**
     * Get all relevant fields of one Target Bundle.
     * Fields: 1 - Name. 2 - Version.
     *
     * @return SELECT query.
     */
    @Override
    @NonNull
    public String selectTargetBundleForDeletion() {
        // Binds name, then version. Only complete target bundles match; other types or statuses
        // yield no row.
        return "SELECT " + ALL_RELEVANT_COLUMNS + "FROM artifact_bundles " +
                "WHERE name = ? " +
                "AND version = ? " +
                "AND type = 'TARGET' " +
                "AND status = 'COMPLETE' ";
    }

    /**
     * Get count of all matched Target Bundles in names, where number of versions are more than the limit specified.
     * Fields: 1 - Number of versions.
     *
     * @param shouldAddPattern Whether to add name/version pattern filtering
     * @param includeKeep      indicates whether bundles with keep flag should be returned
     * @return SELECT query.
     */
    @Override
    @NonNull
    public String countAllTargetBundlesWithMoreThanVersions(boolean shouldAddPattern, boolean includeKeep) {
        // Query Example:
        // SELECT COUNT(*) FROM artifact_bundles
        // WHERE type = 'TARGET'
        // AND status = 'COMPLETE'
        // AND name IN (SELECT name FROM artifact_bundles
        //              WHERE type = 'TARGET'
        //              AND status = 'COMPLETE'
        //              GROUP BY name
        //              HAVING COUNT(*) > 5)
        return "SELECT COUNT (*) " +
                "FROM artifact_bundles " +
                "WHERE type = 'TARGET' " +
                "AND status = 'COMPLETE' " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                getNamePatternPartIfSpecified(shouldAddPattern) +
                "AND name IN (SELECT name FROM artifact_bundles " +
                "WHERE type = 'TARGET' " +
                "AND status = 'COMPLETE' " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                "GROUP BY name " +
                "HAVING COUNT(*) > ?) ";
    }

    /**
     * Get count of all Target Bundles older than #days specified.
     * Fields: 1 - Age in Days.
     *
     * @param shouldAddPattern Whether to add name/version pattern filtering
     * @param includeKeep      indicates whether bundles with keep flag should be returned
     * @return SELECT query with filtering by date_distributed date)
     */
    @Override
    @NonNull
    public String countTargetBundlesOlderThanDays(boolean shouldAddPattern, boolean includeKeep) {
        // Query Example:
        // SELECT COUNT(*) FROM artifact_bundles
        // WHERE type = 'TARGET'
        // AND status = 'COMPLETE'
        // AND date_distributed < 1602546025000
        return "SELECT COUNT (*) " +
                "FROM artifact_bundles " +
                "WHERE type = 'TARGET' " +
                "AND status = 'COMPLETE' " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                getNamePatternPartIfSpecified(shouldAddPattern) +
                "AND date_distributed < ? ";
    }

    /**
     * Get amount of Target Bundles in names, that have more versions than the limit specified.
     *
     * @param shouldAddPattern Whether to add name/version pattern filtering
     * @param includeKeep      indicates whether bundles with keep flag should be returned
     * @return SELECT query.
     */
    @Override
    @NonNull
    public String countNamesWithMoreThanVersions(boolean shouldAddPattern, boolean includeKeep) {
        // Binds the two pattern values first when shouldAddPattern is set, then the version
        // threshold. The inner query yields one row per qualifying name and the outer COUNT counts
        // those rows. The derived table carries an alias because several databases reject an
        // unnamed subquery in FROM.
        return "SELECT COUNT(*) from (" +
                "SELECT COUNT(*) " +
                "FROM artifact_bundles " +
                "WHERE status = 'COMPLETE' " +
                "AND type = 'TARGET' " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                getNamePatternPartIfSpecified(shouldAddPattern) +
                "GROUP BY name " +
                "HAVING COUNT(*) > ?) as num";
    }


    @Override
    @NonNull
    public String insertIntoRetentionAudit() {
        // Binds bundle name, bundle version, operation, created and created_by, in that order.
        return "INSERT INTO tb_retention_audit(bundle_name, bundle_version, operation, created, created_by)" +
                " VALUES (?, ?, ?, ?, ?)";
    }

    @Override
    @NonNull
    public String getFromRetentionAudit(int offset, int limit, @NonNull String orderBy, @NonNull String direction) {
        // Query Example:
        // SELECT * FROM tb_retention_audit ORDER BY created ASC OFFSET 1 LIMIT 5
        String query = "SELECT * FROM tb_retention_audit ORDER BY " + orderBy + " " + direction;
        // This query has no placeholders; offset, limit, orderBy and direction are all written
        // into the text.
        return getQueryWithOffsetAndLimit(query, limit, offset);
    }

    @Override
    @NonNull
    public String countTargetBundleWithNameAndVersion() {
        // Binds name, then version. A count above zero means a complete target bundle with that
        // name and version exists.
        return "SELECT COUNT(*)" +
                " FROM artifact_bundles " +
                "WHERE name = ? " +
                "AND version = ? " +
                "AND type = 'TARGET' " +
                "AND status = 'COMPLETE'";
    }

    @NonNull
    protected String getNamePatternPartIfSpecified(boolean shouldAddPattern) {
        // Adds two placeholders, so the same text can be bound twice to match either name or
        // version. LOWER on both sides makes the match case-insensitive.
        return shouldAddPattern ? " AND ( LOWER(name) LIKE LOWER(?) OR LOWER(version) LIKE LOWER(?) ) " : "";
    }

    @NonNull
    protected String getKeepParameterFilteringSQLIfNeeded(boolean includeKeep) {
        // A NULL keep counts as not kept; with includeKeep false, only rows with keep 0 or NULL
        // pass.
        return includeKeep ? "" : " AND (keep = 0 OR keep IS NULL) ";
    }

    /**
     * Add offset and limit to the query. Requires that base query is in a format of "SELECT ... ORDER BY ..." and
     * does not include limit and offset already.
     */
    @NonNull
    private String getQueryWithOffsetAndLimit(@NonNull String query, int limit, int offset) {
        // OFFSET is appended before LIMIT, giving "... ORDER BY x OFFSET 1 LIMIT 5" as in the
        // examples.
        query = getQueryWithOffset(query, offset);
        query = getQueryWithLimit(query, limit);
        return query;
    }

    /**
     * Append offset value to the query. Requires that base query is in a format of "SELECT ... ORDER BY ..."
     * and does not include offset already.
     */
    @NonNull
    private String getQueryWithOffset(@NonNull String query, int offset) {
        // Zero, negative or Integer.MAX_VALUE adds no clause, so results start from the first row.
        if (offset > 0 && offset < Integer.MAX_VALUE) {
            query += " OFFSET " + offset;
        }
        return query;
    }

    /**
     * Append limit value to the query. Requires that base query is in a format of "SELECT ..." and does not include
     * limit already.
     */
    @NonNull
    private String getQueryWithLimit(@NonNull String query, int limit) {
        // Zero, negative or Integer.MAX_VALUE adds no clause, so all matching rows are returned.
        if (limit > 0 && limit < Integer.MAX_VALUE) {
            query += " LIMIT " + limit;
        }
        return query;
    }
}
