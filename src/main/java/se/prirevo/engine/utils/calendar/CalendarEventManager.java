/*
 * Loads calendar events for the coming week and serves them by day or by position. initialize
 * starts an EventLoader on a thread pool, which queries the calendar provider for events starting
 * between today 00:00 and 23:59 seven days later, sorted by start. Its result replaces the whole
 * list through setEvents, which also allows the next load. Readers take the instance lock, which
 * also guards the shared day-window calendars.
 */
package se.prirevo.engine.utils.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import se.prirevo.engine.prirevo.Initializable;

public class CalendarEventManager implements Initializable {

    private static CalendarEventManager instance;

    /**
     * Empty until the first load finishes; after that setEvents swaps in the loader's list, and
     * the list is never changed in place.
     */
    private List<CalendarEvent> events = new LinkedList<>();

    /**
     * getEventsForDay overwrites the day of the year before using them. EventLoader works on
     * copies taken under the same lock, so its window leaves these as they are.
     */
    private static Calendar dayStart;
    private static Calendar dayEnd;

    /**
     * Keeps initialize from starting a second loader while one is running; only setEvents clears
     * it.
     */
    private boolean loading = false;

    /**
     * dayStart is set to 00:00:00.000. Only the hour and minute of dayEnd are set, and its seconds
     * and milliseconds keep the values from construction time.
     */
    private CalendarEventManager() {
        dayStart = Calendar.getInstance(Locale.getDefault());
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);
        dayEnd = Calendar.getInstance(Locale.getDefault());
        dayEnd.set(Calendar.HOUR_OF_DAY, 23);
        dayEnd.set(Calendar.MINUTE, 59);
    }

    public static synchronized CalendarEventManager getInstance() {
        if (instance == null) {
            instance = new CalendarEventManager();
        }

        return instance;
    }

    public synchronized List<CalendarEvent> getEventsForDay(int dayOfYear) {
        ArrayList<CalendarEvent> eventsForDay = new ArrayList<>();
        // Only DAY_OF_YEAR changes, so the window keeps its year from construction: dayOfYear 45
        // means day 45 of that year. The result is a new list, so callers can change it without
        // touching events.
        dayStart.set(Calendar.DAY_OF_YEAR, dayOfYear);
        dayEnd.set(Calendar.DAY_OF_YEAR, dayOfYear);
        for (CalendarEvent event : events) {
            if (event.overlaps(dayStart, dayEnd)) {
                eventsForDay.add(event);
            }
        }
        return eventsForDay;
    }

    @Override
    public synchronized void initialize(Context context) {
        if (!loading && context != null) {
            loading = true;
            new EventLoader(context.getContentResolver()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public synchronized CalendarEvent getEventAt(int pos) {
        long now = System.currentTimeMillis();
        // pos counts from the first event in the start-sorted list that starts after now. Example:
        // with two past events and then a future one, pos 0 returns index 2 and pos -1 returns
        // index 1. When no event starts after now, pos is used as an absolute index.
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).getStartMillis() > now) {
                pos += i;
                break;
            }
        }

        if (pos < 0 || pos >= events.size()) {
            return null;
        }

        return events.get(pos);
    }

    private synchronized void setEvents(List<CalendarEvent> events) {
        this.events = events;
        loading = false;
    }

    private static class EventLoader extends AsyncTask<Void, Void, List<CalendarEvent>> {
        private final ContentResolver resolver;

        EventLoader(ContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        protected List<CalendarEvent> doInBackground(Void... params) {

            Calendar dayStart;
            Calendar dayEnd;
            // This is the same instance lock that getEventsForDay holds, so the clones are never
            // taken while it is moving the window.
            synchronized (getInstance()) {
                dayStart = (Calendar) CalendarEventManager.dayStart.clone();
                dayEnd = (Calendar) CalendarEventManager.dayEnd.clone();
            }
            // Example: on day 100 the window runs from day 100 at 00:00 to day 107 at 23:59,
            // because dayEnd gains seven days after both are moved to today.
            int currentDayOfYear = Calendar.getInstance(Locale.getDefault()).get(Calendar.DAY_OF_YEAR);
            dayStart.set(Calendar.DAY_OF_YEAR, currentDayOfYear);
            dayEnd.set(Calendar.DAY_OF_YEAR, currentDayOfYear);
            dayEnd.add(Calendar.DAY_OF_YEAR, 7);

            long startMillis = dayStart.getTimeInMillis();
            long endMillis = dayEnd.getTimeInMillis();
            Uri uri = CalendarContract.Events.CONTENT_URI;
            String[] selectionArgs = new String[]{String.valueOf(startMillis), String.valueOf(endMillis)};

            List<CalendarEvent> events = new ArrayList<>();
            // Both bounds are inclusive and only the start time is tested, so an event that began
            // before today 00:00 is not returned even if it is still running.
            String selection = "dtstart >= ? AND dtstart<= ?";
            String sortOrder = EventProjection.START_TIME.getColumnName() + " ASC";
            try (Cursor cursor = resolver.query(uri, EventProjection.getColumnNames(), selection, selectionArgs, sortOrder)) {
                while (cursor.moveToNext()) {
                    final String eventId = cursor.getString(EventProjection.ID.getIndex());
                    final String accountName = cursor.getString(EventProjection.ACCOUNT_DISPLAY_NAME.getIndex());
                    final String title = cursor.getString(EventProjection.TITLE.getIndex());
                    final long start = cursor.getLong(EventProjection.START_TIME.getIndex());
                    final long end = cursor.getLong(EventProjection.END_TIME.getIndex());
                    final String location = cursor.getString(EventProjection.LOCATION.getIndex());
                    final boolean allDay = cursor.getInt(EventProjection.ALL_DAY.getIndex()) == 1;

                    events.add(new CalendarEvent(eventId, accountName, title, start, end, location, allDay));
                }
            }
            return events;
        }

        @Override
        protected void onPostExecute(List<CalendarEvent> events) {
            // Runs on the main thread and hands the list to the singleton, which also clears
            // loading.
            getInstance().setEvents(events);
        }
    }

    private enum EventProjection {

        ID("_id"),
        ACCOUNT_DISPLAY_NAME("calendar_displayName"),
        TITLE("title"),
        START_TIME("dtstart"),
        END_TIME("dtend"),
        LOCATION("eventLocation"),
        ALL_DAY("allDay");

        private String columnName;

        EventProjection(String columnName) {
            this.columnName = columnName;
        }

        public static String[] getColumnNames() {
            EventProjection[] values = values();
            String[] names = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                names[i] = values[i].getColumnName();
            }
            return names;
        }

        public String getColumnName() {
            return columnName;
        }

        /**
         * The ordinal works as a cursor column index because getColumnNames lists the columns in
         * declaration order and the query uses that projection.
         */
        public int getIndex() {
            return ordinal();
        }
    }
}
