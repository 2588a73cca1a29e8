package evnedor.commons.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Locale;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * Form-encodes as UTF-8, so spaces become '+'. Null gives an empty string.
     */
    public static String encodeUrlParam(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8.
            throw new IllegalStateException(e);
        }
    }

    public static String metersToDisplay(int metros) {
        // Values below 1000, negatives included, are shown in whole meters.
        if (metros < 1000) {
            return metros + " m";
        }
        // The Brazilian locale uses a decimal comma: 1500 gives "1,5 km".
        return String.format(new Locale("pt", "BR"), "%.1f km", metros / 1000.0);
    }

    /**
     * Blank counts as zero. "0.00" is zero, and non-numeric text is not.
     */
    public static boolean isZero(String value) {
        if (isBlank(value)) {
            return true;
        }
        try {
            return new BigDecimal(value.trim()).signum() == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
