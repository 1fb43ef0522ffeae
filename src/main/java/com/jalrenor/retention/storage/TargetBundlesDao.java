/*
 * Reads target release bundle rows through the database helper and type supplied by the injected
 * bridge. Each query is built by the QueryFactory chosen for the current database type. The
 * arguments are then bound in the order that query's placeholders expect, and the rows are mapped
 * to TargetBundleModelV1 objects. Two policies are served: bundles distributed more than a given
 * number of days ago, and bundle versions beyond a per-name version cap. The version-cap listing
 * filters, offsets and limits rows in memory, and caches one kept-versions lookup per bundle name.
 */
package com.jalrenor.retention.storage;

import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToArtifactory;
import com.jalrenor.retention.model.internal.TargetBundleModelV1;
import com.jalrenor.retention.storage.queries.QueryFactory;
import com.jalrenor.retention.storage.queries.QueryFactorySelector;
import com.jalrenor.retention.utils.ValidationUtils;
import com.yevdo.jwildcard.JWildcard;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides methods that handle all database access related to target release bundles.
 */
@Slf4j
@Component
public class TargetBundlesDao {

    /**
     * Source of both the database type, which selects the SQL dialect, and the JdbcHelper that
     * runs every query; it is required non-null at construction.
     */
    private final TargetBundleRetentionBridgeToArtifactory bridgeToArtifactory;

    /**
     * Maps the sort keys callers may pass to the column names handed to the query factory. Only
     * the mapped value ever reaches query building, so an unknown key fails validation instead of
     * becoming SQL text.
     */
    private static final Map<String, String> ALLOWED_ORDER_BY = Map.of(
            "bundle_name", "name",
            "bundle_version", "version",
            "distribution_time", "date_distributed",
            "keep", "keep"
    );

    /**
     * Sort directions accepted verbatim; anything else is rejected by validateArgumentValue before
     * a query is built.
     */
    private static final Set<String> ALLOWED_DIRECTION = Set.of("asc", "desc");
    private static final String ORDER_BY = "order_by";
    private static final String DIRECTION = "direction";

    private static final String INVALID_MAX_VERSIONS_ERR_MSG = "max_versions_per_release_bundle must be non-negative";
    private static final String INVALID_MAX_DAYS_ERR_MSG = "max_days must be non-negative";
    private static final String INVALID_LIMIT_ERR_MSG = "limit must be non-negative";
    private static final String INVALID_OFFSET_ERR_MSG = "offset must be non-negative";

    @Autowired
    public TargetBundlesDao(@NonNull TargetBundleRetentionBridgeToArtifactory bridgeToArtifactory) {
        this.bridgeToArtifactory = bridgeToArtifactory;
    }

    /**
     * Returns bundles whose age exceeds maxDaysToKeep, paged in the database by limit and offset.
     * All numeric arguments must be non-negative, and orderBy and direction must come from the
     * allowed sets.
     */
    @NonNull
    public List<TargetBundleModelV1> findTargetBundleOlderThanDays(int maxDaysToKeep, int limit, int offset, @NonNull String orderBy, @NonNull String direction, @NonNull String namePattern, boolean includeKeep)
            throws SQLException {
        ValidationUtils.validateNonNegative(maxDaysToKeep, INVALID_MAX_DAYS_ERR_MSG);
        ValidationUtils.validateNonNegative(limit, INVALID_LIMIT_ERR_MSG);
        ValidationUtils.validateNonNegative(offset, INVALID_OFFSET_ERR_MSG);
        ValidationUtils.validateArgumentValue(ORDER_BY, orderBy, ALLOWED_ORDER_BY.keySet());
        ValidationUtils.validateArgumentValue(DIRECTION, direction, ALLOWED_DIRECTION);

        // A limit of zero can never yield rows, so the database round trip is skipped entirely.
        if (limit == 0) {
            return Collections.emptyList(); // no need to query the db if limit is zero
        }

        // Cutoff in epoch milliseconds; with maxDaysToKeep 30 it is the current instant minus 30
        // days, and it is bound as the first query argument.
        long baseTime = DateTime.now().minusDays(maxDaysToKeep).getMillis();
        DbType dbType = bridgeToArtifactory.getDatabaseType();
        QueryFactory queryFactory = QueryFactorySelector.getQueryFactory(dbType);
        boolean shouldAddPatternToSQL = shouldAddPattern(namePattern);
        String query = queryFactory.selectTargetBundlesOlderThanDays(limit, offset, ALLOWED_ORDER_BY.get(orderBy), direction, shouldAddPatternToSQL, includeKeep);
        return getTargetBundleModelV1s(query, baseTime, namePattern, shouldAddPatternToSQL);
    }

