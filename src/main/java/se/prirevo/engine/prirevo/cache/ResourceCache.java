/*
 * Stores resource values in two levels, first by ResourceType and then by name, where each name
 * owns a ConfigVariantMap holding values put under ConfigSettingSet variations. The add methods
 * create missing levels on demand, pass the setting set to the shared ConfigSettingTracker, and
 * then store the value. The getters go through find and let the variant map resolve an int id,
 * casting the result to the type each getter returns. A type or name never added yields null, and
 * contains asks the same tracker about an id.
 */
package se.prirevo.engine.prirevo.cache;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import se.prirevo.engine.prirevo.resources.ConfigSettingSet;
import se.prirevo.engine.prirevo.resources.ConfigSettingTracker;
import se.prirevo.engine.prirevo.resources.ConfigVariantMap;
import se.prirevo.engine.prirevo.resources.ResourceType;
import se.prirevo.engine.prirevo.xml.AttributeValue;

public class ResourceCache {
    private final ConfigSettingTracker registry = new ConfigSettingTracker();
    /**
     * Filled lazily by addNumber and addText; callers choose the type there, so each getter's cast
     * depends on what was added under its type.
     */
    private EnumMap<ResourceType, Map<String, ConfigVariantMap>> valuesByType = new EnumMap<>(ResourceType.class);

    public void addNumber(ResourceType type, String name, ConfigSettingSet variations, Double value) {
        // Only numbers are rejected when null; addText stores a null value as given.
        if (value == null)
            throw new IllegalArgumentException("Cannot add null resource: " + name);

        Map<String, ConfigVariantMap> allNumbers = valuesByType.get(type);
        if (allNumbers == null) {
            allNumbers = new HashMap<>();
            valuesByType.put(type, allNumbers);
        }

        ConfigVariantMap versions = allNumbers.get(name);
        if (versions == null) {
            versions = new ConfigVariantMap();
            allNumbers.put(name, versions);
        }

        registry.apply(variations);
        versions.put(value, variations);
    }

    public boolean contains(int id) {
        return registry.track(id);
    }

    public String getText(String name, int id) {
        ConfigVariantMap allValues = find(ResourceType.TEXT, name);
        if (allValues != null) {
            // The cast holds only for names filled as text; a Double put under TEXT through
            // addNumber would throw ClassCastException here.
            return (String) allValues.resolve(id);
        }

        return null;
    }

    public String getTexture(String string, int id) {
        ConfigVariantMap allValues = find(ResourceType.TEXTURE, string);
        if (allValues != null) {
            return (String) allValues.resolve(id);
        }

        return null;
    }

    public Double getNumber(String name, int id) {
        ConfigVariantMap allNumbers = find(ResourceType.NUMBER, name);
        if (allNumbers != null) {
            return (Double) allNumbers.resolve(id);
        }

        return null;
    }

    public void addText(ResourceType type, String name, ConfigSettingSet settings, String value) {
        Map<String, ConfigVariantMap> allText = valuesByType.get(type);
        if (allText == null) {
            allText = new HashMap<>();
            valuesByType.put(type, allText);
        }

        ConfigVariantMap values = allText.get(name);
        if (values == null) {
            values = new ConfigVariantMap<String>();
            allText.put(name, values);
        }

        registry.apply(settings);
        values.put(value, settings);
    }

    public String getPrirevo(int id) {
        // The PRIREVO entry uses the type's own value as its name, so there is one per cache.
        ConfigVariantMap allValues = find(ResourceType.PRIREVO, ResourceType.PRIREVO.value);
        if (allValues != null) {
            return (String) allValues.resolve(id);
        }

        return null;
    }

    public Boolean getBoolean(String name, int id) {
        ConfigVariantMap allText = find(ResourceType.BOOLEAN, name);
        if (allText != null) {
            // Stored as text by the manifest parser, read with the layout's boolean syntax.
            String text = (String) allText.resolve(id);
            // For example "!yes" gives false, and "maybe" or "TRUE" gives null.
            return text == null ? null : AttributeValue.parse(text).asBoolean();
        }

        return null;
    }

    /**
     * Null either when nothing of this type was ever added or when the name is absent.
     */
    private ConfigVariantMap find(ResourceType type, String name) {
        Map<String, ConfigVariantMap> allOfTheType = valuesByType.get(type);
        if (allOfTheType != null) {
            return allOfTheType.get(name);
        }

        return null;
    }

    public void reset(IntPair range) {
    }


}
