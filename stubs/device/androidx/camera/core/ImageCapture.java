// Stand-in for CameraX (a device, not served in a form that runs without a camera): captures the pictures put before the camera.
package androidx.camera.core;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    private static final Queue<File> PICTURES = new ConcurrentLinkedQueue<>();

    /**
     * Puts image files before the camera; each capture takes the next one.
     */
    public static void putBeforeCamera(File... pictures) {
        PICTURES.addAll(Arrays.asList(pictures));
    }

    /**
     * Writes the next picture to the output file, or reports an error when this use case is not
     * bound or no picture is waiting. The outcome is reported on the executor.
     */
    public void takePicture(OutputFileOptions outputFileOptions, Executor executor, OnImageSavedCallback callback) {
        File picture = bound ? PICTURES.poll() : null;
        executor.execute(() -> {
            if (picture == null) {
                callback.onError(new ImageCaptureException(bound ? "No picture before the camera" : "Camera is not bound"));
                return;
            }
            try {
                Files.copy(picture.toPath(), outputFileOptions.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                callback.onError(new ImageCaptureException(e.toString()));
                return;
            }
            callback.onImageSaved(new OutputFileResults(Uri.fromFile(outputFileOptions.file)));
        });
    }

    public static final class Builder {
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }
}
