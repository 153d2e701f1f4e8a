/*
 * Holds the committed settings mask plus a pending copy used while editing. edit copies the mask
 * into pending, clear and add change pending, and commitChanges publishes it. Equality and hashing
 * use only the committed mask, so two sets with the same settings act as the same map key.
 * matchScore rates how much of a given mask this set covers.
 */
package se.prirevo.engine.prirevo.resources;

/**
 * Changes go through edit(), then clear()/add(), then commitChanges(). Only the commit replaces
 * the active mask.
 */
public class ConfigSettingSet {
	private int pending = 0;
	private int mask = 0;
	private boolean editing = false;

	/**
	 * Every category's bits are on, so matchScore returns 1 for any mask built from defined
	 * settings.
	 */
	public static ConfigSettingSet withAllCategories() {
		ConfigSettingSet settings = new ConfigSettingSet();
		int defaultMask = 0;
		for (ConfigSettingCategory category : ConfigSettingCategory.values()) {
			defaultMask |= category.mask;
		}
		settings.mask = defaultMask;
		return settings;
	}

	// Returns true if the mask was different from the previous one
	public synchronized boolean commitChanges() {
		if (!editing) {
			throw new IllegalStateException("Config not in editable mode. Did you forget to call edit()?");
		}

		// All categories are required
		for (ConfigSettingCategory category : ConfigSettingCategory.values()) {
			// A category left with no bits gets all of them, meaning any value. For example, a
			// fresh set with only SUMMER added commits with every orientation, part-of-day,
			// weather, unit and time-format bit set.
			if ((pending & category.mask) == 0) {
				pending |= category.mask;
			}
		}

		boolean changed = false;
		if (mask != pending) {
			mask = pending;
			changed = true;
		}

		pending = 0;
		editing = false;
		return changed;
	}

	public synchronized ConfigSettingSet edit() {
		pending = mask;
		editing = true;
		return this;
	}

	public int getMask() {
		return mask;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ConfigSettingSet)) {
			return false;
		}
		return ((ConfigSettingSet) o).mask == mask;
	}

	@Override
	public int hashCode() {
		return mask;
	}

	public boolean containsCategory(ConfigSettingCategory category) {
		return ((mask & category.mask) == category.mask);
	}

	public ConfigSettingSet add(ConfigSetting setting) {
		if (!editing) {
			throw new IllegalStateException("Config not in editable mode. Did you forget to call edit()?");
		}
		pending |= setting.mask;
		return this;
	}

	public synchronized ConfigSettingSet clear(ConfigSettingCategory category) {
		if (!editing) {
			throw new IllegalStateException("Config not in editable mode. Did you forget to call edit()?");
		}
		// XOR with the category bits that are on turns exactly those bits off; the result equals
		// pending & ~category.mask.
		pending ^= (pending & category.mask);
		return this;
	}

	public float matchScore(int settings) {
		ConfigSetting[] settingsList = ConfigSetting.values();
		int matched = this.mask & settings;

		// An empty argument mask also lands here and returns 1.
		if (matched == settings) {
			return 1;
		}

		// Otherwise the score is the number of matched settings over the number of settings in the
		// argument. A mask holding SUMMER and DAY, scored against SUMMER | NIGHT, gives 1 / 2 =
		// 0.5.
		float score = 0;
		float validCount = 0;
		for (ConfigSetting setting : settingsList) {
			if ((setting.mask & matched) == setting.mask) {
				score++;
				validCount++;
			} else if ((setting.mask & settings) == setting.mask) {
				validCount++;
			}
		}
		return score / validCount;
	}
}
