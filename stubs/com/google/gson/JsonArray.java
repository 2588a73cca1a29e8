// Stand-in for Gson's JsonArray, with the extra index getters this app's Gson fork has (getAsJsonObject(i), getAsString(i)).
package com.google.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Gson, getAsString() and the like throw even for a one-item array.
 */
public final class JsonArray extends JsonElement {

    // a null item is JSON null
    private final List<JsonElement> elements = new ArrayList<>();

    public void add(JsonElement element) {
        elements.add(element);
    }

    public void add(String string) {
        elements.add(string == null ? null : new JsonPrimitive(string));
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /** The item as an object; null when it is JSON null. */
    public JsonObject getAsJsonObject(int index) {
        JsonElement e = elements.get(index);
        return e == null ? null : e.getAsJsonObject();
    }

    /** The item as a string; null when it is JSON null. */
    public String getAsString(int index) {
        JsonElement e = elements.get(index);
        return e == null ? null : e.getAsString();
    }

    @Override
    public JsonArray getAsJsonArray() {
        return this;
    }

    @Override
    void write(StringBuilder out) {
        out.append('[');
        for (int i = 0; i < elements.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            write(out, elements.get(i));
        }
        out.append(']');
    }
}
