/*
 * Stand-in for the host's storage library, which no registry serves: the database types that the
 * host stand-in tells apart by JDBC URL.
 */
package org.jfrog.storage;

public enum DbType {
    DERBY,
    POSTGRESQL
}
