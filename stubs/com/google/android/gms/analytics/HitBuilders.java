// Stand-in for Google Analytics' hit builders (their implementation is not served): a hit is a map
// of its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> fields = new HashMap<>();

        @SuppressWarnings("unchecked")
        protected T put(String key, String value) {
            fields.put(key, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String value) {
            // The key is "dimension" plus the index here, unlike Google Analytics, which keys
            // custom dimensions by its own "&cd" parameter names.
            return put("dimension" + index, value);
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            put("type", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            return put("category", category);
        }

        public EventBuilder setAction(String action) {
            return put("action", action);
        }

        public EventBuilder setLabel(String label) {
            return put("label", label);
        }

        public EventBuilder setValue(long value) {
            return put("value", String.valueOf(value));
        }
    }
}
