package evnedor.android.utils;

import android.database.Cursor;

/**
 * Holds one calendar row, read by column position: id, time zone, account name, display name.
 */
public class Calendar {
    private final long id;
    private final String timeZone;
    private final String accountName;
    private final String displayName;

    /**
     * The cursor must already be on a row.
     */
    public Calendar(Cursor cursor) {
        id = cursor.getLong(0);
        timeZone = cursor.getString(1);
        accountName = cursor.getString(2);
        displayName = cursor.getString(3);
    }

    public long getId() {
        return id;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
