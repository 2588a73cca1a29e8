package evnedor.android.camera;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import timber.log.Timber;

/**
 * Runs a detector on the camera frames, one frame at a time: a frame that arrives while one is in
 * detection waits in place of any earlier waiting one (only the latest is kept). The results go to
 * {@link #onSuccess} / {@link #onFailure} on the main thread, after the overlay was cleared.
 */
public abstract class VisionProcessorBase<T> {

    private static final String TAG = "VisionProcessorBase";

    private final Executor mainExecutor;
    private final Object lock = new Object();
    private boolean busy;
    private boolean stopped;
    private Frame waiting;

    protected VisionProcessorBase(Context context) {
        mainExecutor = ContextCompat.getMainExecutor(context);
    }

    protected abstract Task<T> detectInImage(InputImage image);

    protected abstract void onSuccess(@NonNull T results, @NonNull GraphicOverlay graphicOverlay);

    protected abstract void onFailure(@NonNull Exception e);

    /** No frame is processed after this, and results still on their way are dropped. */
    public void stop() {
        synchronized (lock) {
            stopped = true;
            waiting = null;
        }
    }

    /** A preview frame in NV21; the data is copied, so the caller may reuse its buffer. */
    public void processFrame(byte[] nv21, int width, int height, int rotationDegrees, @NonNull GraphicOverlay graphicOverlay) {
        // NV21 is w*h luma plus w*h/2 chroma. For example, 1280x720 gives 1,382,400 bytes.
        int size = width * height * 3 / 2;
        if (nv21.length < size) {
            Timber.tag(TAG).w("Frame of %d bytes is too small for %dx%d NV21", nv21.length, width, height);
            return;
        }
        // The copy is trimmed to the exact NV21 size and made before taking the lock, so the
        // caller's buffer can go back to the camera right away.
        Frame frame = new Frame(Arrays.copyOf(nv21, size), width, height, rotationDegrees);
        synchronized (lock) {
            if (stopped) {
                return;
            }
            // Only one detection runs at a time. A newer frame replaces the waiting one, and
            // earlier waiting frames are dropped unprocessed.
            if (busy) {
                waiting = frame;
                return;
            }
            busy = true;
        }
        detect(frame, graphicOverlay);
    }

    private void detect(Frame frame, GraphicOverlay graphicOverlay) {
        Task<T> task;
        // Exceptions while building the image or starting detection become a failed task. Without
        // this, the listener never runs and busy stays true, so no later frame is detected.
        try {
            InputImage image = InputImage.fromByteBuffer(ByteBuffer.wrap(frame.data), frame.width, frame.height,
                    frame.rotationDegrees, InputImage.IMAGE_FORMAT_NV21);
            task = detectInImage(image);
        } catch (RuntimeException e) {
            task = Tasks.forException(e);
        }
        task.addOnCompleteListener(mainExecutor, done -> {
            // Results that complete after stop() are dropped without touching the overlay.
            if (!isStopped()) {
                graphicOverlay.clear();
                if (done.isSuccessful()) {
                    onSuccess(done.getResult(), graphicOverlay);
                } else {
                    Exception e = done.getException();
                    // A canceled task has no exception, so one is made to keep onFailure's
                    // argument non-null.
                    onFailure(e != null ? e : new CancellationException("Detection canceled"));
                }
                graphicOverlay.postInvalidate();
            }
            Frame next;
            synchronized (lock) {
                // busy stays true only when a waiting frame is chained next. This runs on the main
                // thread, so the chained detect starts there.
                next = stopped ? null : waiting;
                waiting = null;
                busy = next != null;
            }
            if (next != null) {
                detect(next, graphicOverlay);
            }
        });
    }

    private boolean isStopped() {
        synchronized (lock) {
            return stopped;
        }
    }

    private static final class Frame {
        final byte[] data;
        final int width;
        final int height;
        final int rotationDegrees;

        Frame(byte[] data, int width, int height, int rotationDegrees) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.rotationDegrees = rotationDegrees;
        }
    }
}
