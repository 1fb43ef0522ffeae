/*
 * Writes and reads rows of the retention audit table through the database access supplied by the
 * bridge. Each call asks the bridge for the current database type, picks a matching QueryFactory
 * and runs its SQL on the bridge's JdbcHelper, so the SQL text follows whichever database is
 * configured. writeAudit inserts one entity. getAudit checks its ordering arguments against fixed
 * sets, builds a paged and ordered select, and maps the rows back to entities. countTotal counts
 * all rows, for use alongside a page. No state is kept between calls apart from the bridge.
 */
package com.jalrenor.retention.storage;

import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToArtifactory;
import com.jalrenor.retention.model.RetentionAuditOperation;
import com.jalrenor.retention.model.internal.BundleRetentionAuditEntity;
import com.jalrenor.retention.storage.queries.QueryFactory;
import com.jalrenor.retention.storage.queries.QueryFactorySelector;
import com.jalrenor.retention.utils.ValidationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RetentionAuditDao {

    private final TargetBundleRetentionBridgeToArtifactory bridgeToArtifactory;

    /**
     * Column names, used both as the allowed sort keys and to read values out of result rows.
     */
    private static final String FIELD_BUNDLE_NAME = "bundle_name";
    private static final String FIELD_BUNDLE_VERSION = "bundle_version";
    private static final String FIELD_OPERATION = "operation";
    private static final String FIELD_CREATED = "created";
    private static final String FIELD_CREATED_BY = "created_by";


    /**
     * getAudit validates orderBy against this set before any query is built.
     */
    private static final Set<String> ALLOWED_ORDER_BY = Set.of(FIELD_BUNDLE_NAME, FIELD_BUNDLE_VERSION,
            FIELD_OPERATION, FIELD_CREATED, FIELD_CREATED_BY);

    /**
     * The set holds only the lowercase forms of the two sort directions.
     */
    private static final Set<String> ALLOWED_DIRECTION = Set.of("asc", "desc");

    @Autowired
    public RetentionAuditDao(@NonNull TargetBundleRetentionBridgeToArtifactory bridgeToArtifactory) {
        this.bridgeToArtifactory = bridgeToArtifactory;
    }

    /**
     * Add audit operation into db
     *
     * @param entity audit entry to write
     * @throws SQLException
     */
    public void writeAudit(@NonNull BundleRetentionAuditEntity entity) throws SQLException {
        DbType dbType = bridgeToArtifactory.getDatabaseType();
        QueryFactory queryFactory = QueryFactorySelector.getQueryFactory(dbType);
        String query = queryFactory.insertIntoRetentionAudit();
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // Arguments must follow the order of the insert query's placeholders. The operation is
        // stored as its enum constant name, so the mapping method can restore it with valueOf.
        jdbcHelper.executeUpdate(query, entity.getBundleName(), entity.getBundleVersion(), entity.getOperation().name(),
                entity.getCreated(), entity.getCreatedBy());
    }

    public @NonNull List<BundleRetentionAuditEntity> getAudit(int offset, int limit,
                                                               @NonNull String orderBy,
                                                               @NonNull String direction
    ) throws SQLException {
        // orderBy and direction reach the query factory as plain strings, so both are validated
        // against the fixed sets before the query is built.
        ValidationUtils.validateArgumentValue("order_by", orderBy, ALLOWED_ORDER_BY);
        ValidationUtils.validateArgumentValue("direction", direction, ALLOWED_DIRECTION);
        DbType dbType = bridgeToArtifactory.getDatabaseType();
        QueryFactory queryFactory = QueryFactorySelector.getQueryFactory(dbType);
        String query = queryFactory.getFromRetentionAudit(offset, limit, orderBy, direction);
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // try-with-resources closes the result set once its rows are copied into a list, so the
        // returned list does not depend on the open cursor.
        try (ResultSet resultSet = jdbcHelper.executeSelect(query)) {
            return mapToBundleRetentionAuditEntity(resultSet);
        }
    }

    public int countTotal() throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        // Counts every row of the table, ignoring offset and limit, to give the total that goes
        // with one page from getAudit.
        String query = "SELECT COUNT(*) FROM " + TargetBundleRetentionDbConstants.RETENTION_AUDIT_TABLE_NAME;
        try (ResultSet resultSet = jdbcHelper.executeSelect(query)) {
            // COUNT(*) yields a single row, so the cursor is moved onto it before column 1 is
            // read.
            resultSet.next();

            return resultSet.getInt(1);
        }
    }

    /**
     * Reads rows in result order into new entities, and an empty result gives an empty list. The
     * operation column must hold a RetentionAuditOperation constant name, such as one written by
     * writeAudit, because valueOf throws for any other text and for null.
     */
    private @NonNull List<BundleRetentionAuditEntity> mapToBundleRetentionAuditEntity(@NonNull ResultSet resultSet) throws SQLException {
        List<BundleRetentionAuditEntity> auditEntities = new ArrayList<>();

        while (resultSet.next()) {
            BundleRetentionAuditEntity audit = BundleRetentionAuditEntity.builder()
                    .bundleName(resultSet.getString(FIELD_BUNDLE_NAME))
                    .bundleVersion(resultSet.getString(FIELD_BUNDLE_VERSION))
                    .operation(RetentionAuditOperation.valueOf(resultSet.getString(FIELD_OPERATION)))
                    .created(resultSet.getLong(FIELD_CREATED))
                    .createdBy(resultSet.getString(FIELD_CREATED_BY))
                    .build();
            auditEntities.add(audit);
        }

        return auditEntities;
    }
}
