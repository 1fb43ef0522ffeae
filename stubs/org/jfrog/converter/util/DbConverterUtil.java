/*
 * Stand-in for the host's database converter library, which no registry serves: runs, in the order
 * given, every version whose converter's condition holds.
 */
package org.jfrog.converter.util;

import java.sql.SQLException;
import java.util.stream.Stream;

import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.DbDetails;
import org.jfrog.converter.DbVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DbConverterUtil {
    private static final Logger log = LoggerFactory.getLogger(DbConverterUtil.class);

    private DbConverterUtil() {
    }

    public static void calculateAndExecute(DbDetails dbDetails, DbVersion[] earlierVersions, DbVersion[] versions,
                                           String hostVersion, String serverId)
            throws DbConverterExecutionException, SQLException {
        for (DbVersion version : Stream.concat(Stream.of(earlierVersions), Stream.of(versions)).toList()) {
            if (version.converter().isInterested(dbDetails)) {
                log.info("Server {} (version {}) converting database to {}: {}", serverId, hostVersion,
                        version.version(), version.description());
                version.converter().convert(dbDetails);
            }
        }
    }
}
