/* Stand-in for Google Analytics v3's hit builder: it builds the event's fields as a map. */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.fields.put("category", category);
        builder.fields.put("action", action);
        builder.fields.put("label", label);
        builder.fields.put("value", String.valueOf(value));
        return builder;
    }

    public Map<String, String> build() {
        return fields;
    }
}
