/*
 * Stand-in for camera hardware under Robolectric: a capture session that delivers frames. Each
 * frame is drawn into the request's target surfaces, which makes one image available in each
 * ImageReader, and is followed by a capture result for that request whose sensor timestamp is that
 * image's.
 */
package hardware;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers;

/**
 * Delivers frames on the given handler, or the current thread's looper, instead of from a device;
 * repeating requests recur at the requested frame-rate range's upper bound, else 30 per second,
 * and each result's sensor timestamp counts frames posted to its surfaces, not nanoseconds.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraHardwareSession extends ShadowCameraCaptureSessionImpl {

    /**
     * Frames posted to each surface; an ImageReader stamps its images with this count.
     */
    private static final Map<Surface, Long> frameCounts = new WeakHashMap<>();

    @RealObject private CameraCaptureSessionImpl session;
    private Handler repeatingHandler;
    private Runnable repeatingFrame;
    private boolean precaptured;
    private int sequenceId;

    @Implementation
    @Override
    protected int setRepeatingRequest (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        stopRepeating();
        final Range<Integer> frameRate = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        final long interval = 1000L / (frameRate != null ? frameRate.getUpper() : 30);
        repeatingHandler = handlerFor(handler);
        repeatingFrame = new Runnable() {
            @Override
            public void run () {
                // Posted first, so that a stopRepeating from the callback cancels it
                repeatingHandler.postDelayed(this, interval);
                deliver(request, callback);
            }
        };
        repeatingHandler.post(repeatingFrame);
        return ++sequenceId;
    }

    @Implementation
    @Override
    protected int capture (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // Posted: callers issue captures from inside their capture callbacks
        handlerFor(handler).post(() -> deliver(request, callback));
        return ++sequenceId;
    }

    @Implementation
    protected void stopRepeating () {
        if (repeatingFrame != null)
            repeatingHandler.removeCallbacks(repeatingFrame);
        repeatingFrame = null;
    }

    private static Handler handlerFor (Handler handler) {
        return handler != null ? handler : new Handler(Looper.myLooper());
    }

    private void deliver (CaptureRequest request, CameraCaptureSession.CaptureCallback callback) {
        // A closed camera drops the captures still in flight
        final ShadowCameraHardware device = Shadow.extract(session.getDevice());
        if (device.closed())
            return;
        long timestamp = 0;
        for (final Surface surface : request.getTargets()) {
            final Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
            timestamp = frameCounts.merge(surface, 1L, Long::sum);
        }
        final TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
        ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
        final ShadowCaptureResult shadow = Shadow.extract(result);
        shadow.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        final Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        final boolean focusScan = afTrigger != null && afTrigger == CameraMetadata.CONTROL_AF_TRIGGER_START;
        shadow.set(CaptureResult.CONTROL_AF_STATE, focusScan ? CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED : CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED);
        shadow.set(CaptureResult.CONTROL_AE_STATE, exposureState(request));
        // Only onCaptureCompleted is called, where a real session reports onCaptureStarted first.
        callback.onCaptureCompleted(session, request, result);
    }

    /**
     * With CameraHardware.lowLight set, exposure reports flash required until a precapture
     * trigger, which this session answers once with precapture and thereafter with converged.
     */
    private int exposureState (CaptureRequest request) {
        if (!CameraHardware.lowLight || precaptured)
            return CameraMetadata.CONTROL_AE_STATE_CONVERGED;
        final Integer trigger = request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
        if (trigger == null || trigger != CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            return CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED;
        precaptured = true;
        return CameraMetadata.CONTROL_AE_STATE_PRECAPTURE;
    }
}
