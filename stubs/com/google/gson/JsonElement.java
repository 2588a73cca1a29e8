// Stand-in for Gson's JsonElement: base of the small JSON tree below (objects, arrays, primitives; JSON null is Java null).
package com.google.gson;

public abstract class JsonElement {

    public JsonObject getAsJsonObject() {
        throw new IllegalStateException("Not a JSON Object: " + this);
    }

    public JsonArray getAsJsonArray() {
        throw new IllegalStateException("Not a JSON Array: " + this);
    }

    public String getAsString() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not a primitive: " + this);
    }

    public int getAsInt() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not a primitive: " + this);
    }

    public long getAsLong() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not a primitive: " + this);
    }

    public double getAsDouble() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not a primitive: " + this);
    }

    public boolean getAsBoolean() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not a primitive: " + this);
    }

    /** Writes compact JSON. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out);
        return out.toString();
    }

    abstract void write(StringBuilder out);

    static void write(StringBuilder out, JsonElement element) {
        if (element == null) {
            out.append("null");
        } else {
            element.write(out);
        }
    }

    static void writeString(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
