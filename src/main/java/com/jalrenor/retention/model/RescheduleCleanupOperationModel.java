/*
 * A propagation operation whose no-argument constructor fixes its type to
 * RescheduleRetentionCleanupJob.
 */
package com.jalrenor.retention.model;

public class RescheduleCleanupOperationModel extends BaseRetentionPropagationOperationModel {
    public RescheduleCleanupOperationModel() {
        super(RetentionPropagationOperation.RescheduleRetentionCleanupJob);
    }
}
