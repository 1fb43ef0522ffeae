/*
 * Stand-in for the host's access client, which no registry serves: hands out its platform config
 * client.
 */
package org.jfrog.access.client;

import org.jfrog.access.client.platformconfig.GrpcPlatformConfigClient;

public class AccessClient {
    private final GrpcPlatformConfigClient platformConfigClient = new GrpcPlatformConfigClient();

    public GrpcPlatformConfigClient cachedGrpcPlatformConfigs() {
        return platformConfigClient;
    }
}
