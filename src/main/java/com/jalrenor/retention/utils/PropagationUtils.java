/*
 * Serializes retention propagation messages to JSON and reads them back. Reading parses the base
 * model first to learn the operation, then reads the same text again as that operation's model
 * class. Read failures are logged and become null, while write failures throw
 * TargetBundleRetentionException. It also decides whether a config or toggling change alters the
 * effective schedule, treating disabled or non-automatic retention as having no cron pattern.
 */
package com.jalrenor.retention.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.retention.acl.exception.TargetBundleRetentionException;
import com.jalrenor.retention.model.BaseRetentionPropagationOperationModel;
import com.jalrenor.retention.model.BundleRetentionConfigModel;
import com.jalrenor.retention.model.BundleRetentionTogglingModel;
import com.jalrenor.retention.model.RetentionPropagationOperation;

import java.util.Objects;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public class PropagationUtils {
    /**
     * One shared mapper, never reconfigured after construction, used by every method here.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Nullable
    public <T extends BaseRetentionPropagationOperationModel> T fromJson(@NonNull String json) {
        try {
            // A null operation, including one from a failed parse, makes the whole result null.
            RetentionPropagationOperation operation = extractOperation(json);
            // Unchecked cast: T is inferred at the call site and is never checked against
            // operation.modelClass.
            return operation == null ? null : (T) objectMapper.readValue(json, operation.modelClass);
        } catch (Exception e) {
            log.error("Cannot deserialize target bundle retention propagation model. json=[%s]".formatted(json));
            return null;
        }
    }

    @NonNull
    public <T extends BaseRetentionPropagationOperationModel> String toJson(@NonNull T model) {
        try {
            return objectMapper.writeValueAsString(model);
        } catch (JsonProcessingException e) {
            throw new TargetBundleRetentionException("Cannot serialize model of type %s".formatted(model.getClass().getCanonicalName()), e);
        }
    }

    @Nullable
    public RetentionPropagationOperation extractOperation(@NonNull String json) {
        try {
            var baseRetentionPropagationOperationModel = objectMapper.readValue(json, BaseRetentionPropagationOperationModel.class);
            return baseRetentionPropagationOperationModel.getOperation();
        } catch (Exception e) {
            log.error("Unknown target bundle retention propagation operation. json=[%s]".formatted(json));
            return null;
        }
    }

    public boolean isSchedulingPropagationRequired(
            @NonNull BundleRetentionConfigModel previousConfig,
            @NonNull BundleRetentionConfigModel currentConfig,
            @NonNull BundleRetentionTogglingModel previousToggling,
            @NonNull BundleRetentionTogglingModel currentToggling) {

        // Calculate cron pattern after enable/automatic are applied
        String previousRunningPattern = previousToggling.isEnable() && Boolean.TRUE.equals(previousConfig.getAutomatic()) ? previousConfig.getCronPattern() : null;
        // Boolean.TRUE.equals treats a null automatic as off, giving a null running pattern.
        String currentRunningPattern = currentToggling.isEnable() && Boolean.TRUE.equals(currentConfig.getAutomatic()) ? currentConfig.getCronPattern() : null;

        // Example: enabled, automatic, cron A before, then disabled after gives A versus null, so
        // propagation is required. Changing only maxDaysToKeep leaves both patterns equal and
        // returns false.
        return !Objects.equals(previousRunningPattern, currentRunningPattern);
    }
}
