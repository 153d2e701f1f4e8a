/*
 * Pairs each temperature unit with its config setting and one physical range: -100 to 100 °C
 * equals -148 to 212 °F. The user's choice is stored in shared preferences as the constant's
 * ordinal.
 */
package se.prirevo.engine.prirevo.units;

import android.content.Context;

import java.util.Locale;

import se.prirevo.engine.prirevo.resources.ConfigSetting;
import se.prirevo.engine.utils.PreferenceUtils;

public enum TemperatureUnit {
	CELSIUS(ConfigSetting.CELSIUS, -100, 100),
	FAHRENHEIT(ConfigSetting.FAHRENHEIT, -148, 212),
	;

	public final ConfigSetting setting;
	public final float minValue;
	public final float maxValue;

	TemperatureUnit(ConfigSetting setting, float minTemp, float maxTemp) {
		this.setting = setting;
		this.minValue = minTemp;
		this.maxValue = maxTemp;
	}

	public static void save(Context context, TemperatureUnit temperatureUnit) {
		// Reordering the constants would change what stored ordinals mean.
		PreferenceUtils.putInt(context, "temperatureUnit", temperatureUnit.ordinal());
	}

	public static TemperatureUnit load(Context context) {
		int ordinal = PreferenceUtils.getInt(context, "temperatureUnit", -1);
		// A missing value (-1) or an out-of-range value falls back to the locale default.
		if (ordinal < 0 || ordinal >= values().length) {
			return defaultForLocale();
		}

		return values()[ordinal];
	}

	private static TemperatureUnit defaultForLocale() {
		String defaultCountry = Locale.getDefault().getCountry();
		// Only a US country code selects Fahrenheit.
		if (defaultCountry.equals(Locale.US.getCountry())) {
			return FAHRENHEIT;
		}
		return CELSIUS;
	}
}
