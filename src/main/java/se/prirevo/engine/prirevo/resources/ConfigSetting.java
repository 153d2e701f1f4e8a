/*
 * Lists each config setting with a string key and its own single bit, from 1 << 0 to 1 << 24. Any
 * mix of settings therefore fits in one int mask, and membership in a category or a match is
 * tested with bitwise AND.
 */
package se.prirevo.engine.prirevo.resources;

public enum ConfigSetting {
	PORTRAIT("portrait", 1 << 0),
	LANDSCAPE("landscape", 1 << 1),
	SUMMER("summer", 1 << 2),
	AUTUMN("autumn", 1 << 3),
	WINTER("winter", 1 << 4),
	SPRING("spring", 1 << 5),
	DAWN("dawn", 1 << 6),
	DAY("day", 1 << 7),
	DUSK("dusk", 1 << 8),
	NIGHT("night", 1 << 9),
	CLEAR_SKY("clearSky", 1 << 10),
	FEW_CLOUDS("fewClouds", 1 << 11),
	CLOUDS("clouds", 1 << 12),
	HAZE("haze", 1 << 13),
	DRIZZLE("drizzle", 1 << 14),
	RAIN("rain", 1 << 15),
	THUNDERSTORM("thunderstorm", 1 << 16),
	SNOW("snow", 1 << 17),
	HAIL("hail", 1 << 18),
	WIND("wind", 1 << 19),
	STORM("storm", 1 << 20),
	CELSIUS("celsius", 1 << 21),
	FAHRENHEIT("fahrenheit", 1 << 22),
	TIME_FORMAT_24("timeFormat24", 1 << 23),
	TIME_FORMAT_12("timeFormat12", 1 << 24),
	;

	public final String key;
	public final int mask;

	ConfigSetting(String key, int mask) {
		this.key = key;
		this.mask = mask;
	}

	/**
	 * Linear, case-sensitive scan; an unknown key gives null.
	 */
	public static ConfigSetting fromKey(String key) {
		for (ConfigSetting value : values()) {
			if (value.key.equals(key)) {
				return value;
			}
		}
		return null;
	}
}
