/*
 * Stand-in for the host's database converter library, which no registry serves: conditions read from
 * the JDBC metadata of the live database, in whatever case it keeps names.
 */
package org.jfrog.converter.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jfrog.converter.DbDetails;

public final class PreDefinedConditions {

    @FunctionalInterface
    public interface Condition {
        boolean holds(DbDetails dbDetails) throws SQLException;
    }

    @FunctionalInterface
    private interface MetaDataQuery {
        ResultSet run(DatabaseMetaData metaData, String table) throws SQLException;
    }

    private PreDefinedConditions() {
    }

    public static Condition tableNotExists(String table) {
        return dbDetails -> readColumn(dbDetails, table, "TABLE_NAME",
                (metaData, name) -> metaData.getTables(null, null, name, new String[]{"TABLE"}), null).isEmpty();
    }

    public static Condition primaryKeyNotExists(String table, String primaryKey) {
        return dbDetails -> readColumn(dbDetails, table, "PK_NAME",
                (metaData, name) -> metaData.getPrimaryKeys(null, null, name), null).stream()
                .noneMatch(primaryKey::equalsIgnoreCase);
    }

    public static Condition indexExists(String table, String index, List<String> columns) {
        return dbDetails -> readColumn(dbDetails, table, "COLUMN_NAME",
                (metaData, name) -> metaData.getIndexInfo(null, null, name, false, false), index).stream()
                .map(column -> column.toLowerCase(Locale.ROOT)).toList().equals(columns);
    }

    /**
     * One column of a metadata query on the table; with an index name, only that index's rows.
     */
    private static List<String> readColumn(DbDetails dbDetails, String table, String column, MetaDataQuery query,
                                           String index) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Connection connection = dbDetails.jdbcHelper().getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String name = metaData.storesUpperCaseIdentifiers() ? table.toUpperCase(Locale.ROOT)
                    : metaData.storesLowerCaseIdentifiers() ? table.toLowerCase(Locale.ROOT) : table;
            try (ResultSet resultSet = query.run(metaData, name)) {
                while (resultSet.next()) {
                    if (index == null || index.equalsIgnoreCase(resultSet.getString("INDEX_NAME"))) {
                        values.add(resultSet.getString(column));
                    }
                }
            }
        }
        return values;
    }
}
