/*
 * Holds one calendar event's account, title, location and start and end times, formats those times
 * for display, and tests whether the event overlaps a time range.
 */
package se.prirevo.engine.utils.calendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarEvent {

    /**
     * Both formatters take the default locale and time zone: HH:mm is 24-hour time such as 14:05,
     * and d MMM gives a day and short month such as 3 Mar in an English locale.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("d MMM", Locale.getDefault());

    private String accountName;
    private String title;
    private Date startDate;
    private Date endDate;
    private String location;
    private long startMillis;
    private long endMillis;

    public CalendarEvent(String id, String accountName, String title, long start, long end, String location, boolean allDay) {
        this.accountName = accountName;
        this.title = title;
        this.startMillis = start;
        this.endMillis = end;
        this.startDate = new Date(start);
        this.endDate = new Date(end);
        this.location = location;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getEndDay() {
        return dayFormat.format(endDate);
    }

    public String getEndTime() {
        return timeFormat.format(endDate);
    }

    public String getLocation() {
        return location;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public String getStartDay() {
        return dayFormat.format(startDate);
    }

    public String getStartTime() {
        return timeFormat.format(startDate);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Both bounds are exclusive for an event that starts or ends in the range. An event that
     * starts at or before the range and ends at or after it covers it.
     */
    public boolean overlaps(Calendar start, Calendar end) {
        long rangeStart = start.getTimeInMillis();
        long rangeEnd = end.getTimeInMillis();
        // Example with a range of 100 to 200: an event from 100 to 150 ends inside it and counts,
        // one from 50 to 250 covers it and counts, and one from 200 to 300 neither starts in, ends
        // in nor covers it, so it does not count.
        boolean eventStartsInRange = startMillis > rangeStart && startMillis < rangeEnd;
        boolean eventEndsInRange = endMillis > rangeStart && endMillis < rangeEnd;
        boolean eventCoversRange = startMillis <= rangeStart && endMillis >= rangeEnd;
        return eventStartsInRange || eventEndsInRange || eventCoversRange;
    }
}
