package se.prirevo.engine.prirevo.resources;

public class ConfigSettingTracker {
	private int mask = 0;
	private int lastMask = 0;

	/**
	 * The tracker ends up watching only the categories that this set does not fully contain.
	 */
	public void apply(ConfigSettingSet settingSet) {
		for (ConfigSettingCategory category : ConfigSettingCategory.values()) {
			// Track only the categories the set does not fully contain.
			if (!settingSet.containsCategory(category))
				addCategory(category);
		}
	}

	// Returns true if the filtered mask was different from the previous one
	public boolean track(int settingMask) {
		// Bits outside the watched categories are dropped first, so a change there never reports
		// true.
		settingMask = filter(settingMask);
		if (settingMask == lastMask)
			return false;
		// lastMask starts at 0, so a first filtered mask of 0 reports no change.
		lastMask = settingMask;
		return true;
	}

	public int filter(int settingMask) {
		return settingMask & mask;
	}

	private void addCategory(ConfigSettingCategory category) {
		mask |= category.mask;
	}
}
