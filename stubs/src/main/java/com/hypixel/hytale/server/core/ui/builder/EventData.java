// Stand-in for the game server: the key/value pairs a page element sends when its binding fires.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EventData {
    private final Map<String, String> values = new LinkedHashMap<>();

    /** A key that starts with "@" holds a reference such as "#Id.Value" that the client fills in. */
    public static EventData of(String key, String value) { return new EventData().append(key, value); }

    public EventData append(String key, String value) { values.put(key, value); return this; }

    public Map<String, String> values() { return values; }

    @Override public String toString() { return values.toString(); }
}
