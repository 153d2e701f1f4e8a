/*
 * Turns the wall clock into named values for bindings. Each update first sets the instance's
 * Calendar to the current time and then runs the base update. Each binding made by createValue
 * reads that Calendar and publishes its value with the bound taken from the shared scales map. The
 * hour bindings also read the static is24Hour flag, which onResume refreshes from the system
 * setting. A fractional name and its Int variant read the same fields, and the Int variant drops
 * the smaller units.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Publishes fields of the current wall-clock time. Each binding sends its value with the upper
 * bound stored under its own name in scales.
 */
public class ClockValueSource extends ValueSource {
    /**
     * Static and shared by every instance. configureHourFormat rewrites the "hour" and "hourInt"
     * bounds at runtime. Every name handled in createValue needs an entry here, or its binding
     * reads null.
     */
    public static final Map<String, Float> scales = new HashMap<>();
    static {
        // Upper bound of each time value, passed along when publishing
        scales.put("millisOfSecond",  1000.0f);
        scales.put("secondOfMinute",  60.0f  );
        // Each Int variant shares the bound of its fractional counterpart, so both scale alike;
        // for example, 30.5 s and 30 s are both published against 60.
        scales.put("secondOfMinuteInt",  60.0f  );
        scales.put("minuteOfHour",    60.0f  );
        scales.put("minuteOfHourInt",    60.0f  );
        scales.put("secondOfHour",    3600.0f);
        scales.put("secondOfHourInt",    3600.0f);
        scales.put("hourOfDay",       24.0f  );
        scales.put("hourOfDayInt",       24.0f  );
        scales.put("hourOfDay12",     12.0f  );
        scales.put("hourOfDay12Int",     12.0f  );
        scales.put("hour",            24f    );
        scales.put("hourInt",            24f    );
        scales.put("seconds",         3.250368E10f  );
        scales.put("secondsInt",         3.250368E10f  );
        scales.put("amPm",            1f);
    }

    /**
     * Belongs to each instance, unlike scales and is24Hour. Its time zone and locale are those
     * that Calendar.getInstance() uses when the object is built.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * MINUTE and SECOND are whole values from 0 to 59.
     */
    private int getMinute()         { return calendar.get(Calendar.MINUTE); }
    private int getSecond()         { return calendar.get(Calendar.SECOND); }
    /**
     * Fractional 12-hour value from 0 up to under 12. For example, 3:30:00 gives 3.5.
     */
    private double getHour12Precise()    { return getHour12() + getMinutePrecise() / 60.0; }
    /**
     * Example: 13:45:00 gives 13.75, and the range is 0 up to under 24.
     */
    private double getHour24Precise()    { return getHour24() + getMinutePrecise() / 60.0; }
    /**
     * Calendar.HOUR is 0 for the first hour after midnight and after noon, so those times are
     * lifted by 12. For example, 0:15 and 12:15 both give 12.25, and the range is 1 up to under
     * 13.
     */
    private double getHour24Adjusted()    { double result = getHour12Precise(); return result < 1.0 ? result + 12.0 : result; }
    /**
     * Includes seconds and milliseconds. For example, 12 min 30.5 s gives about 12.508.
     */
    private double getMinutePrecise(){ return getMinute() + getSecondPrecise() / 60.0; }
    /**
     * Example: 30 s and 500 ms give 30.5.
     */
    private double getSecondPrecise(){ return getSecond() + getMillis()        / 1000.0;   }
    /**
     * Calendar.HOUR runs from 0 to 11 and is 0 during both the midnight hour and the noon hour.
     */
    private int getHour12()         { return calendar.get(Calendar.HOUR);   }
    /**
     * Runs from 0 to 23.
     */
    private int getHour24()         { return calendar.get(Calendar.HOUR_OF_DAY);  }
    /**
     * Shows the 0 hour as 12, so values run 1 to 12.
     */
    private int getHour12NonZero() { int result = getHour12(); return result == 0 ? 12 : result; }
    /**
     * Runs from 0 to 999, so millisOfSecond stays below its bound of 1000.
     */
    private int getMillis()         { return calendar.get(Calendar.MILLISECOND);}

