/*
 * Tests CameraDevice against cameras registered with CameraHardware: listing, the values it
 * reports, format choice, streaming, photos, exposure, flash and torch, focus, white balance and
 * zoom. The device's handler is built by record, which appends each delivered frame to three
 * parallel lists: kinds, sizes and results, where index i always describes the same frame.
 * lastRequest reads those lists back to find the CaptureRequest behind the newest frame of a kind.
 * Frames and setting changes take effect only as the main looper is idled, so each check follows
 * an idle. tearDown resets the static CameraHardware flags, which would otherwise carry over into
 * later tests.
 */
package api.natsuite.natdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import hardware.CameraHardware;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {

    /**
     * Each camera is registered with SIZES as both its YUV and its texture output sizes. RATES
     * includes the wide range 15 to 30 besides three fixed ranges.
     */
    private static final Size[] SIZES = { new Size(1920, 1080), new Size(1280, 960), new Size(640, 480) };
    @SuppressWarnings("unchecked")
    private static final Range<Integer>[] RATES = new Range[] { new Range<>(15, 30), new Range<>(30, 30), new Range<>(24, 24), new Range<>(60, 60) };

    /** What the handlers received, in order: "preview" or "photo" with the frame's size and result. */
    private final List<String> kinds = new ArrayList<>();
    /**
     * Parallel to kinds: the entries at one index come from one frame.
     */
    private final List<Size> sizes = new ArrayList<>();
    private final List<TotalCaptureResult> results = new ArrayList<>();

    /**
     * lowLight and refuseSessions are static, so a test that sets them would affect the tests that
     * follow it.
     */
    @After
    public void tearDown () {
        CameraHardware.lowLight = false;
        CameraHardware.refuseSessions = false;
    }

    /**
     * Registers the camera and then looks it up by ID, because devices() lists every camera
     * registered so far in this test.
     */
    private static CameraDevice camera (String id, int facing, boolean flash) {
        CameraHardware.addCamera(id, facing, SIZES, SIZES, RATES, flash);
        for (final CameraDevice device : CameraDevice.devices())
            if (device.uniqueID().equals(id))
                return device;
        throw new AssertionError("camera " + id + " not listed");
    }

    /**
     * The handler also checks that a non-null result carries the frame's own sensor timestamp,
     * which ties each result to its image.
     */
    private SampleBufferHandler record (String kind) {
        return sampleBuffer -> {
            final CameraImage frame = (CameraImage)sampleBuffer;
            final Image image = frame.image();
            kinds.add(kind);
            sizes.add(new Size(image.getWidth(), image.getHeight()));
            results.add(frame.result());
            if (frame.result() != null)
                assertEquals(image.getTimestamp(), (long)frame.result().get(CaptureResult.SENSOR_TIMESTAMP));
        };
    }

    private CameraDevice start () {
        return start("0");
    }

    /**
     * Registers a back-facing camera with flash, starts the preview and idles 200 ms so that
     * frames arrive.
     */
    private CameraDevice start (String id) {
        final CameraDevice camera = camera(id, CameraCharacteristics.LENS_FACING_BACK, true);
        camera.startRunning(record("preview"));
        idle();
        return camera;
    }

    private static void idle () {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The request of the newest frame that the camera delivered for the given handler. */
    private CaptureRequest lastRequest (String kind) {
        // Walks back from the newest frame. That frame's result must not be null, or getRequest
        // cannot be called on it.
        for (int i = kinds.size() - 1; i >= 0; --i)
            if (kinds.get(i).equals(kind))
                return results.get(i).getRequest();
        throw new AssertionError("no " + kind + " frame");
    }

    @Test
    public void listsCamerasWithYuvOutput () {
        camera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        camera("1", CameraCharacteristics.LENS_FACING_FRONT, false);
        // Camera "2" has texture sizes but no YUV sizes, so it is left out of the list.
        CameraHardware.addCamera("2", CameraCharacteristics.LENS_FACING_BACK, new Size[0], SIZES, RATES, false);
        final List<String> ids = new ArrayList<>();
        for (final CameraDevice device : CameraDevice.devices())
            ids.add(device.uniqueID());
        assertEquals(List.of("0", "1"), ids);
        // A camera that can't be inspected fails the whole query with an empty array
        final CameraManager manager = (CameraManager)RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // These characteristics have none of the keys set. Listing must then return no cameras at
        // all, not just skip this one.
        shadowOf(manager).addCamera("3", ShadowCameraCharacteristics.newCameraCharacteristics());
        assertEquals(0, CameraDevice.devices().length);
    }

    @Test
    public void describesCamera () {
        final CameraDevice back = camera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        final CameraDevice front = camera("1", CameraCharacteristics.LENS_FACING_FRONT, false);
        assertEquals("0", back.name());
        // Every camera reports these flags. The back camera adds torch and flash because it was
        // registered with flash; the front camera adds FRONT_FACING only.
        final int common = 1 | CameraDevice.EXPOSURE_POINT_SUPPORTED | CameraDevice.FOCUS_POINT_SUPPORTED
            | CameraDevice.LOCKED_EXPOSURE_SUPPORTED | CameraDevice.MANUAL_EXPOSURE_SUPPORTED
            | CameraDevice.FOCUS_LOCK_SUPPORTED | CameraDevice.WHITE_BALANCE_LOCK_SUPPORTED;
        assertEquals(common | CameraDevice.TORCH_SUPPORTED | CameraDevice.FLASH_SUPPORTED, back.flags());
        assertEquals(common | CameraDevice.FRONT_FACING, front.flags());
        // 6.4 x 4.8 mm sensor behind a 4.7 mm lens
        assertEquals(68.50, back.horizontalFOV(), 0.01);
        assertEquals(54.11, back.verticalFOV(), 0.01);
        // A compensation range of -12 to 12 steps of 1/6 EV gives -2 to 2 EV.
        assertEquals(-2f, back.minExposureBias(), 1e-6);
        assertEquals(2f, back.maxExposureBias(), 1e-6);
        // The exposure time range of 100,000 to 1,000,000,000 ns is reported in seconds, 0.0001 to
        // 1. ISO and zoom come straight from the sensitivity range and the maximum digital zoom.
        assertEquals(0.0001f, back.minExposureDuration(), 1e-9);
        assertEquals(1f, back.maxExposureDuration(), 1e-9);
        assertEquals(100f, back.minISO(), 0);
        assertEquals(3200f, back.maxISO(), 0);
        assertEquals(8f, back.maxZoomRatio(), 0);
    }

    @Test
    public void picksClosestFormats () {
        final CameraDevice camera = camera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        // Defaults: the smallest size at least 1280x720, the first size when none is 9999x9999
        assertEquals(new Size(1280, 960), camera.previewResolution());
        // No size reaches 9999x9999, so the first size, 1920x1080, becomes the default photo
        // resolution.
        assertEquals(new Size(1920, 1080), camera.photoResolution());
        assertEquals(30, camera.frameRate());
        camera.setPreviewResolution(640, 480);
        // 640x480 is smaller than 800x600, so the smallest size that reaches it is 1280x960.
        camera.setPhotoResolution(800, 600);
        assertEquals(new Size(640, 480), camera.previewResolution());
        assertEquals(new Size(1280, 960), camera.photoResolution());
        // A wide range that reaches the target beats an exact fixed one
        camera.setFrameRate(24);
        // For 24, the range 15 to 30 is chosen over the fixed 24 to 24, and frameRate() reads back
        // 30.
        assertEquals(30, camera.frameRate());
        camera.setFrameRate(60);
        assertEquals(60, camera.frameRate());
        camera.startRunning(record("preview"));
        idle();
        assertEquals(new Size(640, 480), sizes.get(0));
        // The chosen range is sent as the request's auto exposure target FPS range.
        assertEquals(new Range<>(60, 60), lastRequest("preview").get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
    }

    @Test
    public void streamsPreviewUntilStopped () {
        final CameraDevice camera = start();
        assertTrue(camera.running());
        // held is true while the camera is open and not closed.
        assertTrue(CameraHardware.held("0"));
        // At least three frames arrive within 200 ms, all at the default 1280x960 and all with a
        // capture result.
        assertTrue(kinds.size() >= 3);
        assertTrue(sizes.stream().allMatch(new Size(1280, 960)::equals));
        assertTrue(results.stream().allMatch(result -> result != null));
        camera.stopRunning();
        assertFalse(camera.running());
        // Idling after stopRunning must deliver no further frames, and the camera must be closed.
        final int delivered = kinds.size();
        idle();
        assertEquals(delivered, kinds.size());
        assertFalse(CameraHardware.held("0"));
    }

    @Test
    public void refusedSessionReleasesCamera () {
        // A refused session must leave the device not running and the camera released.
        CameraHardware.refuseSessions = true;
        final CameraDevice camera = start();
        assertFalse(camera.running());
        assertFalse(CameraHardware.held("0"));
    }

    @Test
    public void takesPhotoAndResumesPreview () {
        // The first pass runs in normal light on camera "0" and the second in low light on camera
        // "1", so each pass uses its own camera ID.
        for (final boolean lowLight : new boolean[] { false, true }) {
            CameraHardware.lowLight = lowLight;
            final CameraDevice camera = start(lowLight ? "1" : "0");
            camera.capturePhoto(record("photo"));
            idle();
            // Exactly one photo is expected, at the photo resolution, and preview frames must come
            // after it.
            final int photo = kinds.indexOf("photo");
            assertEquals(new Size(1920, 1080), sizes.get(photo));
            assertEquals(1, kinds.stream().filter("photo"::equals).count());
            assertTrue(kinds.lastIndexOf("preview") > photo);
            // Low light runs the precapture sequence before the shot
            final List<Integer> exposure = results.subList(0, photo).stream()
                .map(result -> result.get(CaptureResult.CONTROL_AE_STATE)).collect(Collectors.toList());
            // The precapture state appears before the photo only in low light.
            assertEquals(lowLight, exposure.contains(CaptureResult.CONTROL_AE_STATE_PRECAPTURE));
            // The resumed preview does not trigger precapture again
            assertNotEquals((Integer)CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START, lastRequest("preview").get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
            camera.stopRunning();
            // The lists are instance fields, so they are cleared before the next pass.
            kinds.clear();
            sizes.clear();
            results.clear();
        }
    }

    @Test
    public void setsExposure () {
        final CameraDevice camera = start();
        // Each mode set must read back at once.
        assertEquals(CameraDevice.EXPOSURE_MODE_CONTINUOUS, camera.exposureMode());
        camera.setExposureMode(CameraDevice.EXPOSURE_MODE_LOCKED);
        assertEquals(CameraDevice.EXPOSURE_MODE_LOCKED, camera.exposureMode());
        camera.setExposureMode(CameraDevice.EXPOSURE_MODE_CONTINUOUS);
        assertEquals(CameraDevice.EXPOSURE_MODE_CONTINUOUS, camera.exposureMode());
        camera.setExposureMode(CameraDevice.EXPOSURE_MODE_MANUAL);
        assertEquals(CameraDevice.EXPOSURE_MODE_MANUAL, camera.exposureMode());
        camera.setExposureMode(CameraDevice.EXPOSURE_MODE_CONTINUOUS);
        idle();
        // Continuous exposure leaves auto exposure unlocked in the preview request.
        assertFalse(lastRequest("preview").get(CaptureRequest.CONTROL_AE_LOCK));
        // 0.4 EV is two whole 1/6 EV steps
        camera.setExposureBias(0.4f);
        // 0.4 / (1/6) = 2.4 steps, which becomes 2 steps and reads back as 2/6 = 1/3 EV.
        assertEquals(1 / 3f, camera.exposureBias(), 1e-6);
        camera.setExposurePoint(0.5f, 0.5f);
        // Setting a duration and ISO switches the mode to manual. 0.5 s is sent as 500,000,000 ns.
        camera.setExposureDuration(0.5f, 400);
        assertEquals(CameraDevice.EXPOSURE_MODE_MANUAL, camera.exposureMode());
        idle();
        final CaptureRequest request = lastRequest("preview");
        assertEquals(2, (int)request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        // The point (0.5, 0.5) on the 4000x3000 array is (2000, 1500). A 300x300 box centred there
        // starts at (1850, 1350).
        assertEquals(new MeteringRectangle(1850, 1350, 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1), request.get(CaptureRequest.CONTROL_AE_REGIONS)[0]);
        assertEquals(500_000_000L, (long)request.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(400, (int)request.get(CaptureRequest.SENSOR_SENSITIVITY));
    }

    @Test
    public void setsFlashAndTorch () {
        final CameraDevice camera = camera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        final CameraManager manager = (CameraManager)RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Without a session the camera manager drives the torch
        camera.setTorchEnabled(true);
        assertTrue(camera.torchEnabled());
        // With no session open, the camera manager's torch mode follows setTorchEnabled.
        assertTrue(shadowOf(manager).getTorchMode("0"));
        camera.setTorchEnabled(false);
        assertFalse(shadowOf(manager).getTorchMode("0"));
        camera.startRunning(record("preview"));
        idle();
        // Flash is off by default; each set mode reads back at once.
        assertEquals(CameraDevice.FLASH_OFF, camera.flashMode());
        camera.setFlashMode(CameraDevice.FLASH_AUTO);
        assertEquals(CameraDevice.FLASH_AUTO, camera.flashMode());
        camera.setFlashMode(CameraDevice.FLASH_ON);
        assertEquals(CameraDevice.FLASH_ON, camera.flashMode());
        // With a session the preview request drives it
        camera.setTorchEnabled(true);
        assertTrue(camera.torchEnabled());
        // With a session open, the manager's torch mode stays off.
        assertFalse(shadowOf(manager).getTorchMode("0"));
        camera.capturePhoto(record("photo"));
        idle();
        // The torch puts the preview request in TORCH mode. FLASH_ON makes the photo request fire
        // a single flash.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int)lastRequest("preview").get(CaptureRequest.FLASH_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_SINGLE, (int)lastRequest("photo").get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void focusPointScansThenResumesChosenMode () {
        final CameraDevice camera = start();
        assertFalse(camera.focusLock());
        // Runs with focus lock on, then off, setting the same centre point each time.
        for (final boolean lock : new boolean[] { true, false }) {
            camera.setFocusLock(lock);
            // Only frames delivered after setFocusPoint are checked.
            results.clear();
            kinds.clear();
            camera.setFocusPoint(0.5f, 0.5f);
            idle();
            // Some frame must start an AUTO focus scan on the same 300x300 centre box used for
            // exposure: (1850, 1350) to (2150, 1650).
            assertTrue(results.stream().map(TotalCaptureResult::getRequest).anyMatch(request ->
                request.get(CaptureRequest.CONTROL_AF_TRIGGER) == CaptureRequest.CONTROL_AF_TRIGGER_START
                && request.get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_AUTO
                && request.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect().equals(new Rect(1850, 1350, 2150, 1650))));
            final CaptureRequest resumed = lastRequest("preview");
            // After the scan, the preview goes back to an idle trigger and to OFF when locked or
            // CONTINUOUS_PICTURE when not.
            assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int)resumed.get(CaptureRequest.CONTROL_AF_TRIGGER));
            final int mode = lock ? CaptureRequest.CONTROL_AF_MODE_OFF : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            assertEquals(mode, (int)resumed.get(CaptureRequest.CONTROL_AF_MODE));
            assertEquals(lock, camera.focusLock());
        }
    }

    @Test
    public void locksWhiteBalance () {
        final CameraDevice camera = start();
        assertFalse(camera.whiteBalanceLock());
        camera.setWhiteBalanceLock(true);
        assertTrue(camera.whiteBalanceLock());
        idle();
        // The lock reaches the preview request's AWB lock once the looper has idled.
        assertTrue(lastRequest("preview").get(CaptureRequest.CONTROL_AWB_LOCK));
        camera.setWhiteBalanceLock(false);
        assertFalse(camera.whiteBalanceLock());
    }

    @Test
    public void zoomCropsCentreOfPreviewAndPhoto () {
        final CameraDevice camera = start();
        assertEquals(1f, camera.zoomRatio(), 0);
        camera.setZoomRatio(2);
        assertEquals(2f, camera.zoomRatio(), 1e-6);
        camera.capturePhoto(record("photo"));
        idle();
        // At 2x zoom, a 2000x1500 crop of the 4000x3000 array is centred: left (4000 − 2000) / 2 =
        // 1000, top 750, right 3000, bottom 2250. The photo uses the same crop as the preview.
        final Rect centre = new Rect(1000, 750, 3000, 2250);
        assertEquals(centre, lastRequest("preview").get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(centre, lastRequest("photo").get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void settersBeforeStartDoNoHarm () {
        // Every setter here is called before any session exists.
        final CameraDevice camera = camera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        camera.setExposureMode(CameraDevice.EXPOSURE_MODE_LOCKED);
        camera.setExposureBias(1);
        camera.setExposurePoint(0.5f, 0.5f);
        camera.setExposureDuration(0.01f, 200);
        camera.setFlashMode(CameraDevice.FLASH_ON);
        camera.setFocusLock(true);
        camera.setFocusPoint(0.5f, 0.5f);
        camera.setWhiteBalanceLock(true);
        camera.setZoomRatio(2);
        assertFalse(camera.running());
        // None of these values was kept: every getter still reads its default.
        assertEquals(CameraDevice.EXPOSURE_MODE_CONTINUOUS, camera.exposureMode());
        assertEquals(0f, camera.exposureBias(), 0);
        assertEquals(CameraDevice.FLASH_OFF, camera.flashMode());
        assertFalse(camera.whiteBalanceLock());
        assertEquals(1f, camera.zoomRatio(), 0);
        camera.startRunning(record("preview"));
        idle();
        // Starting afterwards still works, and the mode stays continuous.
        assertTrue(camera.running());
        assertNotNull(lastRequest("preview"));
        assertEquals(CameraDevice.EXPOSURE_MODE_CONTINUOUS, camera.exposureMode());
    }
}
