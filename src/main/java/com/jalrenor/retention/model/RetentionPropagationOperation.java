/*
 * Ties each propagation operation to the model class describing it; rescheduling a cleanup job is
 * the only operation.
 */
package com.jalrenor.retention.model;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor
@Slf4j
public enum RetentionPropagationOperation
{
    RescheduleRetentionCleanupJob(RescheduleCleanupOperationModel.class);

    @NonNull
    public final Class<? extends BaseRetentionPropagationOperationModel> modelClass;
}
