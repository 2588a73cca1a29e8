package evnedor.commons.utils;

public class NumberUtils extends org.apache.commons.lang3.math.NumberUtils {

    /**
     * Numbers are truncated by intValue. Unparsable strings, null and other types give 0.
     */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            return toInt((String) value, 0);
        }
        return 0;
    }

    /**
     * Follows the same rules as toInt, with a long result.
     */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            return toLong((String) value, 0L);
        }
        return 0L;
    }
}
