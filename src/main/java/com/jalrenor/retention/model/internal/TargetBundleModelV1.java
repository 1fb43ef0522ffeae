/*
 * Immutable snapshot of one stored bundle version with its timestamps, repository and keep flag.
 */
package com.jalrenor.retention.model.internal;

import org.joda.time.DateTime;

public record TargetBundleModelV1(
        long id,
        String name,
        String version,
        DateTime dateCreated,
        DateTime dateDistributed,
        String type,
        String storingRepo,
        boolean keep) {}
