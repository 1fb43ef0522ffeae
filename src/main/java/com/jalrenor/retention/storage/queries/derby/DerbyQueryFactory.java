/*
 * Builds Derby SQL strings for selecting completed target bundles and retention audit rows,
 * reusing the keep and name-pattern filter pieces from BaseQueryFactory. Paging is added as an
 * OFFSET clause followed by a FETCH NEXT clause, the order Derby expects, and each clause is added
 * only for values strictly between zero and Integer.MAX_VALUE.
 */
package com.jalrenor.retention.storage.queries.derby;

import com.jalrenor.retention.storage.queries.BaseQueryFactory;

import lombok.NonNull;

public class DerbyQueryFactory extends BaseQueryFactory {

    @NonNull
    @Override
    public String selectVersionsToKeepByBundleName(boolean includeKeep) {
        // Placeholders bind in text order: the bundle name first and the row count last, with
        // anything the keep piece adds in between.
        return "SELECT id, name, version, date_created, date_distributed, type, storing_repo, keep " +
                "FROM artifact_bundles " +
                "WHERE status = 'COMPLETE' " +
                "AND name = ? " +
                "AND type = 'TARGET' " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                "ORDER BY date_distributed DESC " +
                "FETCH NEXT ? ROWS ONLY";
    }

    @NonNull
    @Override
    public String selectTargetBundlesOlderThanDays(
            int limit, int offset, @NonNull String orderBy, @NonNull String direction, boolean shouldAddPattern, boolean includeKeep) {
        // orderBy and direction are joined into the SQL text rather than bound, so they must
        // already be a column name and a sort keyword.
        String query = "SELECT  id, name, version, date_created, date_distributed, type, storing_repo, keep " +
                "FROM artifact_bundles " +
                "WHERE type = 'TARGET' " +
                "AND status = 'COMPLETE' " +
                "AND date_distributed < ? " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                getNamePatternPartIfSpecified(shouldAddPattern) +
                "ORDER BY " + orderBy + " " + direction;

        return getQueryWithOffsetAndLimitDerby(query, limit, offset);
    }

    @NonNull
    @Override
    public String getFromRetentionAudit(int offset, int limit, @NonNull String orderBy, @NonNull String direction) {
        String query = "SELECT * FROM tb_retention_audit ORDER BY " + orderBy + " " + direction;
        return getQueryWithOffsetAndLimitDerby(query, limit, offset);
    }

    @NonNull
    private String getQueryWithOffsetAndLimitDerby(@NonNull String query, int limit, int offset) {
        query = getQueryWithOffsetDerby(query, offset);
        return getQueryWithLimitDerby(query, limit);
    }

    @NonNull
    private String getQueryWithOffsetDerby(@NonNull String query, int offset) {
        // Example: offset 0 adds nothing, offset 20 adds " OFFSET 20 ROWS ", and Integer.MAX_VALUE
        // is treated as no offset.
        if (offset > 0 && offset < Integer.MAX_VALUE)
            query += " OFFSET " + offset + " ROWS ";

        return query;
    }

    @NonNull
    private String getQueryWithLimitDerby(@NonNull String query, int limit) {
        // Example: limit 50 adds " FETCH NEXT 50 ROWS ONLY ", while 0 or a negative value leaves
        // the query unbounded.
        if (limit > 0 && limit < Integer.MAX_VALUE)
            query += " FETCH NEXT " + limit + " ROWS ONLY ";

        return query;
    }
}
