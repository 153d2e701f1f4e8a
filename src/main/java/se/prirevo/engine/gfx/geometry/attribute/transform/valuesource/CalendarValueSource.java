/*
 * Publishes the number of calendar events for today, against a maximum of 100. It is looked up on
 * every apply, using the day of the year from a fresh default-locale Calendar, so the count
 * follows a change of day.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

import java.util.Calendar;
import java.util.Locale;

import se.prirevo.engine.utils.calendar.CalendarEventManager;

public class CalendarValueSource extends ValueSource {

    private float maxValue = 100f;

    @Override
    protected ValueBinding createValue(ValueSourceRequest valueSource) {
        switch (valueSource.name) {
            case "calendarEventsToday":
                return new ValueBinding(valueSource.name) {
                    @Override
                    public void apply(SampleStore sampleStore) {
                        Calendar c = Calendar.getInstance(Locale.getDefault());
                        int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
                        int events = CalendarEventManager.getInstance().getEventsForDay(dayOfYear).size();
                        publish(sampleStore, events, maxValue);
                    }
                };
            default:
                throw new TypeNotSupportedException(valueSource.name, this);
        }
    }
}
