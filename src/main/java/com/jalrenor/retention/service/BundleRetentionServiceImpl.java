/*
 * Serves retention for target bundles: it builds paged retention reports from the DAO by the
 * configured age or version-count rule, sets and clears keep forever through the bridge with an
 * audit entry, validates and deletes bundle versions, and runs a background cleanup. The
 * background path goes from runBackgroundRetention to internalBackgroundCleanup, then to
 * getBundlesForDeletionByBackgroundCleanupJob, which calls getRetentionReport once per rule and
 * keeps only bundles found by every rule, then to deleteVersions. Keep changes check that every
 * listed bundle exists before any is modified. Configuration and the last run time are fetched
 * from the config service on each call rather than held in fields.
 */
package com.jalrenor.retention.service;

import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToArtifactory;
import com.jalrenor.retention.acl.exception.TargetBundleRetentionException;
import com.jalrenor.retention.model.BaseRetentionPropagationOperationModel;
import com.jalrenor.retention.model.BundleRetentionConfigModel;
import com.jalrenor.retention.model.BundleRetentionTogglingModel;
import com.jalrenor.retention.model.RetentionAuditOperation;
import com.jalrenor.retention.model.RetentionBundleDeleteValidationModel;
import com.jalrenor.retention.model.RetentionBundleKeepModel;
import com.jalrenor.retention.model.RetentionBundleModel;
import com.jalrenor.retention.model.RetentionBundleModifyKeepResultModel;
import com.jalrenor.retention.model.RetentionBundlePageRequestModel;
import com.jalrenor.retention.model.RetentionBundlePageResponseModel;
import com.jalrenor.retention.model.RetentionBundleV1IdentifierModel;
import com.jalrenor.retention.model.RetentionPropagationOperation;
import com.jalrenor.retention.model.RetentionPropagationResultModel;
import com.jalrenor.retention.model.RetentionReportType;
import com.jalrenor.retention.model.internal.TargetBundleModelV1;
import com.jalrenor.retention.storage.TargetBundlesDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class BundleRetentionServiceImpl implements BundleRetentionService {
    /**
     * Minimum gap in milliseconds (one minute) between background cleanups; a trigger that arrives
     * within this window after the last recorded run does nothing.
     */
    public static final long CLEANUP_RUN_TIME_DELTA = 60_000L;
    @NonNull
    private final BundleRetentionConfigService bundleRetentionConfigService;
    @NonNull
    private final TargetBundlesDao targetBundlesDao;
    @NonNull
    private final TargetBundleRetentionBridgeToArtifactory bridgeToArtifactory;
    @NonNull
    private final DeleteTargetBundlesService deleteTargetBundlesService;
    @NonNull
    private final BundleRetentionAuditService auditService;
    private final CleanupSchedulerService cleanupSchedulerService;

    @Autowired
    public BundleRetentionServiceImpl(@NonNull TargetBundleRetentionBridgeToArtifactory bridgeToArtifactory,
                                      @NonNull BundleRetentionConfigService bundleRetentionConfigService,
                                      @NonNull TargetBundlesDao targetBundlesDao,
                                      @NonNull DeleteTargetBundlesService deleteTargetBundlesService,
                                      @NonNull BundleRetentionAuditService auditService,
                                      @NonNull CleanupSchedulerService cleanupSchedulerService) {
        this.bundleRetentionConfigService = bundleRetentionConfigService;
        this.targetBundlesDao = targetBundlesDao;
        this.bridgeToArtifactory = bridgeToArtifactory;
        this.deleteTargetBundlesService = deleteTargetBundlesService;
        this.auditService = auditService;
        this.cleanupSchedulerService = cleanupSchedulerService;
    }

    /**
     * Cleans up only when the feature is enabled, automatic runs are on and the last recorded run
     * is older than CLEANUP_RUN_TIME_DELTA. The two config checks sit outside the try, so their
     * exceptions reach the caller unwrapped.
     */
    @Override
    public void runBackgroundRetention() {
        log.info("Target bundle retention background cleanup job is starting.");

        if (!bundleRetentionConfigService.getBundleRetentionEnable().isEnable()) {
            log.info("Target bundle retention background cleanup job has skipped due to the feature is not enabled.");
            return;
        }

        if (!bundleRetentionConfigService.getConfig().getAutomatic()) {
            log.info("Target bundle retention background cleanup job has skipped due to automatic background run is off.");
            return;
        }

        try {
            long lastCleanupRunTime = bundleRetentionConfigService.getLastCleanupRunTime();
            var now = System.currentTimeMillis();
            // Example: last run 1,000,000 and now 1,050,000 gives a threshold of 990,000, and
            // 1,000,000 < 990,000 is false, so the run is skipped; at now 1,070,000 the threshold
            // is 1,010,000 and cleanup starts.
            if (lastCleanupRunTime < now - CLEANUP_RUN_TIME_DELTA) {
                log.info("Target bundle retention background cleanup job has run %d ms ago. Cleanup is starting.".formatted(now - lastCleanupRunTime));
                internalBackgroundCleanup();
                // The run time is stored only after cleanup returns without throwing, and uses a
                // fresh clock reading so the window counts from the end of this run; if cleanup
                // throws, the old time stays and the next trigger tries again.
                bundleRetentionConfigService.updateLastCleanupRunTime(System.currentTimeMillis());
            } else {
                log.info("Target bundle retention background cleanup job has skipped due to the job has run %d ms ago.".formatted(now - lastCleanupRunTime));
            }
        } catch (Exception e) {
            // Wraps any failure inside the try, including the run time update, in one exception
            // type; the finished message is then not logged.
            throw new TargetBundleRetentionException("Background retention cleanup has failed.", e);
        }

        log.info("Target bundle retention background cleanup job has finished.");
    }

    /**
     * Report rules used by background cleanup, both with includeKeep false so kept bundles are
     * never candidates. The first entry seeds the candidate set and each later entry narrows it.
     */
    static final RetentionBundlePageRequestModel[] pageRequestModels = new RetentionBundlePageRequestModel[]{
            new RetentionBundlePageRequestModel(false,
                    RetentionReportType.MAX_VERSIONS_PER_RELEASE_BUNDLE),
            new RetentionBundlePageRequestModel(false,
                    RetentionReportType.MAX_DAYS_TO_KEEP)
    };

    /**
     * Reads the current config and picks the DAO query by report type, passing pattern, paging and
     * ordering through unchanged. A SQLException is logged and rethrown as
     * TargetBundleRetentionException. The switch expression must cover every RetentionReportType
     * constant or it will not compile.
     */
    @Override
    @NonNull
    public RetentionBundlePageResponseModel getRetentionReport(@NonNull RetentionBundlePageRequestModel requestModel,
                                                               @NonNull String pattern,
                                                               int offset,
                                                               int limit,
                                                               @NonNull String orderBy,
                                                               @NonNull String direction) {

        try {
            var config = bundleRetentionConfigService.getConfig();

            // Both limits are read on every call even though each branch uses only one of them.
            var maxDaysToKeep = config.getMaxDaysToKeep();
            var maxVersions = config.getNumOfVersionsToKeepPerReleaseBundle();

            return switch (requestModel.getType()) {
                case MAX_DAYS_TO_KEEP -> getFittingBundlesByMaxDaysToKeep(maxDaysToKeep,
                        offset, limit, orderBy, direction, pattern, requestModel.getIncludeKeep());
                case MAX_VERSIONS_PER_RELEASE_BUNDLE ->
                        getFittingBundlesByMaxVersionsPerReleaseBundle(
                                maxVersions, offset, limit, orderBy, direction, pattern, requestModel.getIncludeKeep()
                        );
            };
        } catch (SQLException e) {
            log.error("Error while trying to get retention report.", e);
            throw new TargetBundleRetentionException(e.getMessage(), e);
        }
    }

    /**
     * If any listed bundle is missing or its existence check fails, nothing is modified and the
     * validation result is returned. Otherwise the keep list is processed before the unkeep list,
     * each bundle on its own, so one failure does not stop the rest. Both lists must be non-null
     * here, since validation streams them and the all-failed check adds their sizes.
     */
    @Override
    @NonNull
    public RetentionBundleModifyKeepResultModel modifyKeep(@NonNull final RetentionBundleKeepModel model) {
        RetentionBundleModifyKeepResultModel validationResult = validateKeepModificationModel(model);
        if (!validationResult.validationSucceeded()) {
            return validationResult;
        }
        // Holds distinct exception classes only; their count picks the wording of the failure
        // reason.
        Set<Class<? extends Exception>> exceptions = new HashSet<>();
        List<RetentionBundleV1IdentifierModel> failedBundles = new ArrayList<>(0);

        processList(model.getKeep(), exceptions, failedBundles, true);

        processList(model.getUnkeep(), exceptions, failedBundles, false);

        RetentionBundleModifyKeepResultModel result = RetentionBundleModifyKeepResultModel.createSuccessful();

        if (!failedBundles.isEmpty()) {

            var failureReason = extractErrorMessage(exceptions);

            // Example: 2 keep and 1 unkeep entries with 3 failures give a failed result, while 1
            // failure gives a partially successful one. A bundle listed twice is attempted twice
            // and counted twice on both sides.
            if (failedBundles.size() == model.getKeep().size() + model.getUnkeep().size()) {
                result = RetentionBundleModifyKeepResultModel.createFailed(Collections.emptyList(),
                        failedBundles,
                        "All keep forever operations were failed because of " + failureReason);
            } else {
                result = RetentionBundleModifyKeepResultModel.createPartiallySuccessful(Collections.emptyList(),
                        failedBundles,
                        "Some of keep forever operations were failed due to " + failureReason);
            }
        }

        return result;
    }

    /**
     * Sorts bundles into those the DAO reports absent and those whose lookup threw, and builds one
     * message covering both groups.
     */
    @NonNull
    private RetentionBundleModifyKeepResultModel validateKeepModificationModel(@NonNull final RetentionBundleKeepModel model) {
        // Each non-empty group appends its header and a name/version line per bundle; one missing
        // bundle a with version 1 yields the missing header followed by "a/1" and a newline.
        String errorMsg = "";

        List<RetentionBundleV1IdentifierModel> missingTargetBundles = new ArrayList<>();
        List<RetentionBundleV1IdentifierModel> encounteredIssues = new ArrayList<>();
        findMissingTargetBundles(model, missingTargetBundles, encounteredIssues);

        if (missingTargetBundles.isEmpty() && encounteredIssues.isEmpty()) {
            return RetentionBundleModifyKeepResultModel.createSuccessful();
        } else {
            if (!missingTargetBundles.isEmpty()) {
                errorMsg = errorMsg + "Failed to modify keep/upkeep, since the following target bundles were missing:\n" + getStringOfMissingTargetBundles(missingTargetBundles);
            }

            if (!encounteredIssues.isEmpty()) {
                errorMsg = errorMsg + "Failed to check existence of target bundles:\n" + getStringOfMissingTargetBundles(encounteredIssues);
            }

            log.error(errorMsg);
            return RetentionBundleModifyKeepResultModel.createFailed(missingTargetBundles, encounteredIssues, errorMsg);
        }
    }

    /**
     * Deletes only when validation of the whole list succeeds, so one invalid entry blocks every
     * deletion in the call. The validation model is returned either way, so callers can see why
     * nothing was deleted.
     */
    @Override
    @NonNull
    public RetentionBundleDeleteValidationModel deleteVersions(@NonNull List<RetentionBundleV1IdentifierModel> models) {

        RetentionBundleDeleteValidationModel validationModel = validate(models);

        if (validationModel.validationSucceeded()) {
            deleteTargetBundlesService.deleteTargetBundles(models);
        }

        return validationModel;
    }

    /**
     * Handles only the reschedule operation; any other operation is logged and returned as an
     * unsuccessful result instead of being thrown.
     */
    @Override
    @NonNull
    public RetentionPropagationResultModel handlePropagatedOperation(@NonNull BaseRetentionPropagationOperationModel propagationOperationModel) {

        if (propagationOperationModel.getOperation() == RetentionPropagationOperation.RescheduleRetentionCleanupJob) {
            return internalRescheduleBackgroundCleanup();
        } else {
            log.error("Target bundle retention propagation operation %s is not implemented".formatted(propagationOperationModel.getOperation().name()));
            return new RetentionPropagationResultModel(false, "Operation %s handling is not implemented".formatted(propagationOperationModel.getOperation().name()));
        }
    }

    @Override
    @NonNull
    public RetentionBundleDeleteValidationModel validate(@NonNull final List<RetentionBundleV1IdentifierModel> models) {
        return deleteTargetBundlesService.getDeleteValidationModel(models);
    }

    /**
     * Reads config, then the toggle, then passes both to the scheduler. Each step has its own
     * catch, so the returned message names the step that failed and nothing is thrown. On success
     * the message gives the scheduler state read after the update and the configured cron pattern.
     */
    @NonNull
    RetentionPropagationResultModel internalRescheduleBackgroundCleanup() {
        log.info("Target bundle retention is rescheduling background cleanup.");
        BundleRetentionConfigModel config;
        try {
            config = bundleRetentionConfigService.getConfig();
        } catch (Exception e) {
            log.error("Cannot reschedule target bundle cleanup job - cannot retrieve configuration.", e);
            return new RetentionPropagationResultModel(false, "Background cleanup rescheduling failed: cannot retrieve configuration.");
        }

        BundleRetentionTogglingModel togglingModel;
        try {
            togglingModel = bundleRetentionConfigService.getBundleRetentionEnable();
        } catch (Exception e) {
            log.error("Cannot reschedule target bundle cleanup job - cannot retrieve toggling.", e);
            return new RetentionPropagationResultModel(false, "Background cleanup rescheduling failed: cannot retrieve toggling.");
        }

        try {
            cleanupSchedulerService.updateSchedulingConfig(config, togglingModel);
        } catch (Exception e) {
            log.error("Cannot reschedule target bundle cleanup job - scheduling error.", e);
            return new RetentionPropagationResultModel(false, "Background cleanup rescheduling failed: scheduling error.");
        }

        return new RetentionPropagationResultModel(true, "Cleanup job status: %s. Cron pattern: %s"
                .formatted(cleanupSchedulerService.isScheduled() ? "running" : "stopped", config.getCronPattern()));
    }

    /**
     * Deletes through deleteVersions so background runs meet the same validation as direct
     * requests; a failed validation deletes nothing from the batch and is only logged.
     */
    void internalBackgroundCleanup() {
        List<RetentionBundleV1IdentifierModel> bundlesForDeletion = getBundlesForDeletionByBackgroundCleanupJob();

        if (!bundlesForDeletion.isEmpty()) {
            log.info("Target bundle retention is going to delete %d bundles.".formatted(bundlesForDeletion.size()));

            var validationModel = deleteVersions(bundlesForDeletion);

            if (validationModel.validationSucceeded()) {
                log.info("Target bundle retention background cleanup is succeeded.");
            } else {
                log.error("Target bundle retention background cleanup is skipped due to validations failure.");
            }
        } else {
            log.info("Target bundle retention didn't find any bundle to clean.");
        }
    }

    /**
     * For each bundle, sets or clears keep through the bridge and then writes the audit entry. An
     * exception in either step marks the bundle failed and records its exception class, so a
     * bundle whose keep changed but whose audit failed still counts as failed. A null list is
     * skipped.
     */
    void processList(@Nullable final List<RetentionBundleV1IdentifierModel> bundles,
                     @NonNull final Set<Class<? extends Exception>> exceptions,
                     @NonNull final List<RetentionBundleV1IdentifierModel> failedBundles,
                     boolean keep) {

        if (bundles == null) {
            return;
        }

        bundles.forEach(bundle -> {
            try {
                bridgeToArtifactory.markTargetBundleKeep(bundle.getBundleName(),
                        bundle.getBundleVersion(),
                        keep);
                log.info("Status keep forever changed to {} for bundle: name='{}' version='{}'",
                        keep, bundle.getBundleName(), bundle.getBundleVersion());
                RetentionAuditOperation operation = keep ? RetentionAuditOperation.KEEP
                        : RetentionAuditOperation.UNKEEP;
                auditService.writeAudit(bundle, operation);
            } catch (Exception exception) {
                // SLF4J takes a Throwable passed after the values for all placeholders as the
                // exception to log with its stack trace.
                log.error("An error has occurred while {} status keep forever for bundle: name='{}' version='{}'",
                        keep ? "setting" : "removing",
                        bundle.getBundleName(),
                        bundle.getBundleVersion(),
                        exception);
                failedBundles.add(bundle);
                exceptions.add(exception.getClass());
            }
        });
    }

    /**
     * Returns only general wording: "some reason." for exactly one distinct exception class and
     * "multiple reasons." otherwise, including an empty set. Two IOExceptions are one class and
     * give "some reason.".
     */
    @NonNull
    static String extractErrorMessage(@NonNull final Set<Class<? extends Exception>> exceptions) {
        String reason;

        if (exceptions.size() == 1) {
            reason = "some reason.";
        } else {
            reason = "multiple reasons.";
        }

        return reason;
    }

    /**
     * Counts matching bundles first and skips the page query when none match. Note that the DAO
     * find call takes limit before offset, the reverse of this method's order.
     */
    @NonNull
    private RetentionBundlePageResponseModel getFittingBundlesByMaxDaysToKeep(int maxDaysToKeep,
                                                                              int offset,
                                                                              int limit,
                                                                              @NonNull String orderBy,
                                                                              @NonNull String direction,
                                                                              @NonNull String namePattern,
                                                                              boolean includeKeep)
            throws SQLException {
        final int totalCount = targetBundlesDao.countTargetBundlesOlderThanDays(maxDaysToKeep,
                namePattern,
                includeKeep);

        if (totalCount == 0) {
            return new RetentionBundlePageResponseModel(0, Collections.emptyList());
        }

        var bundleModels = targetBundlesDao.findTargetBundleOlderThanDays(maxDaysToKeep,
                limit,
                offset,
                orderBy,
                direction,
                namePattern,
                includeKeep);

        return getRetentionBundlePageModel(totalCount, bundleModels);
    }

    @NonNull
    private RetentionBundlePageResponseModel getFittingBundlesByMaxVersionsPerReleaseBundle(int maxVersions,
                                                                                            int offset,
                                                                                            int limit,
                                                                                            @NonNull String orderBy,
                                                                                            @NonNull String direction,
                                                                                            @NonNull String namePattern,
                                                                                            boolean includeKeep)
            throws SQLException {
        // Unlike the age-based count, this count takes includeKeep before the name pattern.
        final int totalCount = targetBundlesDao.countTargetBundlesVersionsExceedingMaxVersions(maxVersions,
                includeKeep,
                namePattern);

        if (totalCount == 0) {
            return new RetentionBundlePageResponseModel(0, Collections.emptyList());
        }

        var bundleModels = targetBundlesDao.findTargetBundlesVersionsExceedingMaxVersions(maxVersions,
                limit,
                offset,
                orderBy,
                direction,
                namePattern,
                includeKeep);

        return getRetentionBundlePageModel(totalCount, bundleModels);
    }

    /**
     * totalCount comes from a separate count query, so with paging the item list can be shorter
     * than totalCount.
     */
    @NonNull
    private RetentionBundlePageResponseModel getRetentionBundlePageModel(int totalCount,
                                                                         @NonNull List<TargetBundleModelV1> bundleModels) {
        List<RetentionBundleModel> allFitting = bundleModels
                .stream()
                .map(RetentionBundleModel::new)
                .toList();

        return new RetentionBundlePageResponseModel(totalCount, allFitting);
    }

    /**
     * Checks keep bundles and then unkeep bundles with one DAO existence query each; a bundle
     * listed twice is checked and reported twice. A SQLException puts the bundle in
     * encounteredErrors and checking continues, while other exceptions propagate.
     */
    void findMissingTargetBundles(@NonNull RetentionBundleKeepModel model,
                                  @NonNull List<RetentionBundleV1IdentifierModel> missingBundles,
                                  @NonNull List<RetentionBundleV1IdentifierModel> encounteredErrors) {
        final List<RetentionBundleV1IdentifierModel> bundlesToCheck = Stream.concat(model.getKeep().stream(), model.getUnkeep().stream()).toList();

        for (RetentionBundleV1IdentifierModel bundle : bundlesToCheck) {
            try {
                if (!targetBundlesDao.isTargetBundleExist(bundle.getBundleName(), bundle.getBundleVersion())) {
                    log.warn("Failed modifying keep/unkeep for release bundle version {}/{}. Reason: it doesn't exist.", bundle.getBundleName(), bundle.getBundleVersion());
                    missingBundles.add(bundle);
                }
            } catch (SQLException e) {
                log.error("Failed modifying keep/unkeep for release bundle version {}/{}. Reason: Caught exception", bundle.getBundleName(), bundle.getBundleVersion(), e);
                encounteredErrors.add(bundle);
            }
        }
    }

    /**
     * Produces one "name/version" line per bundle, each ending in a newline; an empty list gives
     * an empty string.
     */
    @NonNull
    static String getStringOfMissingTargetBundles(@NonNull List<RetentionBundleV1IdentifierModel> missingTargetBundles) {
        StringBuilder missingTargetBundleList = new StringBuilder();

        for (RetentionBundleV1IdentifierModel bundle : missingTargetBundles) {
            missingTargetBundleList.append(bundle.getBundleName()).append("/").append(bundle.getBundleVersion()).append("\n");
        }

        return missingTargetBundleList.toString();
    }

    /**
     * Intersects the reports, so a bundle is chosen only if it breaks both the age rule and the
     * version-count rule. The intersection relies on equals and hashCode of RetentionBundleModel.
     */
    @NonNull
    List<RetentionBundleV1IdentifierModel> getBundlesForDeletionByBackgroundCleanupJob() {
        int maxDeletions = bundleRetentionConfigService.getConfig().getMaxDeletionsPerBackgroundRun();
        log.info("Target bundle retention background cleanup job is looking for bundles to delete. Limited by %d bundles.".formatted(maxDeletions));

        Set<RetentionBundleModel> bundleModels = new HashSet<>();
        boolean isFirstReport = true;
        for (var pageRequestModel : pageRequestModels) {
            // Pattern "*", offset 0 and an Integer.MAX_VALUE limit ask for the whole report in one
            // page; its ordering is lost in the HashSet and applied again below.
            final RetentionBundlePageResponseModel retentionReport = getRetentionReport(
                    pageRequestModel,
                    "*",
                    0,
                    Integer.MAX_VALUE,
                    "distribution_time",
                    "asc");
            if (isFirstReport) {
                isFirstReport = false;
                // An empty first report ends the loop early, since the intersection would be empty
                // anyway.
                if (retentionReport.getItems().isEmpty()) {
                    break;
                }
                bundleModels.addAll(retentionReport.getItems());
            } else {
                bundleModels.retainAll(retentionReport.getItems());
            }
        }

        List<RetentionBundleV1IdentifierModel> bundlesForDeletion = new ArrayList<>();

        // Keeps the oldest maxDeletions by distribution time; 5 candidates with a limit of 3
        // delete the three oldest. A negative maxDeletions makes Stream.limit throw
        // IllegalArgumentException.
        bundleModels
                .stream()
                .sorted(Comparator.comparing(RetentionBundleModel::getDistributionTime))
                .limit(maxDeletions)
                .forEach(model -> bundlesForDeletion.add(
                        new RetentionBundleV1IdentifierModel(model.getBundleName(), model.getBundleVersion())));

        return bundlesForDeletion;
    }
}
