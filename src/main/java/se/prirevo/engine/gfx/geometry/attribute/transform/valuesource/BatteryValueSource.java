/*
 * Publishes the battery level and charging state from ACTION_BATTERY_CHANGED broadcasts. The
 * receiver stores the latest values in fields, and the bindings publish those fields on each
 * update. It is registered on resume only while inactive and unregistered on pause only while
 * active. The active check runs before the base class toggles the flag, so repeated resume or
 * pause calls do not register or unregister twice.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.valuesource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryValueSource extends ValueSource {
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            final float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Float operands avoid integer division, so level 45 with scale 100 gives 45 percent.
            batteryLevel = level / scale * 100f;
            final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery also counts as charging.
            final boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            charging = isCharging ? 1.d : 0.d;
        }
    };
    private float batteryLevel;
    private double charging;

    @Override
    public void onResume(Context context) {
        if (!active) {
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        super.onResume(context);
    }

    @Override
    public void onPause(Context context) {
        if (active) {
            context.unregisterReceiver(receiver);
        }
        super.onPause(context);
    }

    @Override
    protected ValueBinding createValue(ValueSourceRequest valueSource) {
        switch (valueSource.name) {
            case "battery":
                return new ValueBinding(valueSource.name) {
                    @Override
                    public void apply(SampleStore sampleStore) {
                        // The percentage is published against a maximum of 100.
                        publish(sampleStore, batteryLevel, 100.d);
                    }
                };
            case "isCharging":
                return new ValueBinding(valueSource.name) {
                    @Override
                    public void apply(SampleStore sampleStore) {
                        // The 0 or 1 flag is passed in both value positions of addSample, instead
                        // of going through publish.
                        sampleStore.addSample(attributeName, charging, charging);
                    }
                };
            default:
                throw new TypeNotSupportedException(valueSource.name, this);
        }
    }
}
