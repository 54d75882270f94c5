// Stand-in for CameraX (a device, not served in a form that runs without a camera): the preview use case, which shows nothing.
package androidx.camera.core;

public final class Preview extends UseCase {

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
