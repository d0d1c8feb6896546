/*
 * The keys here are plain names such as type, session and dimension1. The Google Analytics
 * builders use the SDK's own parameter keys, which begin with an ampersand.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders: each builds the hit as a map of parameters that
 * the stand-in Tracker logs.
 */
public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mHit = new HashMap<>();

        HitBuilder(String type) {
            mHit.put("type", type);
        }

        @SuppressWarnings("unchecked")
        T set(String key, String value) {
            mHit.put(key, value);
            return (T) this;
        }

        public T setNewSession() {
            return set("session", "start");
        }

        public T setCustomDimension(int index, String dimension) {
            return set("dimension" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }

        public EventBuilder setValue(long value) {
            return set("value", Long.toString(value));
        }
    }
}
