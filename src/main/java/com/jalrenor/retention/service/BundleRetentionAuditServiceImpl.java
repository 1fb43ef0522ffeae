/*
 * Stores and reads retention audit records through RetentionAuditDao. writeAudit builds an entity
 * from the bundle name and version, the current time and the logged-in user, then hands it to the
 * DAO. getAuditPageModel fetches one sorted page and the overall row count, and wraps both in a
 * page model. In both methods a SQLException is logged and rethrown as
 * TargetBundleRetentionException, with the original exception kept as its cause.
 */
package com.jalrenor.retention.service;

import com.jalrenor.retention.acl.exception.TargetBundleRetentionException;
import com.jalrenor.retention.model.RetentionAuditOperation;
import com.jalrenor.retention.model.RetentionBundleAuditPageModel;
import com.jalrenor.retention.model.RetentionBundleV1IdentifierModel;
import com.jalrenor.retention.model.internal.BundleRetentionAuditEntity;
import com.jalrenor.retention.service.authentication.AuthenticationService;
import com.jalrenor.retention.storage.RetentionAuditDao;

import java.sql.SQLException;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class BundleRetentionAuditServiceImpl implements BundleRetentionAuditService {

    private final RetentionAuditDao auditDao;
    private final AuthenticationService authenticationService;

    @Autowired
    public BundleRetentionAuditServiceImpl(@NonNull final RetentionAuditDao auditDao,
                                           @NonNull final AuthenticationService authenticationService) {
        this.auditDao = auditDao;
        this.authenticationService = authenticationService;
    }

    @Override
    public void writeAudit(@NonNull final RetentionBundleV1IdentifierModel model,
                           @NonNull final RetentionAuditOperation operation) {
        try {
            // The timestamp is the current time in epoch milliseconds, so it records the moment of
            // writing. createdBy is whichever user the authentication service reports for the
            // current call.
            BundleRetentionAuditEntity auditEntity = BundleRetentionAuditEntity.builder()
                    .bundleName(model.getBundleName())
                    .bundleVersion(model.getBundleVersion())
                    .created(DateTime.now().getMillis())
                    .createdBy(authenticationService.getLoggedInUser())
                    .operation(operation)
                    .build();
            auditDao.writeAudit(auditEntity);
        } catch (SQLException e) {
            log.error("Error while trying to write retention audit.", e);
            throw new TargetBundleRetentionException(e.getMessage(), e);
        }
    }

    @NonNull
    @Override
    public RetentionBundleAuditPageModel getAuditPageModel(final int offset,
                                                           final int limit,
                                                           @NonNull final String orderBy,
                                                           @NonNull final String direction) {
        try {
            // Offset, limit, orderBy and direction are passed to the DAO unchanged. countTotal
            // takes no arguments, so the total covers every audit row regardless of the page: a
            // page of 20 entries taken from 350 rows reports 350.
            final List<BundleRetentionAuditEntity> entries = auditDao.getAudit(offset, limit, orderBy, direction);
            final int totalAuditRows = auditDao.countTotal();
            log.info("Target bundle retention audit queried %d entries of total %d (offset=%d, limit=%d, orderBy=%s, direction=%s)".formatted(entries.size(), totalAuditRows, offset, limit, orderBy, direction));
            return new RetentionBundleAuditPageModel(totalAuditRows, entries);
        } catch (SQLException e) {
            log.error("Error while trying to get retention audit.", e);
            throw new TargetBundleRetentionException(e.getMessage(), e);
        }
    }
}
