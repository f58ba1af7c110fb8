package com.privalia.srimaxutility;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers in the device time zone. Patterns are SimpleDateFormat patterns; formatting uses the
 * default locale unless one is given.
 */
public class PrivaliaDateUtils {

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String formatDate(Date date, String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale).format(date);
    }

    public static String formatDate(long millis, String pattern) {
        return formatDate(new Date(millis), pattern);
    }

    /**
     * Parses a local date/time string; null when it is null or does not match the pattern.
     */
    public static Date localStringToLocalDate(String text, String pattern) {
        return parse(text, pattern, Locale.getDefault(), TimeZone.getDefault());
    }

    /**
     * Parses a GMT date/time string (for example the server's "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") into
     * the instant it names; null when it cannot be parsed.
     */
    public static Date gmtToLocalDate(String text, String pattern) {
        return parse(text, pattern, Locale.ENGLISH, TimeZone.getTimeZone("GMT"));
    }

    private static Date parse(String text, String pattern, Locale locale, TimeZone zone) {
        if (text == null || text.isEmpty())
            return null;
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(zone);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Moves the calendar to 00:00:00.000 of its day and returns that moment.
     */
    public static Date getStart(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getStart(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return getStart(calendar);
    }

    /**
     * Moves the calendar to 23:59:59.999 of its day and returns that moment.
     */
    public static Date getEnd(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    public static Date getEnd(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return getEnd(calendar);
    }

    /**
     * Copies the hour and minute of source into target and zeroes its seconds; target keeps its
     * date.
     */
    public static void changeTime(Calendar source, Calendar target) {
        target.set(Calendar.HOUR_OF_DAY, source.get(Calendar.HOUR_OF_DAY));
        target.set(Calendar.MINUTE, source.get(Calendar.MINUTE));
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
    }

    public static boolean isToday(long millis) {
        return DateUtils.isToday(millis);
    }

    public static boolean isTomorrow(long millis) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        return tomorrow.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && tomorrow.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isYesterday(long millis) {
        return Util.isYesterday(millis);
    }

    public static boolean isToday(LocalDate date) {
        return LocalDate.now().equals(date);
    }

    public static boolean isTomorrow(LocalDate date) {
        return LocalDate.now().plusDays(1).equals(date);
    }

    public static boolean isYesterday(LocalDate date) {
        return LocalDate.now().minusDays(1).equals(date);
    }

    /**
     * True when the date lies after the present moment.
     */
    public static boolean isFutureDate(Date date) {
        return date.getTime() > System.currentTimeMillis();
    }

    /**
     * Calendar months from the month of start to the month of end; days are ignored. Example:
     * 31 Jan and 1 Mar give 2.
     */
    public static int monthsBetweenDates(Date start, Date end) {
        Calendar s = Calendar.getInstance();
        s.setTime(start);
        Calendar e = Calendar.getInstance();
        e.setTime(end);
        return (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH);
    }

    /**
     * Calendar years from the year of start to the year of end.
     */
    public static int yearsBetweenDates(Date start, Date end) {
        Calendar s = Calendar.getInstance();
        s.setTime(start);
        Calendar e = Calendar.getInstance();
        e.setTime(end);
        return e.get(Calendar.YEAR) - s.get(Calendar.YEAR);
    }

    public static boolean is24Hours(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    /**
     * The time pattern that follows the device's 12/24-hour setting: "HH:mm" or "hh:mm a".
     */
    public static String timeFormat(Context context) {
        return is24Hours(context) ? "HH:mm" : "hh:mm a";
    }

    /**
     * The device zone's current offset from GMT in hours: "5.5" for +05:30, "-4" for -04:00.
     */
    public static String timezoneHourDiffAsString() {
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        if (offsetMinutes % 60 == 0)
            return String.valueOf(offsetMinutes / 60);
        return String.valueOf(offsetMinutes / 60.0);
    }

    public static String userReadableFormat(Context context, LocalDateTime dateTime) {
        return userReadableFormat(context, dateTime, false);
    }

    /**
     * "Today", "Yesterday" or "Tomorrow" for those days, else "dd MMM" ("dd MMM yyyy" outside the
     * current year); unless dateOnly, the time follows in the device's format, for example
     * "Today 02:05 PM" or "03 Mar 2023 14:05".
     */
    public static String userReadableFormat(Context context, LocalDateTime dateTime, boolean dateOnly) {
        LocalDate date = dateTime.toLocalDate();
        String day;
        if (isToday(date))
            day = "Today";
        else if (isYesterday(date))
            day = "Yesterday";
        else if (isTomorrow(date))
            day = "Tomorrow";
        else
            day = dateTime.format(DateTimeFormatter.ofPattern(
                    date.getYear() == LocalDate.now().getYear() ? "dd MMM" : "dd MMM yyyy", Locale.getDefault()));
        if (dateOnly)
            return day;
        return day + " " + dateTime.format(DateTimeFormatter.ofPattern(timeFormat(context), Locale.getDefault()));
    }
}
