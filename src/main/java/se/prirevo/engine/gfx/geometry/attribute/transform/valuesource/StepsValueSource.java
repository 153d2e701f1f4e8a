/*
 * Turns a cumulative step counter into per-day counts, with today at index 0 of dailySteps,
 * yesterday at 1 and so on. Each day's count is stored under the key at the same index in
 * PreferenceUtils.STEP_KEYS, along with a running weekly total. onActivate starts the counter and
 * loads saved state. onResume and every step update first check for a day change and shift the
 * history, and onStepChanged then adds the difference from the last cumulative total. onDeactivate
 * stops the counter and saves today's count and the last total; the bindings publish today,
 * yesterday and this week.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

import android.content.Context;

import java.util.Arrays;
import java.util.Calendar;

import se.prirevo.engine.gfx.geometry.attribute.transform.StepCounter;
import se.prirevo.engine.gfx.geometry.attribute.transform.StepListener;
import se.prirevo.engine.utils.PreferenceUtils;

public class StepsValueSource extends ValueSource implements StepListener {

    private final StepCounter stepCounter;
    private Context context;

    /**
     * -1 means the stored day has not yet been read from preferences.
     */
    private int lastDayOfYear = -1;
    /**
     * Last cumulative total seen; -1 makes the next reported total the baseline, adding no steps.
     */
    private int lastStepCount = 0;

    private final int[] dailySteps = new int[PreferenceUtils.STEP_KEYS.length];
    private int weeklySteps = 0;

    StepsValueSource(Context context) {
        this.context = context;
        Arrays.fill(dailySteps, 0);

        stepCounter = new StepCounter(context);
        stepCounter.addListener(this);
    }

    private void loadState() {
        lastStepCount = PreferenceUtils.getInt(context, "stepsLastUpdate", -1);

        for (int i = 0; i < PreferenceUtils.STEP_KEYS.length; i++) {
            dailySteps[i] = PreferenceUtils.getInt(context, PreferenceUtils.STEP_KEYS[i], 0);
        }

        sumWeekSteps();
    }

    // Synchronized: called both on step updates and on resume
    private synchronized void checkDayRollover() {
        if (lastDayOfYear == -1) {
            // Not initialized
            lastDayOfYear = PreferenceUtils.getInt(context, "stepsLastUpdateDayOfYear", 0);
        }

        Calendar calendar = Calendar.getInstance();
        int currentDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        // A negative difference means the year changed. For example, last day 365 and today 2 in a
        // year whose predecessor is not divisible by 4 give -363 + 365 = 2 days.
        int daysSinceLastUpdate = currentDayOfYear - lastDayOfYear;
        if (daysSinceLastUpdate == 0) {
            return;
        } else if (daysSinceLastUpdate < 0) {
            int year = calendar.get(Calendar.YEAR);
            int daysInYear = (year - 1) % 4 == 0 ? 366 : 365;
            daysSinceLastUpdate += daysInYear;
        }

        // Starts a fresh baseline, so the first total after the day change adds nothing.
        lastStepCount = -1;

        shiftDailySteps(daysSinceLastUpdate);
        sumWeekSteps();

        lastDayOfYear = currentDayOfYear;
        PreferenceUtils.putInt(context, "stepsLastUpdateDayOfYear", lastDayOfYear);
    }

    private void sumWeekSteps() {
        weeklySteps = 0;
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // Maps DAY_OF_WEEK so Monday is 1 and Sunday is 7. On Wednesday (4) this gives 3 and sums
        // today plus the two days before it, so dailySteps needs at least 7 entries for Sunday.
        int today = day == 1 ? 7 : day - 1;
        for (int i = 0; i < today; i++) {
            weeklySteps += dailySteps[i];
        }
    }

    @Override
    protected void onActivate() {
        super.onActivate();
        stepCounter.start();
        loadState();
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        checkDayRollover();
    }

    @Override
    protected void onDeactivate() {
        super.onDeactivate();
        stepCounter.stop();

        // Only today and the baseline are saved here; shiftDailySteps already saved the older
        // days.
        PreferenceUtils.putInt(context, PreferenceUtils.STEP_KEYS[0], dailySteps[0]);
        PreferenceUtils.putInt(context, "stepsLastUpdate", lastStepCount);
    }

    @Override
    public void onStepChanged(int totalStepCount) {
        // Runs first so steps after a day change land in the new day's slot.
        checkDayRollover();

        if (lastStepCount == -1) {
            lastStepCount = totalStepCount;
        }

        int stepsSinceLastUpdate = totalStepCount - lastStepCount;
        // A total below the baseline, e.g. after the counter restarts, counts the whole total;
        // baseline 5000 and total 120 add 120, while total 5030 would add 30.
        if (stepsSinceLastUpdate < 0) {
            stepsSinceLastUpdate = totalStepCount;
        }

        lastStepCount = totalStepCount;

        dailySteps[0] += stepsSinceLastUpdate;
        weeklySteps += stepsSinceLastUpdate;
    }

    private void shiftDailySteps(int days) {
        if (days <= 0) {
            return;
        }

        // Shifting by at least the history length just clears every slot.
        if (days > PreferenceUtils.STEP_KEYS.length) {
            days = PreferenceUtils.STEP_KEYS.length;
        }

        // Walks from the oldest slot down, so each source is read before it is overwritten; with
        // days = 1, slot 1 takes slot 0 and slot 0 becomes 0.
        for (int src = PreferenceUtils.STEP_KEYS.length - 1; src >= 0; src--) {
            int dst = src - days;
            dailySteps[src] = dst < 0 ? 0 : dailySteps[dst];
            PreferenceUtils.putInt(context, PreferenceUtils.STEP_KEYS[src], dailySteps[src]);
        }
    }

    @Override
    protected ValueBinding createValue(ValueSourceRequest fieldRequest) {
        switch (fieldRequest.name) {
        case "steps":
            return new ValueBinding(fieldRequest.name) {
                @Override
                public void apply(SampleStore store) {
                    // Steps use Float.MAX_VALUE as range, so they have no meaningful upper bound.
                    publish(store, Math.max(dailySteps[0], 0), Float.MAX_VALUE);
                }
            };
        case "stepsYesterday":
            return new ValueBinding(fieldRequest.name) {
                @Override
                public void apply(SampleStore store) {
                    publish(store, Math.max(dailySteps[1], 0), Float.MAX_VALUE);
                }
            };
        case "stepsWeekly":
            return new ValueBinding(fieldRequest.name) {
                @Override
                public void apply(SampleStore store) {
                    publish(store, Math.max(weeklySteps, 0), Float.MAX_VALUE);
                }
            };
        default: throw new TypeNotSupportedException(fieldRequest.name, this);
        }
    }

}
