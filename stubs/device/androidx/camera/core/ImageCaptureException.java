// Stand-in for CameraX (a device, not served in a form that runs without a camera): a failed capture.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message) {
        super(message);
    }
}
