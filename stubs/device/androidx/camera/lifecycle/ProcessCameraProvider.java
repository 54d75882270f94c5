// Stand-in for CameraX (a device, not served in a form that runs without a camera): binds use cases to no camera.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> boundUseCases = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public synchronized void unbindAll() {
        for (UseCase useCase : boundUseCases) {
            useCase.bound = false;
        }
        boundUseCases.clear();
    }

    /**
     * Ignores the owner and selector and returns nothing, unlike CameraX, which returns a Camera
     * and follows the owner's lifecycle.
     */
    public synchronized void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            useCase.bound = true;
            boundUseCases.add(useCase);
        }
    }
}
