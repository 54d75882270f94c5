// Stand-in for CameraX (a device, not served in a form that runs without a camera): which camera to bind.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
}
