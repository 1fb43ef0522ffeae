package com.jalrenor.retention.acl.bridge;

import com.jalrenor.retention.acl.model.ArtifactoryDetails;

import java.util.Map;

import lombok.NonNull;

import org.apache.commons.configuration2.ImmutableConfiguration;
import org.jfrog.access.client.AccessClient;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

/**
 * What the module calls on its host. The host implements it and puts it into the module's context.
 */
public interface TargetBundleRetentionBridgeToArtifactory {

    @NonNull
    AccessClient getAccessClient();

    @NonNull
    ImmutableConfiguration getSysConfig();

    @NonNull
    JdbcHelper getJdbcHelper();

    @NonNull
    DbType getDatabaseType();

    @NonNull
    ArtifactoryDetails getArtifactoryDetails();

    /**
     * Schedules runCleanup of the module on the cron and returns the job's token; throws
     * TargetBundleRetentionException when it cannot.
     */
    @NonNull
    String scheduleRetentionCleanup(@NonNull String cronPattern);

    /**
     * Throws TargetBundleRetentionException when the job cannot be cancelled.
     */
    void cancelScheduledRetentionCleanup(@NonNull String jobToken);

    void deleteTargetBundle(@NonNull String bundleName, @NonNull String bundleVersion);

    void markTargetBundleKeep(@NonNull String bundleName, @NonNull String bundleVersion, boolean keep);

    /**
     * Hands the operation to every other node and returns each node's result JSON, keyed by node.
     */
    @NonNull
    Map<String, String> propagateToNeighbours(@NonNull String operationJson);
}
