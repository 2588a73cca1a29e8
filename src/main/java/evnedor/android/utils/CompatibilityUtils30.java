package evnedor.android.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import evnedor.android.BuildConfig;

import java.io.File;

public class CompatibilityUtils30 {
    /**
     * The authority is the application id plus ".provider", and it must match the declared
     * FileProvider.
     */
    public static Uri getUriFromFile(Context context, File file) {
        return FileProvider.getUriForFile( context,
                BuildConfig.APPLICATION_ID + ".provider",
                file);
    }
}
