/*
 * The two kinds of retention report: by age or by versions per bundle.
 */
package com.jalrenor.retention.model;

public enum RetentionReportType
{
    MAX_DAYS_TO_KEEP,
    MAX_VERSIONS_PER_RELEASE_BUNDLE
}
