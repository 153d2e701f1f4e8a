/*
 * Checks that an event spanning several days overlaps a whole day inside its span but not a whole
 * day after its end.
 */
package se.prirevo.engine.utils.calendar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * Which days an event is listed for.
 */
public class CalendarEventTest {
    @Test
    public void multiDayEventIsListedForEachDayItCovers() {
        long start = new GregorianCalendar(2026, Calendar.MARCH, 1, 10, 0).getTimeInMillis();
        long end = new GregorianCalendar(2026, Calendar.MARCH, 4, 10, 0).getTimeInMillis();
        CalendarEvent trip = new CalendarEvent("1", "me", "Trip", start, end, "", false);

        // This day lies between the start and end times, so it must overlap.
        assertTrue(trip.overlaps(new GregorianCalendar(2026, Calendar.MARCH, 2, 0, 0), new GregorianCalendar(2026, Calendar.MARCH, 2, 23, 59)));
        // This day begins fourteen hours after the end, so it must not overlap.
        assertFalse(trip.overlaps(new GregorianCalendar(2026, Calendar.MARCH, 5, 0, 0), new GregorianCalendar(2026, Calendar.MARCH, 5, 23, 59)));
    }
}
