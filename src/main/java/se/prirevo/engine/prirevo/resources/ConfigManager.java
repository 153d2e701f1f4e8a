/*
 * Keeps one bitmask of the active config settings and passes each real change to the holder's
 * layout reload. initialize derives season and part of day from the clock, adds weather from
 * WeatherManager and the unit from TemperatureUnit, and reads the system clock format; set swaps
 * one setting inside its category. Both use the set's edit, clear/add, commit cycle. reloadLayout
 * is called only when a commit changes the mask, or whenever an orientation is set.
 */
package se.prirevo.engine.prirevo.resources;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

import se.prirevo.engine.prirevo.PrireVoHolder;
import se.prirevo.engine.prirevo.units.TemperatureUnit;
import se.prirevo.engine.utils.WeatherManager;

public class ConfigManager {
    private final ConfigSettingSet settings = new ConfigSettingSet();
    private PrireVoHolder holder;

    /**
     * initialize runs before any holder is set, so its first commit notifies nobody; the holder
     * sees the mask only after a later change.
     */
    public ConfigManager(Context context) {
        initialize(context);
    }

    /**
     * Returns the first category whose mask holds all of the setting's bits. Each ConfigSetting
     * constant is listed in exactly one category, so the scan finds it; for example RAIN gives
     * WEATHER.
     */
    private ConfigSettingCategory categoryOf(ConfigSetting setting) {
        for (ConfigSettingCategory category : ConfigSettingCategory.values()) {
            if ((category.mask & setting.mask) == setting.mask) {
                return category;
            }
        }
        return null;
    }

    public int getMask() {
        return settings.getMask();
    }

    public synchronized void setHolder(PrireVoHolder holder) {
        this.holder = holder;
    }

    public synchronized void set(ConfigSetting setting) {
        // An orientation setting notifies even when the mask is unchanged, and passes true so the
        // holder knows the orientation changed.
        boolean orientationChange = setting == ConfigSetting.PORTRAIT || setting == ConfigSetting.LANDSCAPE;
        // Clearing the category first keeps one value per category: setting LANDSCAPE while
        // PORTRAIT is active leaves only LANDSCAPE's bit.
        settings.edit().clear(categoryOf(setting)).add(setting);
        if (settings.commitChanges() || orientationChange) {
            notifyHolder(orientationChange);
        }
    }

    public synchronized void initialize(Context context) {
        // ORIENTATION is not cleared here, so it keeps the value from set. On the first call the
        // mask is 0, and commitChanges fills orientation with both bits.
        settings.edit()
                .clear(ConfigSettingCategory.SEASON)
                .clear(ConfigSettingCategory.DAY)
                .clear(ConfigSettingCategory.WEATHER)
                .clear(ConfigSettingCategory.TEMPERATURE)
                .clear(ConfigSettingCategory.TIME_FORMAT);

        Calendar now = Calendar.getInstance();
        // October and November have no case and fall to the default, AUTUMN, along with September.
        switch (now.get(Calendar.MONTH)) {
            case Calendar.DECEMBER:
            case Calendar.JANUARY:
            case Calendar.FEBRUARY:
                settings.add(ConfigSetting.WINTER);
                break;
            case Calendar.MARCH:
            case Calendar.APRIL:
            case Calendar.MAY:
                settings.add(ConfigSetting.SPRING);
                break;
            case Calendar.JUNE:
            case Calendar.JULY:
            case Calendar.AUGUST:
                settings.add(ConfigSetting.SUMMER);
                break;
            case Calendar.SEPTEMBER:
            default:
                settings.add(ConfigSetting.AUTUMN);
        }

        // HOUR_OF_DAY runs from 0 to 23, so hour 4 is NIGHT and hour 5 is DAWN.
        int hourOfDay = now.get(Calendar.HOUR_OF_DAY);
        // 00:00 - 4:59
        if (hourOfDay <= 4) {
            settings.add(ConfigSetting.NIGHT);
        }
        // 05:00 - 09:59
        else if (hourOfDay <= 9) {
            settings.add(ConfigSetting.DAWN);
        }
        // 10:00 - 17:59
        else if (hourOfDay <= 17) {
            settings.add(ConfigSetting.DAY);
        }
        // 18:00 - 21:59
        else if (hourOfDay <= 21) {
            settings.add(ConfigSetting.DUSK);
        }
        // 22:00 - 23:59
        else {
            settings.add(ConfigSetting.NIGHT);
        }

        settings.add(WeatherManager.getConfigSetting(context));
        settings.add(TemperatureUnit.load(context).setting);
        settings.add(DateFormat.is24HourFormat(context) ? ConfigSetting.TIME_FORMAT_24 : ConfigSetting.TIME_FORMAT_12);

        if (this.settings.commitChanges()) {
            notifyHolder(false);
        }
    }

	/**
	 * Passes the committed mask, not the pending one.
	 */
	private synchronized void notifyHolder(boolean orientationChanged) {
		if (holder != null) {
			holder.reloadLayout(settings.getMask(), orientationChanged);
		}
	}
}
