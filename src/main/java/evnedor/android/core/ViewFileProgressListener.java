package evnedor.android.core;

/**
 * Receives the stages of one file download: connecting, start and progress.
 */
public interface ViewFileProgressListener {
    void onDownloadConnecting();

    void onDownloadStart(long fileLength);

    void onDownloadProgress(long bytes);
}
