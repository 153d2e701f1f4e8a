/*
 * Stores values keyed by the settings they apply to, and picks the one whose settings best cover a
 * given state mask.
 */
package se.prirevo.engine.prirevo.resources;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigVariantMap<T> {
	private Map<ConfigSettingSet, T> variants = new LinkedHashMap<>();

	public void put(T value, ConfigSettingSet settings) {
		// Keys compare by mask, so a second value for the same settings replaces the first but
		// keeps its place in insertion order.
		variants.put(settings, value);
	}

	public T resolve(int currentState) {
		if (variants.size() == 0) {
			return null;
		} else if (variants.size() == 1) {
			return variants.values().iterator().next();
		}

		float bestMatchPercentage = -1;
		T bestMatch = null;
		for (Map.Entry<ConfigSettingSet, T> entry : variants.entrySet()) {
			float matchPercentage = entry.getKey().matchScore(currentState);
			if (matchPercentage == 1) { // Perfect match
				return entry.getValue();
			} else if (matchPercentage > bestMatchPercentage) {
				bestMatchPercentage = matchPercentage;
				bestMatch = entry.getValue();
			}
		}
		return bestMatch;
	}
}
