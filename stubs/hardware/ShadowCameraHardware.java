/*
 * Stand-in for camera hardware under Robolectric: a camera device whose request templates hold
 * the values that a real camera's templates start with, and whose sessions fail to configure while
 * CameraHardware.refuseSessions is set.
 */
package hardware;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.view.Surface;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

/**
 * Fills every request template with the same fixed auto-exposure, focus, white-balance and flash
 * values, unlike a real camera, whose templates come from the device; while
 * CameraHardware.refuseSessions is set, sessions report onConfigureFailed even when they
 * configure.
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowCameraHardware extends ShadowCameraDeviceImpl {

    private boolean closed;

    @Implementation
    @Override
    protected CaptureRequest.Builder createCaptureRequest (int templateType) {
        final CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
        builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        return builder;
    }

    @Implementation
    @Override
    protected void createCaptureSession (List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
        if (!CameraHardware.refuseSessions) {
            super.createCaptureSession(outputs, callback, handler);
            return;
        }
        super.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured (CameraCaptureSession session) {
                callback.onConfigureFailed(session);
            }
            @Override
            public void onConfigureFailed (CameraCaptureSession session) {
                callback.onConfigureFailed(session);
            }
        }, handler);
    }

    @Implementation
    @Override
    protected void close () {
        super.close();
        closed = true;
    }

    boolean closed () {
        return closed;
    }
}
