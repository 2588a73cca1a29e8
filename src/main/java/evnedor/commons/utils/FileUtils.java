package evnedor.commons.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

public class FileUtils extends org.apache.commons.io.FileUtils {
    /**
     * Matches a percent sign not followed by two hex digits, as in "50%" or "%zz".
     */
    private static final Pattern INVALID_ESCAPE = Pattern.compile("%(?![0-9A-Fa-f]{2})");

    /**
     * Drops the query, then keeps the last path segment. For example, "a/b%20c.pdf?id=3" gives "b
     * c.pdf", and null gives null.
     */
    public static String getFileName(String pathOrUrl) {
        if (pathOrUrl == null) {
            return null;
        }
        String name = pathOrUrl;
        int pos = name.indexOf('?');
        if (pos >= 0) {
            name = name.substring(0, pos);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        // A name with a malformed escape is returned undecoded.
        return INVALID_ESCAPE.matcher(name).find() ? name : Uri.decode(name);
    }

    public static String getFileExtensionWithoutDot(String pathOrUrl) {
        String name = getFileName(pathOrUrl);
        if (name == null) {
            return "";
        }
        int pos = name.lastIndexOf('.');
        // "a.tar.gz" gives "gz". A name without a dot, or a null input, gives an empty string.
        return pos >= 0 ? name.substring(pos + 1) : "";
    }

    public static String getMimeTypeByExt(String ext) {
        if (StringUtils.isBlank(ext)) {
            return null;
        }
        // Lowercased with the ROOT locale so "PDF" matches the table.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
    }

    public static File delete(File file) {
        deleteQuietly(file);
        return file;
    }
}
