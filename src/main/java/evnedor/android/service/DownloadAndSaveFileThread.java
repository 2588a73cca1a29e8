/*
 * Downloads a file from a URL on a background thread and stores it in the device's MediaStore,
 * then broadcasts whether it worked. run() calls tryDownload() up to five times, waiting longer
 * after each failure. Each attempt opens an HTTP connection and inserts a MediaStore row in the
 * image, video or generic files collection, chosen by tipo. It then copies the response body into
 * that row and asks the media scanner to pick it up. When an attempt fails after the insert, its
 * row is deleted so no partial entry is left for the next attempt.
 */
package evnedor.android.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import evnedor.android.R;
import evnedor.android.core.EvneDorUtils;
import evnedor.commons.exception.HttpException;
import evnedor.commons.utils.FileUtils;
import evnedor.commons.utils.IOUtils;
import evnedor.commons.utils.StringUtils;
import evnedor.commons.utils.UrlUtils;
import evnedor.core.net.OperationResult;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import timber.log.Timber;

public class DownloadAndSaveFileThread extends Thread
{
    private static final String TAG = "DownloadAndSaveFile";

    public static final int MAXIMO_TENTATIVAS = 5;

    private final MessageService service;
    private final Context context;
    private final String fileUrl;
    private final String fileName;
    private final String tipo;

    public DownloadAndSaveFileThread(MessageService service, Context context, String fileUrl, String fileName, String tipo)
    {
        this.service = service;
        this.context = context;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.tipo = tipo;
    }

    @Override
    public void run()
    {
        int numeroTentativas = 1;
        boolean salvo;

        try
        {
            // tryDownload() runs before the counter check, so there are at most five attempts. The
            // waits between them grow by 5 s each time: a failure with numeroTentativas 1 sleeps
            // 5000 ms, then 10000, 15000 and 20000. After the fifth failure the counter is 5 and
            // the loop ends, about 50 s in total.
            while (!(salvo = tryDownload()) && numeroTentativas < MAXIMO_TENTATIVAS)
            {
                Thread.sleep(numeroTentativas * 5000L);
                numeroTentativas++;
            }

            if (salvo)
            {
                broadcastDownloadAndSaveFile(OperationResult.SUCCESS, context.getString(R.string.file_downloader_salvo));
            }
            else
            {
                broadcastDownloadAndSaveFile(OperationResult.ERROR, context.getString(R.string.file_downloader_erro));
            }
        }
        catch (InterruptedException exc)
        {
            exc.printStackTrace();
        }
    }

    private boolean tryDownload()
    {
        Uri mediaStoreUri = null;
        // Marks that the success path already disconnected, so the finally block does not
        // disconnect a second time.
        boolean conexaoEncerrada = false;
        
        try
        {
            Timber.tag(TAG).w("Salvando URL: %s", fileUrl);

            HttpURLConnection connection = null;

            try
            {
                connection = UrlUtils.getConnection(fileUrl, 30000);

                // Any code other than exactly 200 throws, including other 2xx codes. The catch
                // below then turns it into a failed attempt.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new HttpException(connection.getResponseCode(), connection.getResponseMessage());
                }

                String contentType = this.generateFileContentType(connection);

                boolean isImagem = StringUtils.equalsIgnoreCase(this.tipo, "IMAGEM");

                boolean isVideo = StringUtils.equalsIgnoreCase(this.tipo, "VIDEO");

                ContentValues contentValues = new ContentValues(2);

                // The display name is derived from fileName by FileUtils.getFileName. The MIME
                // type comes from the response header.
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, FileUtils.getFileName(this.fileName));
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, contentType);

                if (isImagem)
                {
                    mediaStoreUri = this.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            contentValues);
                }
                else if (isVideo)
                {
                    mediaStoreUri = this.getContentResolver().insert(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            contentValues);
                }
                else
                {
                    mediaStoreUri = this.getContentResolver().insert(
                            MediaStore.Files.getContentUri("external"),
                            contentValues);
                }

                // A null URI from insert throws nothing. The finally block still disconnects and
                // the method returns false, so the attempt counts as a failure.
                if (mediaStoreUri != null)
                {
                    // Try-with-resources closes both streams before the scanner broadcast, so the
                    // whole body has been written to the row by then.
                    try (InputStream is = UrlUtils.getUncompressedInputStream(connection);
                         OutputStream os = this.getContentResolver().openOutputStream(mediaStoreUri))
                    {
                        IOUtils.copy(is, os);
                    }

                    this.service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mediaStoreUri));

                    connection.disconnect();
                    conexaoEncerrada = true;

                    return true;
                }
            }
            finally
            {
                // Disconnects on every path except a successful save, including the HTTP error
                // throw and a null insert result.
                if (connection != null && !conexaoEncerrada)
                {
                    connection.disconnect();
                }
            }
        }
        catch (Throwable e)
        {
            Timber.tag(TAG).e(e);

            FirebaseCrashlytics.getInstance().recordException(e);

            if (mediaStoreUri != null)
            {
                try
                {
                    this.getContentResolver().delete(mediaStoreUri, null, null);
                }
                catch (Throwable e2)
                {
                    Timber.tag(TAG).e(e2);

                    FirebaseCrashlytics.getInstance().recordException(e2);
                }
            }
        }

        return false;
    }

    private ContentResolver getContentResolver()
    {
        return this.service.getContentResolver();
    }

    /**
     * Uses the Content-Type header exactly as sent, parameters included, so "image/jpeg;
     * charset=x" is stored unchanged. A missing header becomes application/octet-stream.
     */
    private String generateFileContentType(final HttpURLConnection connection)
    {
        String contentType = null;

        String contentTypeHeader = connection.getHeaderField("Content-Type");

        if (contentTypeHeader != null)
        {
            contentType = contentTypeHeader;
        }
        else
        {
            contentType = "application/octet-stream";
        }

        return contentType;
    }

    /**
     * The broadcast action comes from EvneDorUtils for this service. Receivers read the "result"
     * extra as OperationResult's value and "message" as the localized text.
     */
    private void broadcastDownloadAndSaveFile(final OperationResult operationResult, final String message)
    {
        final Intent intent = new Intent(EvneDorUtils.getBroadcastDownloadAndSaveFile(this.service));
        intent.putExtra("result", operationResult.getValue());
        intent.putExtra("message", message);
        this.service.sendBroadcast(intent);
    }
}
