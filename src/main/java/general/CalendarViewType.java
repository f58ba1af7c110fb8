/*
 * Two calendar layouts: a single day or a week.
 */
package general;

public enum CalendarViewType {
    Day,
    Week;
}
