package evnedor.android.utils;

import android.database.Cursor;

import java.util.Date;

public class DbUtils {
    /**
     * SQL NULL maps to null; otherwise the column holds epoch milliseconds.
     */
    public static Date getDate(Cursor cursor, int index) {
        if (cursor.isNull(index)) {
            return null;
        }
        return new Date(cursor.getLong(index));
    }

    public static Long getLong(Date date) {
        return date != null ? date.getTime() : null;
    }

    /**
     * Any non-zero value is true; this pairs with getInt.
     */
    public static boolean getBoolean(Cursor cursor, int index) {
        return cursor.getInt(index) != 0;
    }

    public static int getInt(boolean value) {
        return value ? 1 : 0;
    }
}
