/*
 * Groups the settings into six disjoint categories, each holding the OR of its members' bits; for
 * example ORIENTATION is 1 | 2 = 3. Clearing and filling use these masks to replace or widen a
 * whole category at once.
 */
package se.prirevo.engine.prirevo.resources;

public enum ConfigSettingCategory {
	ORIENTATION(ConfigSetting.PORTRAIT, ConfigSetting.LANDSCAPE),
	SEASON(ConfigSetting.SUMMER, ConfigSetting.AUTUMN, ConfigSetting.WINTER, ConfigSetting.SPRING),
	DAY(ConfigSetting.DAWN, ConfigSetting.DAY, ConfigSetting.DUSK, ConfigSetting.NIGHT),
	WEATHER(ConfigSetting.CLEAR_SKY, ConfigSetting.FEW_CLOUDS, ConfigSetting.CLOUDS, ConfigSetting.HAZE,
			ConfigSetting.DRIZZLE, ConfigSetting.RAIN, ConfigSetting.THUNDERSTORM, ConfigSetting.SNOW,
			ConfigSetting.HAIL, ConfigSetting.WIND, ConfigSetting.STORM),
	TEMPERATURE(ConfigSetting.CELSIUS, ConfigSetting.FAHRENHEIT),
	TIME_FORMAT(ConfigSetting.TIME_FORMAT_24, ConfigSetting.TIME_FORMAT_12),
	;

	public final int mask;

	ConfigSettingCategory(ConfigSetting... settings) {
		int mask = 0;
		for (ConfigSetting setting : settings) {
			mask |= setting.mask;
		}
		this.mask = mask;
	}
}
