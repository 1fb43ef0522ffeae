/*
 * Stand-in for the host's database converter library, which no registry serves: the database that
 * a conversion runs on.
 */
package org.jfrog.converter;

import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

public record DbDetails(DbType dbType, JdbcHelper jdbcHelper) {}
