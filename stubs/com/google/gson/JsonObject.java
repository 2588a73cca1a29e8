// Stand-in for Gson's JsonObject, with the extra typed getters this app's Gson fork has (getAsString("k"), getAsInt("k", def), ...).
package com.google.gson;

import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonObject extends JsonElement {

    // insertion order kept; a null value is JSON null
    private final Map<String, JsonElement> members = new LinkedHashMap<>();

    public void add(String property, JsonElement value) {
        members.put(property, value);
    }

    public void addProperty(String property, String value) {
        add(property, value == null ? null : new JsonPrimitive(value));
    }

    public void addProperty(String property, Number value) {
        add(property, value == null ? null : new JsonPrimitive(value));
    }

    public void addProperty(String property, Boolean value) {
        add(property, value == null ? null : new JsonPrimitive(value));
    }

    /** The member as a string; null when missing or JSON null. */
    public String getAsString(String property) {
        JsonElement e = members.get(property);
        return e == null ? null : e.getAsString();
    }

    /** The member as a number; throws when missing or JSON null. */
    public long getAsLong(String property) {
        return required(property).getAsLong();
    }

    public int getAsInt(String property) {
        return required(property).getAsInt();
    }

    public double getAsDouble(String property) {
        return required(property).getAsDouble();
    }

    /** The member as an int; def when missing, JSON null or not a number. */
    public int getAsInt(String property, int def) {
        JsonElement e = members.get(property);
        if (e == null) {
            return def;
        }
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    /** The member as a boolean; def when missing, JSON null or not a primitive. */
    public boolean getAsBoolean(String property, boolean def) {
        JsonElement e = members.get(property);
        if (e == null) {
            return def;
        }
        try {
            return e.getAsBoolean();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    /** The member as an array; null when missing or JSON null. */
    public JsonArray getAsJsonArray(String property) {
        // A wrong type throws IllegalStateException here; Gson's cast throws ClassCastException,
        // also for JSON null.
        JsonElement e = members.get(property);
        return e == null ? null : e.getAsJsonArray();
    }

    /** The member as an object; null when missing or JSON null. */
    public JsonObject getAsJsonObject(String property) {
        // As above: Gson throws ClassCastException here instead.
        JsonElement e = members.get(property);
        return e == null ? null : e.getAsJsonObject();
    }

    @Override
    public JsonObject getAsJsonObject() {
        return this;
    }

    private JsonElement required(String property) {
        JsonElement e = members.get(property);
        if (e == null) {
            throw new IllegalStateException("No value for \"" + property + "\" in " + this);
        }
        return e;
    }

    @Override
    void write(StringBuilder out) {
        out.append('{');
        boolean first = true;
        for (Map.Entry<String, JsonElement> entry : members.entrySet()) {
            if (!first) {
                out.append(',');
            }
            first = false;
            writeString(out, entry.getKey());
            out.append(':');
            write(out, entry.getValue());
        }
        out.append('}');
    }
}
