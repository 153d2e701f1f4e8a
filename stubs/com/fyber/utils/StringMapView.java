// Stand-in for the Fyber SDK's string view of an object map (the Fyber SDK is not served).
package com.fyber.utils;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class StringMapView extends AbstractMap<String, String> {
    private final Map<String, Object> map;

    public StringMapView(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        Map<String, String> strings = new HashMap<>();
        for (Entry<String, Object> e : map.entrySet()) {
            strings.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return strings.entrySet();
    }
}
