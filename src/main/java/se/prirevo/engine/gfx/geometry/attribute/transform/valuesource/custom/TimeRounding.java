/*
 * Builds a time strategy chosen by a type string that turns a millisecond timestamp into a
 * millisecond amount. "duration" returns offset itself, while the "startOfEveryX…" kinds return
 * the distance from the timestamp to a unit boundary offset units after the start of the current
 * unit. create returns null when offset is null or the type is unknown, so callers must handle
 * null.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource.custom;

import java.util.concurrent.TimeUnit;

public abstract class TimeRounding {
    protected final int offset;

    public TimeRounding(int offset) {
        this.offset = offset;
    }

    public static TimeRounding create(String type, Integer offset) {
        if (offset == null) return null;
        switch (type) {
            case "duration":
                return new TimeRounding(offset) {
                    @Override
                    public long adjust(long from) {
                        // Ignores the timestamp and returns the configured offset.
                        return offset;
                    }
                };
            case "startOfEveryXSecond":
                return new TimeRounding(offset) {
                    @Override
                    public long adjust(long from) {
                        return roundToUnit(from, TimeUnit.SECONDS);
                    }
                };
            case "startOfEveryXMinute":
                return new TimeRounding(offset) {
                    @Override
                    public long adjust(long from) {
                        return roundToUnit(from, TimeUnit.MINUTES);
                    }
                };
            case "startOfEveryXHour":
                return new TimeRounding(offset) {
                    @Override
                    public long adjust(long from) {
                        return roundToUnit(from, TimeUnit.HOURS);
                    }
                };
            case "startOfEveryXDay":
                return new TimeRounding(offset) {
                    @Override
                    public long adjust(long from) {
                        return roundToUnit(from, TimeUnit.DAYS);
                    }
                };
            default:
                return null;
        }
    }

    /**
     * Example: from 90500 ms, SECONDS, offset 1 gives 90500/1000 = 90, then (90+1)*1000 − 90500 =
     * 500. Offset 0 gives −500, and integer division truncates toward zero for negative
     * timestamps.
     */
    protected long roundToUnit(long from, TimeUnit unit) {
        long unitInMillis = TimeUnit.MILLISECONDS.convert(1L, unit);
        return (from / unitInMillis + offset) * unitInMillis - from;
    }

    public abstract long adjust(long from);
}
