/*
 * Publishes calendar fields and durations to or from fixed dates. update first sets the shared
 * calendar to the current time and then lets the base class run the bindings, so every binding in
 * one pass reads the same instant. Duration bindings parse their target date once, when they are
 * created.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateTimeValueSource extends ValueSource {
    private final Calendar calendar = Calendar.getInstance();

    @Override
    public void update(SampleStore sampleStore) {
        calendar.setTimeInMillis(System.currentTimeMillis());
        super.update(sampleStore);
    }

    @Override
    protected ValueBinding createValue(ValueSourceRequest valueSource) {
        switch (valueSource.name) {
            case "year":
                return createFieldValue(valueSource.name, Calendar.YEAR, 2147483647.d);
            case "dayOfYear":
                return createFieldValue(valueSource.name, Calendar.DAY_OF_YEAR, 366.d);
            case "weekOfYear":
                return createFieldValue(valueSource.name, Calendar.WEEK_OF_YEAR, 53.d);
            case "dayOfMonth":
                return createFieldValue(valueSource.name, Calendar.DAY_OF_MONTH, 31.d);
            case "monthOfYear":
                return new ValueBinding(valueSource.name) {
                    @Override
                    public void apply(SampleStore sampleStore) {
                        // Calendar.MONTH starts at 0, so adding 1 gives months 1 to 12.
                        publish(sampleStore, calendar.get(Calendar.MONTH) + 1, 12.d);
                    }
                };
            case "dayOfWeek":
                return new ValueBinding(valueSource.name) {
                    @Override
                    public void apply(SampleStore sampleStore) {
                        // DAY_OF_WEEK runs from 1 on Sunday to 7 on Saturday. Subtracting 1 and
                        // mapping 0 to 7 gives Monday 1 to Sunday 7.
                        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                        publish(sampleStore, dayOfWeek == 0 ? 7 : dayOfWeek, 7.d);
                    }
                };
            case "daysFrom":
                return createDurationValue(valueSource.name, valueSource.argument, false, TimeUnit.DAYS);
            case "daysTo":
                return createDurationValue(valueSource.name, valueSource.argument, true, TimeUnit.DAYS);
            case "hoursFrom":
                return createDurationValue(valueSource.name, valueSource.argument, false, TimeUnit.HOURS);
            case "hoursTo":
                return createDurationValue(valueSource.name, valueSource.argument, true, TimeUnit.HOURS);
            case "minutesFrom":
                return createDurationValue(valueSource.name, valueSource.argument, false, TimeUnit.MINUTES);
            case "minutesTo":
                return createDurationValue(valueSource.name, valueSource.argument, true, TimeUnit.MINUTES);
            case "secondsFrom":
                return createDurationValue(valueSource.name, valueSource.argument, false, TimeUnit.SECONDS);
            case "secondsTo":
                return createDurationValue(valueSource.name, valueSource.argument, true, TimeUnit.SECONDS);
            default:
                throw new TypeNotSupportedException(valueSource.name, this);
        }
    }

    /**
     * Expects year/month/day with optional hours, minutes and seconds, split on '/' or ':'. The
     * month is 1-based in the text and becomes 0-based for Calendar, and missing time parts
     * default to 0.
     */
    private Date parseDate(String str) {
        final String[] parts = str.split("[/:]");
        final int year = Integer.parseInt(parts[0]);
        final int month = Integer.parseInt(parts[1]) - 1;
        final int day = Integer.parseInt(parts[2]);
        final int hours = parts.length > 3 ? Integer.parseInt(parts[3]) : 0;
        final int minutes = parts.length > 4 ? Integer.parseInt(parts[4]) : 0;
        final int seconds = parts.length > 5 ? Integer.parseInt(parts[5]) : 0;

        final Calendar c = Calendar.getInstance();
        c.set(year, month, day, hours, minutes, seconds);

        return c.getTime();
    }

    /**
     * The target is parsed when the binding is built, and a malformed argument throws at that
     * point. "To" counts down to the target and "from" counts up from it, and negative spans are
     * clamped to 0. TimeUnit.convert truncates, so 90 minutes in hours gives 1. The result is
     * published against a maximum of 1.
     */
    private ValueBinding createDurationValue(final String attributeName, final String dateStr, final boolean to, final TimeUnit unit) {
        return new ValueBinding(attributeName) {
            final Date target = parseDate(dateStr);

            @Override
            public void apply(SampleStore sampleStore) {
                long now = calendar.getTime().getTime();
                long targetTime = target.getTime();

                long duration = Math.max(0, to ? targetTime - now : now - targetTime);

                publish(sampleStore, unit.convert(duration, TimeUnit.MILLISECONDS), 1.d);
            }
        };
    }

    /**
     * Publishes the raw calendar field against the given maximum.
     */
    private ValueBinding createFieldValue(final String name, final int field, final double maxValue) {
        return new ValueBinding(name) {
            @Override
            public void apply(SampleStore sampleStore) {
                double value = calendar.get(field);
                publish(sampleStore, value, maxValue);
            }
        };
    }
}
