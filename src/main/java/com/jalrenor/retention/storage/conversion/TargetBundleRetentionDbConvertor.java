/*
 * Runs the retention database conversion. The injected bridge supplies the JDBC helper, the
 * database type and the Artifactory details, and these are handed to
 * DbConverterUtil.calculateAndExecute together with the SEQ_SYNC versions of
 * TargetBundleRetentionDbVersion. A DbConverterExecutionException or SQLException is logged and
 * rethrown as TargetBundleRetentionException, so callers of convert see one exception type for
 * those two failures.
 */
package com.jalrenor.retention.storage.conversion;

import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToArtifactory;
import com.jalrenor.retention.acl.exception.TargetBundleRetentionException;
import com.jalrenor.retention.acl.model.ArtifactoryDetails;

import java.sql.SQLException;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.DbDetails;
import org.jfrog.converter.model.ConverterExecutionType;
import org.jfrog.converter.util.DbConverterUtil;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Responsible to create and manage Target Bundle Retention table.
 */
@Slf4j
@Component
public class TargetBundleRetentionDbConvertor implements DbConvertor {

    private final TargetBundleRetentionBridgeToArtifactory bridgeToArtifactory;

    @Autowired
    public TargetBundleRetentionDbConvertor(@NonNull TargetBundleRetentionBridgeToArtifactory bridgeToArtifactory) {
        this.bridgeToArtifactory = bridgeToArtifactory;
    }

    @Override
    public void convert() {
        try {
            // The inputs are fetched inside the try, so either caught exception raised by these
            // calls or by the conversion is wrapped the same way.
            JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
            DbType databaseType = bridgeToArtifactory.getDatabaseType();
            ArtifactoryDetails artifactoryDetails = bridgeToArtifactory.getArtifactoryDetails();
            String artifactoryVersion = artifactoryDetails.version();
            String serverId = artifactoryDetails.serverId();

            log.info("Starting target bundle retention database conversion...");
            // Only versions of type SEQ_SYNC are passed, in enum declaration order, after an empty
            // version array and followed by the Artifactory version and server id.
            DbConverterUtil.calculateAndExecute(
                    new DbDetails(databaseType, jdbcHelper),
                    new TargetBundleRetentionDbVersion[0],
                    TargetBundleRetentionDbVersion.getByTypes(ConverterExecutionType.SEQ_SYNC),
                    artifactoryVersion,
                    serverId);
            log.info("Completed target bundle retention database conversion.");
        } catch (DbConverterExecutionException | SQLException e) {
            // The original message is appended, and the original exception is kept as the cause of
            // the rethrown one.
            String errorMessage = "Failed target bundle retention database conversion. " + e.getMessage();
            log.error(errorMessage);
            throw new TargetBundleRetentionException(errorMessage, e);
        }
    }
}
