/*
 * Formats epoch milliseconds as ISO-8601-style text with milliseconds and a numeric zone offset,
 * using Joda's default time zone because the formatter sets no zone; null input gives null.
 */
package com.jalrenor.retention.utils;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class TimeUtils {

    static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    @Nullable
    public static String formatToStandardTimeFormat(@Nullable Long epochTime) {
        return epochTime != null ? TIME_FORMATTER.print(epochTime) : null;
    }
}
