/*
 * Turns the result of a WebView file chooser into the Uri array that the WebView file callback
 * expects. doFileChooserUpload picks the source: every ClipData item for a multi-select, the
 * intent's data Uri for a single pick, or the camera photo file when no data came back. Each
 * candidate goes through checkNormalizeImage, which queries it through the content resolver. For
 * unreadable, unsupported or empty files it shows an alert on the hosting EvneDorActivity, and it
 * downscales images into a temp JPEG. doFileChooserCancel answers the callback with null, and
 * getTitleFileUpload picks the chooser title.
 */
package evnedor.android.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;

import evnedor.android.R;
import evnedor.android.activities.EvneDorActivity;
import evnedor.android.core.EvneDorUtils;
import evnedor.commons.utils.FileUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class UploadWebViewUtils {

    private static final String TAG = "UploadWebViewUtils";

    public static void doFileChooserUpload(Context context, Intent intent, ValueCallback<Uri[]> filePathCallback, File imageFile) {
        if (filePathCallback != null) {
            List<Uri> resultsList = new ArrayList<>();
            // ClipData is checked first, so a multi-select that also carries data is handled item
            // by item. Items get no mime type or name, so the cursor has to supply them.
            if (intent != null && intent.getClipData() != null) {
                // Multiple files were selected
                for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                    checkNormalizeImage(context,
                            resultsList,
                            intent.getClipData().getItemAt(i).getUri(),
                            null,
                            null);
                }

            } else if ((intent != null && (intent.getData() != null || intent.getClipData() != null)) || imageFile == null) {
                // This branch runs when the intent has data, or when there is no photo file at
                // all. The mime type and name are guessed from the data string's extension, so a
                // Uri the resolver cannot describe can still pass. With no intent and no photo
                // file, nothing is added.
                if (intent != null && intent.getData() != null && intent.getDataString() != null) {
                    checkNormalizeImage(context,
                            resultsList,
                            Uri.parse(intent.getDataString()),
                            FileUtils.getMimeTypeByExt(FileUtils.getFileExtensionWithoutDot(intent.getDataString())),
                            FileUtils.getFileName(intent.getDataString()));
                }
            } else {

                // If there is not data, then we may have taken a photo
                checkNormalizeImage(context,
                        resultsList,
                        CompatibilityUtils.getUriFromFile(context, imageFile),
                        "image/jpeg",
                        FileUtils.getFileName(imageFile.getName()));

            }
            // The callback always gets an array, which may be empty, never null. Files rejected
            // with an alert are simply left out.
            filePathCallback.onReceiveValue(resultsList.toArray(new Uri[0]));
        }
        if (imageFile != null) {
            // The photo file is only marked for deletion at exit rather than deleted now, so a Uri
            // to it that was just handed over can still be read.
            imageFile.deleteOnExit();
        }
    }

    private static void checkNormalizeImage(Context context, List<Uri> resultsList, Uri data, String mimeType, String fileName) {
        Timber.tag(TAG).e("CheckNormalizeImage: %s", data);

        // The cast runs before the try, so a context that is not an EvneDorActivity throws
        // ClassCastException without reaching the catch below.
        EvneDorActivity activity = (EvneDorActivity) context;
        try (Cursor cursor = context.getContentResolver().query(data,
                new String[]{MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            // A null cursor is accepted only when the caller supplied a mime type, as the
            // single-pick and camera paths do.
            if (cursor == null && mimeType == null) {
                activity.showFileNotAccessibleAlert();
                return;
            }
            if (cursor != null) {
                boolean hasRow = cursor.moveToNext();
                if (!hasRow && mimeType == null) {
                    activity.showFileNotAccessibleAlert();
                    return;
                }
                // Without a row, fall back to the given mime type and file name
                if (hasRow) {
                    int sizeColumnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    int mimeTypeColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                    int displayNameColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    // Without a mime type from the caller, all three columns must be present or
                    // the file is rejected as unsupported.
                    if (mimeType == null && (sizeColumnIndex < 0 || mimeTypeColumnIndex < 0 || displayNameColumnIndex < 0)) {
                        activity.showFileNotSupportedAlert();
                        return;
                    }
                    // A reported size of zero or less counts as an empty file. Past this check,
                    // cursor values override the caller's guessed mime type and name.
                    if (sizeColumnIndex >= 0 && cursor.getLong(sizeColumnIndex) <= 0) {
                        activity.showFileEmptyAlert();
                        return;
                    }
                    if (mimeTypeColumnIndex >= 0) {
                        mimeType = cursor.getString(mimeTypeColumnIndex);
                    }
                    if (displayNameColumnIndex >= 0) {
                        fileName = FileUtils.getFileName(cursor.getString(displayNameColumnIndex));
                    }
                }
            }
            boolean isImage = mimeType != null && mimeType.startsWith("image/");
            if (isImage) {
                final int MAX_SIZE = ImageUtils.RESOLUTION_FULL_HD;
                // The temp name combines the resolution cap and the file name, with .jpg appended.
                // The file is marked for deletion at exit right away.
                File toUploadFile = new File(EvneDorUtils.getEvneDorTempDir(context), "NOR$" + MAX_SIZE + "_" + fileName + ".jpg");
                toUploadFile.deleteOnExit();
                // When scaleMaxSize returns false, the original Uri is uploaded instead and the
                // temp file is removed.
                if (ImageUtils.scaleMaxSize(context.getContentResolver(), data, toUploadFile, MAX_SIZE)) {
                    resultsList.add(CompatibilityUtils.getUriFromFile(context, toUploadFile));
                } else {
                    resultsList.add(data);
                    FileUtils.delete(toUploadFile);
                }
            } else {
                resultsList.add(data);
            }
        } catch (Throwable t) {
            Timber.tag(TAG).e(t);
            activity.showFileNotAccessibleAlert();
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    public static void doFileChooserCancel(ValueCallback<Uri[]> filePathCallback, File imageFile) {

        if (filePathCallback != null) {
            // Passing null reports the cancellation to the WebView instead of an empty selection.
            // If the photo file cannot be deleted now, it falls back to deletion at exit.
            filePathCallback.onReceiveValue(null);
        }
        if (imageFile != null && imageFile.exists()) {
            if (!imageFile.delete()) {
                imageFile.deleteOnExit();
            }
        }

    }

    public static String getTitleFileUpload(final Context context, boolean acceptVideo, boolean acceptOtherExtension) {
        String titleFileUpload;
        // The acceptOtherExtension flag matters only when video is accepted. Without video, the
        // photo-only title is used either way.
        if (!acceptVideo) {
            titleFileUpload = context.getString(R.string.selecione_foto);
        } else {
            if (acceptOtherExtension) {
                titleFileUpload = context.getString(R.string.selecione_foto_video_pdf);
            } else {
                titleFileUpload = context.getString(R.string.selecione_foto_video);
            }
        }
        return titleFileUpload;
    }
}
