/*
 * Stand-in for the host's access client, which no registry serves: the platform config, kept in
 * memory as the JSON that Jackson writes of each model.
 */
package org.jfrog.access.client.platformconfig;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class GrpcPlatformConfigClient {
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Map<String, String> configs = new ConcurrentHashMap<>();

    public <T extends ConfigurationModel> Optional<T> getConfig(String key, Class<T> type) {
        String json = configs.get(key);
        try {
            return json == null ? Optional.empty() : Optional.of(objectMapper.readValue(json, type));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot read platform config " + key, e);
        }
    }

    /**
     * The flag is taken and not used here.
     */
    public void setConfig(String key, ConfigurationModel model, boolean encrypted) {
        try {
            configs.put(key, objectMapper.writeValueAsString(model));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot write platform config " + key, e);
        }
    }
}
