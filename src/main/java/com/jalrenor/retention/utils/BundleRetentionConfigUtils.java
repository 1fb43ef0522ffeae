/*
 * Helpers for updating the retention configuration. merge lays a partial new model over the stored
 * one field by field. The validators reject non-positive numbers and malformed Quartz cron
 * patterns by throwing TargetBundleRetentionException. merge returns an empty Optional when no
 * field changed, so callers can skip saving a config that is unchanged.
 */
package com.jalrenor.retention.utils;

import com.jalrenor.retention.acl.exception.TargetBundleRetentionException;
import com.jalrenor.retention.model.BundleRetentionConfigModel;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.quartz.CronExpression;

@UtilityClass
public class BundleRetentionConfigUtils {

    @NonNull
    public Optional<BundleRetentionConfigModel> merge(
            @NonNull BundleRetentionConfigModel oldModel,
            @NonNull BundleRetentionConfigModel newModel) {

        // Gets one change flag per field; containing true means at least one field differs.
        Set<Boolean> changedSet = new HashSet<>();

        Boolean automatic = decideFinalValue(oldModel.getAutomatic(), newModel.getAutomatic(), changedSet::add);
        Integer maxDaysToKeep = decideFinalValue(oldModel.getMaxDaysToKeep(), newModel.getMaxDaysToKeep(), changedSet::add);
        Integer numOfVersionsToKeepPerReleaseBundle = decideFinalValue(oldModel.getNumOfVersionsToKeepPerReleaseBundle(), newModel.getNumOfVersionsToKeepPerReleaseBundle(), changedSet::add);
        String cronPattern = decideFinalValue(oldModel.getCronPattern(), newModel.getCronPattern(), changedSet::add);
        Integer maxDeletionsPerBackgroundRun = decideFinalValue(oldModel.getMaxDeletionsPerBackgroundRun(), newModel.getMaxDeletionsPerBackgroundRun(), changedSet::add);

        // Constructor order is automatic, versions, days, cron, deletions, which differs from the
        // order the values were computed above.
        return changedSet.contains(true) ?
                Optional.of(new BundleRetentionConfigModel(automatic, numOfVersionsToKeepPerReleaseBundle, maxDaysToKeep, cronPattern, maxDeletionsPerBackgroundRun)) :
                Optional.empty();
    }

    @NonNull
    public <T> T decideFinalValue(@NonNull T oldValue, @Nullable T newValue, @NonNull Consumer<Boolean> onChangeStatus) {
        // A null new value keeps the old one, so a partial update changes only the fields it sets.
        // Example: old 30 and new null give 30, unchanged; old 30 and new 45 give 45, changed; old
        // 30 and new 30 give 30, unchanged.
        T result = (newValue != null && !newValue.equals(oldValue)) ? newValue : oldValue;
        // Reference comparison is enough: result is the very oldValue object unless a differing
        // newValue was chosen.
        onChangeStatus.accept(result != oldValue);
        return result;
    }

    public void validatePositiveValue(@NonNull String parameterName, int value) {
        if (value <= 0)
            throw new TargetBundleRetentionException("Invalid configuration for " + parameterName + ": " + value);
    }

    public void validateCronExpression(@NonNull String cronExpression) {
        if (!CronExpression.isValidExpression(cronExpression))
            throw new TargetBundleRetentionException("Invalid configuration for cron_pattern: " + cronExpression);
    }
}
