package evnedor.android.utils;

import android.content.Context;
import android.graphics.Typeface;

import evnedor.android.R;
import evnedor.commons.utils.FileUtils;

import java.io.File;

/**
 * Each font is loaded once and cached in a static field for the process lifetime.
 */
public class FontUtils {
    private static Typeface fontAwesome;
    private static Typeface nunitoRegular;

    public static Typeface getNunitoRegular(Context context) {
        if (nunitoRegular == null) {
            nunitoRegular = getFontFromRes(context, R.raw.nunito_regular);
        }
        return nunitoRegular;
    }

    public static Typeface getFontAwesome(Context context) {
        if (fontAwesome == null) {
            fontAwesome = getFontFromRes(context, R.raw.fontawesome_webfont);
        }
        return fontAwesome;
    }


    /**
     * The raw resource is copied to a cache file so it can be loaded by path. Any failure falls
     * back to Typeface.DEFAULT.
     */
    private static Typeface getFontFromRes(Context context, int resource) {
        Typeface typeface;
        try {
            // Create a temporary file to write the TTF file from the resource,
            // then load it into Typeface and return the Typeface
            File outputDir = context.getCacheDir();
            File outputFile = File.createTempFile("font", ".ttf", outputDir);

            FileUtils.copyInputStreamToFile(context.getResources().openRawResource(resource), outputFile);
            try {
                typeface = Typeface.createFromFile(outputFile);
            } finally {
                // Guarantee the temporary file is removed
                if (outputFile.exists()) {
                    if (!outputFile.delete()) {
                        // If immediate deletion fails, the file is deleted at VM exit.
                        outputFile.deleteOnExit();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            typeface = Typeface.DEFAULT;
        }
        return typeface;
    }
}