    @Override
    public void update(SampleStore store) {
        // The time must be set before super.update runs, so every value published in this update
        // reads the same instant.
        calendar.setTimeInMillis(System.currentTimeMillis());
        super.update(store);
    }
    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Reads the system 12/24-hour setting again on each resume, so a change made while paused
        // is applied.
        configureHourFormat(context);
    }
    /**
     * Sets the flag and the "hour"/"hourInt" bounds together, so a published hour and its bound
     * always follow the same format.
     */
    public static void configureHourFormat(Context context) {
        // The flag and the bounds are static, so one call changes every instance and every
        // existing binding. The bindings read both on each apply, so nothing has to be rebuilt.
        is24Hour = DateFormat.is24HourFormat(context);
        if (is24Hour) {
            scales.put("hour", 24f); // Default
            scales.put("hourInt", 24f); // Default
        } else {
            scales.put("hour", 12f);
            scales.put("hourInt", 12f);
        }
    }
    /**
     * Stays in 24-hour mode until configureHourFormat first runs.
     */
    private static boolean is24Hour = true;

    @Override
    protected ValueBinding createValue(ValueSourceRequest fieldRequest) {
        // Each case returns a new anonymous binding, and apply looks up the bound by attributeName
        // each time it publishes. A bound changed by configureHourFormat therefore takes effect
        // from the next update.
        switch (fieldRequest.name) {
            case "millisOfSecond":
                return new ValueBinding(fieldRequest.name) {
                    @Override
                    public void apply(SampleStore store) {
                        // Example: 500 ms publishes 500 with a bound of 1000.
                        publish(store, getMillis(), scales.get(attributeName));
                    }
                };
            case "secondOfMinute":
                return new ValueBinding(fieldRequest.name) {
                    @Override
                    public void apply(SampleStore store) {
                        // Example: 30 s and 250 ms publish 30.25 of 60.
                        publish(store, getSecondPrecise(), scales.get(attributeName));
                    }
                };
            case "secondOfMinuteInt":
                return new ValueBinding(fieldRequest.name) {
                    @Override
                    public void apply(SampleStore store) {
                        // Whole seconds only, so 30.25 s publishes 30.
                        publish(store, getSecond(), scales.get(attributeName));
                    }
                };
            case "minuteOfHour":
                return new ValueBinding(fieldRequest.name) {
                    @Override
                    public void apply(SampleStore store) {
                        // Example: 12 min 30 s gives 12.5 of 60.
                        publish(store, getMinutePrecise(), scales.get(attributeName));
                    }
                };
            case "minuteOfHourInt":
                return new ValueBinding(fieldRequest.name) {
                    @Override
                    public void apply(SampleStore store) {
                        // Whole minutes only, so 12 min 59 s still publishes 12.
                        publish(store, getMinute(), scales.get(attributeName));
                    }
                };
            case "secondOfHour":
                return new ValueBinding(fieldRequest.name) {
                    @Override
                    public void apply(SampleStore store) {
                        // For example, 12 min 30.5 s gives 750.5.
                        publish(store, 60.0 * getMinute() + getSecondPrecise(), scales.get(attributeName));
                    }
                };
            case "secondOfHourInt":
                return new ValueBinding(fieldRequest.name) {
                    @Override
                    public void apply(SampleStore store) {
                        // Milliseconds are dropped, so 12 min 30.5 s gives 750.
                        publish(store, 60.0 * getMinute() + getSecond(), scales.get(attributeName));
                    }
                };
            case "hourOfDay":
                return new ValueBinding(fieldRequest.name) {
                    @Override
                    public void apply(SampleStore store) {
                        // Example: 13:45 gives 13.75 of 24.
                        publish(store, getHour24Precise(), scales.get(attributeName));
                    }
                };
            case "hourOfDayInt":
                return new ValueBinding(fieldRequest.name) {
                    @Override
                    public void apply(SampleStore store) {
                        // Example: 13:45 gives 13.
                        publish(store, getHour24(), scales.get(attributeName));
                    }
                };
            case "hourOfDay12":
                return new ValueBinding(fieldRequest.name) {
                    @Override
                    public void apply(SampleStore store) {
                        // Example: 13:45 gives 1.75 of 12, and both 0:45 and 12:45 give 0.75.
                        publish(store, getHour12Precise(), scales.get(attributeName));
                    }
                };
            case "hourOfDay12Int":
                return new ValueBinding(fieldRequest.name) {
                    @Override
                    public void apply(SampleStore store) {
                        // Example: 13:45 gives 1, and noon gives 0.
                        publish(store, getHour12(), scales.get(attributeName));
                    }
                };
            case "hour":
                return new ValueBinding(fieldRequest.name) {
                    @Override
                    public void apply(SampleStore store) {
                        // 24-hour mode publishes 0 up to under 24. 12-hour mode publishes 1 up to
                        // under 13, so neither mode shows a 0 hour.
                        if (is24Hour) {
                            publish(store, getHour24Precise(), scales.get(attributeName));
                        } else {
                            // Example: 13:45 gives 1.75, and 0:30 gives 12.5.
                            publish(store, getHour24Adjusted(), scales.get(attributeName));
                        }
                    }
                };
            case "hourInt":
                return new ValueBinding(fieldRequest.name) {
                    @Override
                    public void apply(SampleStore store) {
                        if (is24Hour) {
                            // Example: 13:45 gives 13, and midnight gives 0.
                            publish(store, getHour24(), scales.get(attributeName));
                        } else {
                            // Example: 13:45 gives 1, and both noon and midnight give 12.
                            publish(store, getHour12NonZero(), scales.get(attributeName));
                        }
                    }
                };
            case "seconds":
                return new ValueBinding(fieldRequest.name) {
                    @Override
                    public void apply(SampleStore store) {
                        // Fractional seconds since the Unix epoch.
                        publish(store, calendar.getTimeInMillis() / 1000.0, scales.get(attributeName));
                    }
                };
            case "secondsInt":
                return new ValueBinding(fieldRequest.name) {
                    @Override
                    public void apply(SampleStore store) {
                        // Long division drops the milliseconds before publishing.
                        publish(store, calendar.getTimeInMillis() / 1000, scales.get(attributeName));
                    }
                };
            case "amPm":
                return new ValueBinding(fieldRequest.name) {
                    @Override
                    public void apply(SampleStore store) {
                        // 0 for AM and 1 for PM, matching the bound of 1.
                        publish(store, calendar.get(Calendar.AM_PM) == Calendar.AM ? 0 : 1, scales.get(attributeName));
                    }
                };

            // A name with no case here is rejected instead of bound.
            default: throw new TypeNotSupportedException(fieldRequest.name, this);
        }
    }

}