    /**
     * Returns versions beyond the newest maxVersions kept per bundle name. Paging cannot be pushed
     * into SQL, because whether a row counts depends on a separate per-name lookup, so offset and
     * limit are applied here after filtering.
     */
    @NonNull
    public List<TargetBundleModelV1> findTargetBundlesVersionsExceedingMaxVersions(int maxVersions, int limit, int offset, @NonNull String orderBy, @NonNull String direction, @NonNull String namePattern, boolean includeKeep)
            throws SQLException {
        ValidationUtils.validateNonNegative(maxVersions, INVALID_MAX_VERSIONS_ERR_MSG);
        ValidationUtils.validateNonNegative(limit, INVALID_LIMIT_ERR_MSG);
        ValidationUtils.validateNonNegative(offset, INVALID_OFFSET_ERR_MSG);
        ValidationUtils.validateArgumentValue(ORDER_BY, orderBy, ALLOWED_ORDER_BY.keySet());
        ValidationUtils.validateArgumentValue(DIRECTION, direction, ALLOWED_DIRECTION);

        // The names themselves are not used further; the list only decides whether any bundle
        // exceeds the cap at all.
        List<String> names = findBundleNamesWithMoreThanVersion(maxVersions);
        if (names.isEmpty()) {
            return Collections.emptyList(); // no need to keep going if there are no names.
        }

        // Bundle name to its kept versions, so each distinct name is queried at most once during
        // this call.
        Map<String, List<TargetBundleModelV1>> cache = new HashMap<>();
        List<TargetBundleModelV1> allBundleVersions = findAllTargetBundlesWithMoreThanVersionsSortedBy(maxVersions, orderBy, direction, namePattern, includeKeep);
        List<TargetBundleModelV1> relevantBundleVersions = new ArrayList<>();
        for (TargetBundleModelV1 bundleVersion : allBundleVersions) {
            // start by filtering irrelevant bundle versions
            if (!isCandidateForReport(bundleVersion, maxVersions, cache, includeKeep)) {
                continue;
            }

            // then apply offset and limit
            if (offset > 0) {
                offset--;
                continue;
            }

            // With limit 0 the first candidate past the offset ends the loop, so an empty list is
            // returned.
            if (limit <= 0) {
                break;
            }

            // finally, add the bundle version to the list
            relevantBundleVersions.add(bundleVersion);
            limit--;
        }

        return relevantBundleVersions;
    }

