/*
 * Names the three retention actions: keep, unkeep and delete.
 */
package com.jalrenor.retention.model;

public enum RetentionAuditOperation {
    KEEP,
    UNKEEP,
    DELETE
}
