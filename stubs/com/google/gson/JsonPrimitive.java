// Stand-in for Gson's JsonPrimitive: a string, number or boolean; a Date is kept as its epoch milliseconds.
package com.google.gson;

import java.util.Date;
import java.util.Objects;

public final class JsonPrimitive extends JsonElement {

    private final Object value;

    public JsonPrimitive(String string) {
        value = Objects.requireNonNull(string);
    }

    public JsonPrimitive(Boolean bool) {
        value = Objects.requireNonNull(bool);
    }

    public JsonPrimitive(Number number) {
        value = Objects.requireNonNull(number);
    }

    public JsonPrimitive(Date date) {
        value = date.getTime();
    }

    @Override
    public String getAsString() {
        return value.toString();
    }

    @Override
    public int getAsInt() {
        // Trims first, unlike Gson, so " 5 " gives 5 here where Gson throws.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(getAsString().trim());
    }

    @Override
    public long getAsLong() {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(getAsString().trim());
    }

    @Override
    public double getAsDouble() {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(getAsString().trim());
    }

    @Override
    public boolean getAsBoolean() {
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(getAsString());
    }

    @Override
    void write(StringBuilder out) {
        if (value instanceof String) {
            writeString(out, (String) value);
        } else {
            out.append(value);
        }
    }
}