    /**
     * Looks up one bundle version by name and version. It yields the first mapped row, or null
     * when the query returns none.
     */
    @Nullable
    public TargetBundleModelV1 findTargetBundleForDeletion(@NonNull String bundleName, @NonNull String bundleVersion)
            throws SQLException {
        DbType dbType = bridgeToArtifactory.getDatabaseType();
        QueryFactory queryFactory = QueryFactorySelector.getQueryFactory(dbType);
        String query = queryFactory.selectTargetBundleForDeletion();
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, bundleName, bundleVersion)) {
            List<TargetBundleModelV1> targetBundleVersions = mapToTargetBundleVersions(resultSet);
            return targetBundleVersions.isEmpty() ? null : targetBundleVersions.get(0);
        }
    }

    /**
     * Derives the excess-version count from two aggregate queries rather than listing rows. For
     * example, a total of 8 versions across 2 names with maxVersions 2 gives 8 - 2*2 = 4.
     */
    public int countTargetBundlesVersionsExceedingMaxVersions(int maxVersions, boolean includeKeep, @NonNull String namePattern)
            throws SQLException {
        ValidationUtils.validateNonNegative(maxVersions, INVALID_MAX_VERSIONS_ERR_MSG);

        int totalCount = countTargetBundlesWithMoreThanVersions(maxVersions, includeKeep, namePattern);
        int countBundleNames = countTargetBundleNamesWithMoreThanVersions(maxVersions, includeKeep, namePattern);
        return totalCount - (countBundleNames * maxVersions);
    }

    public int countTargetBundlesOlderThanDays(int maxDaysToKeep, @NonNull String namePattern, boolean includeKeep)
            throws SQLException {
        ValidationUtils.validateNonNegative(maxDaysToKeep, INVALID_MAX_DAYS_ERR_MSG);

        // Same millisecond cutoff as the listing query, so counts and listings agree for the same
        // maxDaysToKeep.
        long baseTime = DateTime.now().minusDays(maxDaysToKeep).getMillis();

        DbType dbType = bridgeToArtifactory.getDatabaseType();
        QueryFactory queryFactory = QueryFactorySelector.getQueryFactory(dbType);
        boolean shouldAddPatternToSQL = shouldAddPattern(namePattern);
        String query = queryFactory.countTargetBundlesOlderThanDays(shouldAddPatternToSQL, includeKeep);
        // Converted even when unused. When a pattern is applied it is bound twice before the
        // cutoff, matching this count query's placeholder order.
        String pattern = JWildcard.wildcardToSqlPattern(namePattern);
        Object[] sqlArgs = shouldAddPatternToSQL
                ? new Object[]{pattern, pattern, baseTime}
                : new Object[]{baseTime};
        return getCountFromResultSet(query, sqlArgs);
    }

    /**
     * Runs a count for the name and version pair and reports true only when the count is exactly
     * one. Zero rows, a zero count or a count above one all give false.
     */
    public boolean isTargetBundleExist(@NonNull String bundleName, @NonNull String bundleVersion)
            throws SQLException {
        DbType dbType = bridgeToArtifactory.getDatabaseType();
        QueryFactory queryFactory = QueryFactorySelector.getQueryFactory(dbType);
        String query = queryFactory.countTargetBundleWithNameAndVersion();
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, bundleName, bundleVersion)) {
            if (resultSet.next()) {
                return resultSet.getInt(1) == 1;
            }
            return false;
        }
    }

    /**
     * Collects the names the factory's query reports for maxVersions, reading the "name" column of
     * each row.
     */
    @NonNull
    private List<String> findBundleNamesWithMoreThanVersion(int maxVersions) throws SQLException {
        ValidationUtils.validateNonNegative(maxVersions, INVALID_MAX_VERSIONS_ERR_MSG);

        List<String> names = new ArrayList<>();
        DbType dbType = bridgeToArtifactory.getDatabaseType();
        QueryFactory queryFactory = QueryFactorySelector.getQueryFactory(dbType);
        String query = queryFactory.selectNamesWithMoreThanVersions(maxVersions);
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (ResultSet resultSet = jdbcHelper.executeSelect(query)) {
            while (resultSet.next()) {
                names.add(resultSet.getString("name"));
            }
        }

        return names;
    }

    /**
     * Fetches the versions retained for one bundle name, limited by maxVersions, with the keep
     * flag passed through to the query builder.
     */
    @NonNull
    private List<TargetBundleModelV1> findVersionsToKeepByBundleName(@NonNull String bundleName, int maxVersions, boolean includeKeep)
            throws SQLException {
        ValidationUtils.validateNonNegative(maxVersions, INVALID_MAX_VERSIONS_ERR_MSG);
        // Zero kept versions means nothing is retained, so the query is skipped. Every version of
        // the name then becomes a report candidate.
        if (maxVersions == 0) {
            return Collections.emptyList(); // no need to query the db if maxVersions is zero
        }

        DbType dbType = bridgeToArtifactory.getDatabaseType();
        QueryFactory queryFactory = QueryFactorySelector.getQueryFactory(dbType);
        String query = queryFactory.selectVersionsToKeepByBundleName(includeKeep);

        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, bundleName, maxVersions)) {
            return mapToTargetBundleVersions(resultSet);
        }
    }

    /**
     * Produces the unpaged, sorted version list that the in-memory paging loop walks. maxVersions
     * is bound first, followed by the optional pattern.
     */
    @NonNull private List<TargetBundleModelV1> findAllTargetBundlesWithMoreThanVersionsSortedBy(int maxVersions, @NonNull String orderBy, @NonNull String direction, @NonNull String namePattern, boolean includeKeep) throws SQLException {
        ValidationUtils.validateNonNegative(maxVersions, INVALID_MAX_VERSIONS_ERR_MSG);
        ValidationUtils.validateArgumentValue(ORDER_BY, orderBy, ALLOWED_ORDER_BY.keySet());
        ValidationUtils.validateArgumentValue(DIRECTION, direction, ALLOWED_DIRECTION);

        DbType dbType = bridgeToArtifactory.getDatabaseType();
        QueryFactory queryFactory = QueryFactorySelector.getQueryFactory(dbType);
        boolean shouldAddPatternToSQL = shouldAddPattern(namePattern);
        String query = queryFactory.selectAllTargetBundlesWithMoreThanVersionsSortedBy(ALLOWED_ORDER_BY.get(orderBy), direction, shouldAddPatternToSQL, includeKeep);
        return getTargetBundleModelV1s(query, maxVersions, namePattern, shouldAddPatternToSQL);
    }


    /**
     * Builds one model per row. Both timestamp columns are read as epoch milliseconds and wrapped
     * in DateTime, and the column names here must match every select query the factory produces.
     */
    @NonNull
    private List<TargetBundleModelV1> mapToTargetBundleVersions(@NonNull ResultSet resultSet) throws SQLException {
        List<TargetBundleModelV1> bundles = new ArrayList<>();
        while (resultSet.next()) {
            TargetBundleModelV1 bundle = new TargetBundleModelV1(
                    resultSet.getLong("id"),
                    resultSet.getString("name"),
                    resultSet.getString("version"),
                    new DateTime(resultSet.getLong("date_created")),
                    new DateTime(resultSet.getLong("date_distributed")),
                    resultSet.getString("type"),
                    resultSet.getString("storing_repo"),
                    resultSet.getBoolean("keep")
            );
            bundles.add(bundle);
        }
        return bundles;
    }

    /**
     * Total version count behind the subtraction in
     * countTargetBundlesVersionsExceedingMaxVersions.
     */
    private int countTargetBundlesWithMoreThanVersions(int maxVersions, boolean includeKeep, @NonNull String namePattern)
            throws SQLException {
        DbType dbType = bridgeToArtifactory.getDatabaseType();
        QueryFactory queryFactory = QueryFactorySelector.getQueryFactory(dbType);
        return getCountFromResultSet(maxVersions, includeKeep, namePattern, queryFactory::countAllTargetBundlesWithMoreThanVersions);
    }

    /**
     * Number of bundle names that the subtraction multiplies by maxVersions.
     */
    private int countTargetBundleNamesWithMoreThanVersions(int maxVersions, boolean includeKeep, @NonNull String namePattern)
            throws SQLException {
        DbType dbType = bridgeToArtifactory.getDatabaseType();
        QueryFactory queryFactory = QueryFactorySelector.getQueryFactory(dbType);
        return getCountFromResultSet(maxVersions, includeKeep, namePattern, queryFactory::countNamesWithMoreThanVersions);
    }

    /**
     * Runs a single-value count query. An empty result set gives 0 instead of an exception.
     */
    private int getCountFromResultSet(@NonNull String query, Object... params) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, params)) {
            if (!resultSet.next()) {
                return 0;
            }
            return resultSet.getInt(1);
        }
    }

    /**
     * Shared argument binding for the two version-cap counts. The factory method receives the
     * pattern flag and the keep flag, and the pattern is bound twice before maxVersions when a
     * pattern is applied.
     */
    private int getCountFromResultSet(int maxVersions, boolean includeKeep, @NonNull String namePattern, @NonNull BiFunction<Boolean, Boolean, String> countFunction) throws SQLException {
        boolean shouldAddPatternToSQL = shouldAddPattern(namePattern);
        String pattern = JWildcard.wildcardToSqlPattern(namePattern);
        Object[] sqlArgs = shouldAddPatternToSQL
                ? new Object[]{pattern, pattern, maxVersions}
                : new Object[]{maxVersions};
        String query = countFunction.apply(shouldAddPatternToSQL, includeKeep);
        return getCountFromResultSet(query, sqlArgs);
    }

    /**
     * A version is reported unless it appears in its name's kept list. The kept list is filled
     * lazily into the cache, and membership relies on TargetBundleModelV1 equality.
     */
    private boolean isCandidateForReport(@NonNull TargetBundleModelV1 bundleVersion, int maxVersions, @NonNull Map<String, List<TargetBundleModelV1>> cache, boolean includeKeep)
            throws SQLException {
        List<TargetBundleModelV1> bundleVersionsToKeepPerName = cache.get(bundleVersion.name());
        if (bundleVersionsToKeepPerName == null) {
            bundleVersionsToKeepPerName = findVersionsToKeepByBundleName(bundleVersion.name(), maxVersions, includeKeep);
            cache.put(bundleVersion.name(), bundleVersionsToKeepPerName);
        }
        return !bundleVersionsToKeepPerName.contains(bundleVersion);
    }

    /**
     * An empty pattern or a lone "*" matches every name, so no pattern clause or pattern arguments
     * are added.
     */
    private boolean shouldAddPattern(@NonNull String namePattern) {
        return !StringUtils.isEmpty(namePattern) && !namePattern.equals("*");
    }

    /**
     * Binds firstParam (a cutoff time or a version cap, depending on the caller) followed by the
     * converted pattern twice. This order differs from the count methods and must match the
     * listing queries' placeholders.
     */
    @NonNull
    private List<TargetBundleModelV1> getTargetBundleModelV1s(@NonNull String query, long firstParam, @NonNull String namePattern, boolean shouldAddPatternToSQL)
            throws SQLException {
        List<Object> sqlArgs = new ArrayList<>();
        sqlArgs.add(firstParam);
        if (shouldAddPatternToSQL) {
            String pattern = JWildcard.wildcardToSqlPattern(namePattern);
            sqlArgs.add(pattern);
            sqlArgs.add(pattern);
        }
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, sqlArgs.toArray())) {
            return mapToTargetBundleVersions(resultSet);
        }
    }
}
