/*
 * Stand-in for the host's access client, which no registry serves: marks a model that the platform
 * config stores.
 */
package org.jfrog.access.client.platformconfig;

public interface ConfigurationModel {
}
