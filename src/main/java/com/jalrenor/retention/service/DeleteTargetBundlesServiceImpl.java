/*
 * Validates and deletes bundles given by name and version. Validation looks each bundle up in the
 * DAO and sorts the problems into three lists. Deletion calls the bridge for each bundle, writes a
 * DELETE audit entry after each success and counts the successes. The two operations share no
 * state.
 */
package com.jalrenor.retention.service;

import com.jalrenor.retention.acl.bridge.TargetBundleRetentionBridgeToArtifactory;
import com.jalrenor.retention.model.RetentionAuditOperation;
import com.jalrenor.retention.model.RetentionBundleDeleteValidationModel;
import com.jalrenor.retention.model.RetentionBundleV1IdentifierModel;
import com.jalrenor.retention.model.internal.TargetBundleModelV1;
import com.jalrenor.retention.storage.TargetBundlesDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor_ = {@Autowired})
@Slf4j
public class DeleteTargetBundlesServiceImpl implements DeleteTargetBundlesService {

    @NonNull
    private final TargetBundleRetentionBridgeToArtifactory bridgeToArtifactory;
    // This field is not final, but Lombok still makes it a constructor argument because it is
    // marked @NonNull and has no initializer.
    @NonNull
    private BundleRetentionAuditService auditService;
    @NonNull
    private final TargetBundlesDao targetBundlesDao;

    @Override
    @NonNull
    public RetentionBundleDeleteValidationModel getDeleteValidationModel(@NonNull final List<RetentionBundleV1IdentifierModel> models) {
        List<RetentionBundleV1IdentifierModel> notExistingBundles = new ArrayList<>();
        List<RetentionBundleV1IdentifierModel> markedAsKeepBundles = new ArrayList<>();
        List<RetentionBundleV1IdentifierModel> failedSQLSearchingBundles = new ArrayList<>();

        // Each input is looked up separately, so a duplicate is looked up and reported twice; an
        // empty list gives three empty lists.
        for (RetentionBundleV1IdentifierModel model : models) {
            String name = model.getBundleName();
            String version = model.getBundleVersion();
            try {
                TargetBundleModelV1 bundleToDelete = targetBundlesDao.findTargetBundleForDeletion(name, version);
                // A bundle that is found and not marked keep goes into no list, so it counts as
                // deletable.
                if (Optional.ofNullable(bundleToDelete).isEmpty()) {
                    log.error("Failed validating release bundle version {}/{} for deletion. Reason: it doesn't exist.", name,
                            version);
                    notExistingBundles.add(model);
                } else if (bundleToDelete.keep()) {
                    log.error("Failed validating release bundle version {}/{} for deletion. Reason: marked as \"keep\"",
                            name, version);
                    markedAsKeepBundles.add(model);
                }
            } catch (SQLException sqlException) {
                log.error("An error has occurred while searching for release bundle version {}/{} for validation",
                        name, version, sqlException);
                failedSQLSearchingBundles.add(model);
            }
        }
        return new RetentionBundleDeleteValidationModel(notExistingBundles, markedAsKeepBundles, failedSQLSearchingBundles);
    }

    // Runs on Spring's async executor when called through the bean proxy, so the caller does not
    // wait and gets no result; the outcome is only logged.
    @Override
    @Async
    public void deleteTargetBundles(@NonNull final List<RetentionBundleV1IdentifierModel> models) {
        log.info("Starting deletion of {} target bundles.", models.size());
        // A mutable counter the lambda can change, since locals captured by a lambda must be
        // effectively final.
        AtomicInteger counter = new AtomicInteger();
        models.forEach(model -> deleteInner(counter, model));
        log.info("Deleted {} of {} target bundles.", counter, models.size());
    }

    private void deleteInner(@NonNull AtomicInteger counter, @NonNull RetentionBundleV1IdentifierModel model) {
        try {
            bridgeToArtifactory.deleteTargetBundle(model.getBundleName(), model.getBundleVersion());
            // The audit is written only after the bridge delete returns; if the audit throws, the
            // bundle is gone but is not counted, and the failure is logged.
            auditService.writeAudit(model, RetentionAuditOperation.DELETE);
            counter.getAndIncrement();
            log.info("Deleted target bundle name=\"{}\" version=\"{}\"", model.getBundleName(), model.getBundleVersion());
        } catch (Exception e) {
            // Prefers the wrapped cause's message; e.g. a bridge error wrapping an I/O error logs
            // the I/O message as the reason and the outer message as the message.
            String cause = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            log.error("Failed to delete target bundle name=\"{}\" version=\"{}\", message:\"{}\", reason: \"{}\"",
                    model.getBundleName(), model.getBundleVersion(), e.getMessage(), cause);
        }
    }
}
