package com.jalrenor.retention.acl.exception;

import lombok.NonNull;

/**
 * Unchecked, so the bridges may throw it from methods that declare nothing.
 */
public class TargetBundleRetentionException extends RuntimeException {
    public TargetBundleRetentionException(@NonNull String message) {
        super(message);
    }

    public TargetBundleRetentionException(@NonNull String message, @NonNull Throwable cause) {
        super(message, cause);
    }
}
