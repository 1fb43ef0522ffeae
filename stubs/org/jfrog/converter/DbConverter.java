/*
 * Stand-in for the host's database converter library, which no registry serves: a conversion that
 * runs only when its condition holds on the live database.
 */
package org.jfrog.converter;

import java.sql.SQLException;

public interface DbConverter {
    String description();

    boolean isInterested(DbDetails dbDetails) throws SQLException;

    void convert(DbDetails dbDetails) throws DbConverterExecutionException, SQLException;
}
