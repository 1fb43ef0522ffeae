package com.jalrenor.retention.acl.model;

/**
 * The host's own version and server id, as the database conversion records them.
 */
public record ArtifactoryDetails(String version, String serverId) {}
