// Stand-in for CameraX (a device, not served in a form that runs without a camera): a use case that a provider binds.
package androidx.camera.core;

public abstract class UseCase {
    /**
     * Set while ProcessCameraProvider holds this use case bound.
     */
    public boolean bound;
}
