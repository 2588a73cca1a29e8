package evnedor.android.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Date;

public class JsonUtils {
    /**
     * Null maps to null and JsonElement passes through. Any type not listed, such as Double,
     * throws RuntimeException.
     */
    public static JsonElement toJsonElement(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (value instanceof String[]) {
            return toJsonElement((String[]) value);
        } else if (value instanceof String) {
            return new JsonPrimitive((String) value);
        } else if (value instanceof Date) {
            return new JsonPrimitive((Date) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Byte) {
            return new JsonPrimitive((Byte) value);
        } else if (value instanceof Integer) {
            return new JsonPrimitive((Integer) value);
        } else if (value instanceof Long) {
            return new JsonPrimitive((Long) value);
        }

        throw new RuntimeException("Tipo não suportado: " + value.getClass());
    }

    /**
     * A single value becomes a plain string primitive, not a one-element array. Null or empty
     * gives null.
     */
    public static JsonElement toJsonElement(String[] value) {
        if ((value == null) || (value.length == 0)) {
            return null;
        }

        if (value.length == 1) {
            return new JsonPrimitive(value[0]);
        }

        return createArray(value);
    }

    /**
     * Null gives null, while an empty varargs gives an empty array.
     */
    public static JsonArray createArray(String... values) {
        if (values == null) {
            return null;
        }
        JsonArray jarray = new JsonArray();
        for (String value : values) {
            jarray.add(value);
        }
        return jarray;
    }
}
