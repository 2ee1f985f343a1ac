package com.torvatec.chargenow.datalayer.utils;

import org.threeten.bp.Duration;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeParseException;
import org.threeten.bp.format.FormatStyle;

import java.util.Locale;

/**
 * Display texts for the ISO-8601 timestamps of the charging records, e.g.
 * "2016-10-17T17:45:00+02:00". Times are shown as they were at the station (the timestamp's own
 * offset). A missing or unreadable timestamp gives an empty text.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The parsed timestamp, or null when it is missing or unreadable.
     */
    public static OffsetDateTime parse(String timestamp) {
        if (timestamp == null) {
            return null;
        }
        try {
            return OffsetDateTime.parse(timestamp);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * The date in the device language's medium form, e.g. "Oct 17, 2016".
     */
    public static String getFormattedDate(String timestamp) {
        return format(timestamp, DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
    }

    /**
     * The time of day in the device language's short form, e.g. "17:45".
     */
    public static String getTime(String timestamp) {
        return format(timestamp, DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT));
    }

    /**
     * The month and year, e.g. "October 2016".
     */
    public static String getMonth(String timestamp) {
        return format(timestamp, DateTimeFormatter.ofPattern("MMMM yyyy"));
    }

    /**
     * Hours and minutes from start to end, e.g. "0:15 h".
     */
    public static String getDuration(String start, String end) {
        OffsetDateTime startTime = parse(start);
        OffsetDateTime endTime = parse(end);
        if (startTime == null || endTime == null) {
            return "";
        }
        long minutes = Duration.between(startTime, endTime).toMinutes();
        return String.format(Locale.getDefault(), "%d:%02d h", minutes / 60, minutes % 60);
    }

    private static String format(String timestamp, DateTimeFormatter formatter) {
        OffsetDateTime dateTime = parse(timestamp);
        return dateTime == null ? "" : formatter.withLocale(Locale.getDefault()).format(dateTime);
    }
}
