/*
 * Stand-in for the host's database converter library, which no registry serves: one schema version
 * and the converter that brings the database to it.
 */
package org.jfrog.converter;

public interface DbVersion {
    String version();

    String description();

    String systemVersion();

    DbConverter converter();
}
