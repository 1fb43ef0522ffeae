/*
 * Holds release-bundle retention settings and checks them when asked. Each field is a nullable
 * wrapper, so a configuration may leave some values unset. validateConfiguration skips null fields
 * and passes each set field to BundleRetentionConfigUtils. The three counts go to
 * validatePositiveValue, each under a snake_case name, and the cron string goes to
 * validateCronExpression. DEFAULT supplies a complete set of values.
 */
package com.jalrenor.retention.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.jalrenor.retention.utils.BundleRetentionConfigUtils;

import java.beans.ConstructorProperties;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jfrog.access.client.platformconfig.ConfigurationModel;

@Getter
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"automatic", "numOfVersionsToKeepPerReleaseBundle", "maxDaysToKeep", "cronPattern", "maxDeletionsPerBackgroundRun"})}))
@EqualsAndHashCode(callSuper = false)
@ToString
public class BundleRetentionConfigModel extends BaseModel implements ConfigurationModel {
    @JsonFormat(shape = JsonFormat.Shape.BOOLEAN)
    private Boolean automatic;
    private Integer numOfVersionsToKeepPerReleaseBundle;
    private Integer maxDaysToKeep;
    private String cronPattern;
    private Integer maxDeletionsPerBackgroundRun;

    // The defaults are automatic cleanup off, 10 versions kept per release bundle, 365 days, and
    // 100 deletions per background run.
    public static final BundleRetentionConfigModel DEFAULT = new BundleRetentionConfigModel(
            false,
            10,
            365,
            "0 0 0 1 1 ? 2099",
            100
    );

    // automatic is never checked here, so any Boolean value passes, including null.
    public void validateConfiguration() {
        /* using Optional.ofNullable(value).ifPresent(...)
           in order to support 'null' values and avoid NPEs
        */
        Optional.ofNullable(numOfVersionsToKeepPerReleaseBundle)
                .ifPresent(value -> BundleRetentionConfigUtils.validatePositiveValue(
                        "num_of_versions_to_keep_per_release_bundle",
                        value)
                );
        Optional.ofNullable(maxDaysToKeep)
                .ifPresent(value -> BundleRetentionConfigUtils.validatePositiveValue(
                        "max_days_to_keep",
                        value)
                );
        Optional.ofNullable(cronPattern)
                .ifPresent(BundleRetentionConfigUtils::validateCronExpression);
        Optional.ofNullable(maxDeletionsPerBackgroundRun)
                .ifPresent(value -> BundleRetentionConfigUtils.validatePositiveValue(
                        "max_deletions_per_background_run",
                        value)
                );

    }
}
