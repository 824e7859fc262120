package api.natsuite.natdevice;

import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Camera device.
 */
public final class CameraDevice implements MediaDevice {

    /**
     * Device supports front-facing camera in flags.
     * <code>
     * final boolean front = (device.flags() & FRONT_FACING) != 0;
     * </code>
     */
    public static final int FRONT_FACING = 0x40;

    /**
     * Device supports flash torch mode in flags.
     * <code>
     * final boolean torch = (device.flags() & TORCH_SUPPORTED) != 0;
     * </code>
     */
    public static final int TORCH_SUPPORTED = 0x100;

    /**
     * Device supports flash modes in flags.
     * <code>
     * final boolean flash = (device.flags() & FLASH_SUPPORTED) != 0;
     * </code>
     */
    public static final int FLASH_SUPPORTED = 0x80;

    /**
     * Device supports setting points of interest in the metered
     * area for exposure in flags.
     * <code>
     * final boolean points = (device.flags() & EXPOSURE_POINT_SUPPORTED) != 0;
     * </code>
     */
    public static final int EXPOSURE_POINT_SUPPORTED = 0x200;

    /**
     * Device supports setting points of interest in the metered
     * area for focus in flags.
     * <code>
     * final boolean points = (device.flags() & FOCUS_POINT_SUPPORTED) != 0;
     * </code>
     */
    public static final int FOCUS_POINT_SUPPORTED = 0x400;

    /**
     * Device supports locking exposure in flags.
     * <code>
     * final boolean lock = (device.flags() & LOCKED_EXPOSURE_SUPPORTED) != 0;
     * </code>
     */
    public static final int LOCKED_EXPOSURE_SUPPORTED = 0x800;

    /**
     * Device supports setting exposure manually in flags.
     * <code>
     * final boolean manual = (device.flags() & MANUAL_EXPOSURE_SUPPORTED) != 0;
     * </code>
     */
    public static final int MANUAL_EXPOSURE_SUPPORTED = 0x4000;

    /**
     * Device supports focus lock in flags.
     * <code>
     * final boolean lock = (device.flags() & FOCUS_LOCK_SUPPORTED) != 0;
     * </code>
     */
    public static final int FOCUS_LOCK_SUPPORTED = 0x1000;

    /**
     * Device supports white balance lock in flags.
     * <code>
     * final boolean lock = (device.flags() & WHITE_BALANCE_LOCK_SUPPORTED) != 0;
     * </code>
     */
    public static final int WHITE_BALANCE_LOCK_SUPPORTED = 0x2000;

    /**
     * Continuous exposure mode.
     */
    public static final int EXPOSURE_MODE_CONTINUOUS = 0;

    /**
     * Locked exposure mode.
     */
    public static final int EXPOSURE_MODE_LOCKED = 1;

    /**
     * Manual exposure mode.
     */
    public static final int EXPOSURE_MODE_MANUAL = 2;

    /**
     * Flash off.
     */
    public static final int FLASH_OFF = 0;

    /**
     * Flash on.
     */
    public static final int FLASH_ON = 1;

    /**
     * Automatic flash.
     */
    public static final int FLASH_AUTO = 2;

    /**
     * Get all camera devices.
     *
     * @return Available camera devices.
     */
    public static CameraDevice[] devices () {
        try {
            // Get manager
            final Application app = (Application)Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null, (Object[])null);
            final CameraManager manager = (CameraManager)app.getSystemService(Context.CAMERA_SERVICE);
            // Iterate cameras
            final ArrayList<CameraDevice> devices = new ArrayList<>();
            for (final String cameraId : manager.getCameraIdList()) {
                final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Only cameras that can output YUV_420_888 are listed, because both image readers
                // use that format.
                if (map.isOutputSupportedFor(ImageFormat.YUV_420_888))
                    devices.add(new CameraDevice(cameraId, characteristics, manager));
            }
            return devices.toArray(new CameraDevice[0]);
        } catch (Exception ex) {
            Log.e("NatML", "Failed to inspect device for cameras", ex);
            return new CameraDevice[0];
        }
    }

    /**
     * Get the unique ID for this device. This is used to uniquely
     * identify the device across a device instance.
     *
     * @return Device unique ID.
     */
    @Override
    public String uniqueID () {
        return cameraId;
    }

    /**
     * Get the name of the device.
     *
     * @return Device name.
     */
    @Override
    public String name () {
        return cameraId;
    }

    /**
     * Get flags describing capabilities of this device.
     *
     * @return Device capability flags.
     */
    @Override
    public int flags () {
        // Bit 0x1 is always set, and capability bits are added on top of it.
        int flags = 1;
        if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)
            flags |= FRONT_FACING;
        if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
            flags |= TORCH_SUPPORTED | FLASH_SUPPORTED;
        if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0)
            flags |= EXPOSURE_POINT_SUPPORTED;
        if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0)
            flags |= FOCUS_POINT_SUPPORTED;
        if (characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE))
            flags |= LOCKED_EXPOSURE_SUPPORTED;
        if (Arrays.stream(characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)).anyMatch(x -> x == CaptureRequest.CONTROL_AE_MODE_OFF))
            flags |= MANUAL_EXPOSURE_SUPPORTED;
        // AF off or one-shot AUTO both count as a way to hold focus.
        if (Arrays.stream(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)).anyMatch(x -> x == CaptureRequest.CONTROL_AF_MODE_OFF || x == CaptureRequest.CONTROL_AF_MODE_AUTO))
            flags |= FOCUS_LOCK_SUPPORTED;
        if (characteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE))
            flags |= WHITE_BALANCE_LOCK_SUPPORTED;
        return flags;
    }

    /**
     * Get the horizontal field of view of the device in degrees.
     *
     * @return Horizontal field of view of device in degrees.
     */
    public float horizontalFOV () {
        final float f = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        // Pinhole model using the first listed focal length, both values in mm: 2·atan(w / 2f).
        // Example: 6.4 mm wide at f = 4.7 → 2·atan(0.681) ≈ 68.5°.
        return (float)Math.toDegrees(Math.atan(characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).getWidth() / (f * 2.0)) * 2.0);
    }

    /**
     * Get the vertical field of view of the device in degrees.
     *
     * @return Vertical field of view of device in degrees.
     */
    public float verticalFOV () {
        final float f = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        return (float)Math.toDegrees(Math.atan(characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).getHeight() / (f * 2.0)) * 2.0);
    }

    /**
     * Minimum exposure bias of the device in EV.
     *
     * @return Minimum exposure bias in EV.
     */
    public float minExposureBias () {
        final float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        // The range is in compensation steps, so it is scaled by the step size. Example: [-12, 12]
        // with step 1/6 → -2 to 2 EV.
        return characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getLower() * step;
    }

    /**
     * Maximum exposure bias of the device in EV.
     *
     * @return Maximum exposure bias in EV.
     */
    public float maxExposureBias () {
        final float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        return characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getUpper() * step;
    }

    /**
     * Minimum exposure duration of the device in seconds.
     *
     * @return Minimum exposure duration in seconds.
     */
    public float minExposureDuration () {
        final Range<Long> exposure = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        // The sensor range is in nanoseconds. Returns 0 when the camera does not report it.
        return exposure != null ? (float)(exposure.getLower()) / 1_000_000_000 : 0;
    }

    /**
     * Maximum exposure duration of the device in seconds.
     * @return Maximum exposure duration in seconds.
     */
    public float maxExposureDuration () {
        final Range<Long> exposure = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        return exposure != null ? (float)(exposure.getUpper()) / 1_000_000_000 : 0;
    }

    /**
     * Minimum exposure ISO of the device.
     *
     * @return Minimum exposure ISO.
     */
    public float minISO () {
        final Range<Integer> exposure = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        // Returns 0 when the camera does not report a sensitivity range.
        return exposure != null ? exposure.getLower() : 0;
    }

    /**
     * Maximum exposure ISO of the device.
     *
     * @return Maximum exposure ISO.
     */
    public float maxISO () {
        final Range<Integer> exposure = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        return exposure != null ? exposure.getUpper() : 0;
    }

    /**
     * Get the maximum zoom ratio of the device.
     *
     * @return Maximum zoom ratio of the device.
     */
    public float maxZoomRatio () {
        return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }

    /**
     * Get the resolution of sample buffers delivered by this device.
     *
     * @return Preview resolution.
     */
    public Size previewResolution () {
        return previewSize;
    }

    /**
     * Set the resolution of sample buffers delivered by this device.
     *
     * @param width New preview width.
     * @param height New preview height.
     */
    public void setPreviewResolution (int width, int height) {
        final Size[] sizes = configurationMap.getOutputSizes(SurfaceTexture.class);
        previewSize = closestResolution(sizes, width, height);
        Log.v("NatML", "CameraDevice " + uniqueID() + " preview resolution set to " + previewSize.toString());
    }

    /**
     * Get the resolution of photos delivered by this device.
     *
     * @return Photo resolution.
     */
    public Size photoResolution () {
        return photoSize;
    }

    /**
     * Set the resolution of photos delivered by this device.
     *
     * @param width New photo width.
     * @param height New photo height.
     */
    public void setPhotoResolution (int width, int height) {
        final Size[] sizes = configurationMap.getOutputSizes(SurfaceTexture.class);
        photoSize = closestResolution(sizes, width, height);
        Log.v("NatML", "CameraDevice " + uniqueID() + " photo resolution set to " + photoSize.toString());
    }

    /**
     * Get the approximate framerate of the device.
     *
     * @return Approximate framerate of the device.
     */
    public int frameRate () {
        return framerate.getUpper();
    }

    /**
     * Set the approximate framerate for delivery of sample buffers.
     *
     * @param framerate Approximate framerate.
     */
    public void setFrameRate (int framerate) {
        // Find closest framerate
        final Range<Integer>[] frameRates = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        // Takes the first range as the starting best. The array must be non-empty.
        this.framerate = frameRates[0];
        // Score is the distance of the range's upper bound from the target, minus the range's
        // width, and lower is better. Example for target 30: [15,30] → 0-15 = -15, [30,30] → 0,
        // [24,24] → 6-0 = 6, so [15,30] wins.
        int closest = Math.abs(framerate - this.framerate.getUpper()) - (this.framerate.getUpper() - this.framerate.getLower());
        for (int idx = 1; idx < frameRates.length; ++idx) {
            final Range<Integer> frameRate = frameRates[idx];
            final int delta = Math.abs(framerate - frameRate.getUpper()) - (frameRate.getUpper() - frameRate.getLower());
            if (delta < closest) {
                this.framerate = frameRates[idx];
                closest = delta;
            }
        }
        Log.d("NatML", "CameraDevice " + uniqueID() + " framerate set to " + this.framerate.toString());
    }

    /**
     * Exposure mode of the device.
     * This can be one of `CameraDevice.EXPOSURE_MODE_CONTINUOUS`,
     * `CameraDevice.EXPOSURE_MODE_LOCKED`, or `CameraDevice.EXPOSURE_MODE_MANUAL`.
     *
     * @return Exposure mode of the device.
     */
    public int exposureMode () {
        if (previewBuilder == null)
            return EXPOSURE_MODE_CONTINUOUS;
        // Manual is checked before the lock, because AE off overrides AE lock.
        if (previewBuilder.get(CaptureRequest.CONTROL_AE_MODE) == CaptureRequest.CONTROL_AE_MODE_OFF)
            return EXPOSURE_MODE_MANUAL;
        if (previewBuilder.get(CaptureRequest.CONTROL_AE_LOCK))
            return EXPOSURE_MODE_LOCKED;
        return EXPOSURE_MODE_CONTINUOUS;
    }

    /**
     * Set the exposure mode of the device.
     *
     * @param mode New exposure mode. This can be one of
     * `CameraDevice.EXPOSURE_MODE_CONTINUOUS`,
     * `CameraDevice.EXPOSURE_MODE_LOCKED`, or
     * `CameraDevice.EXPOSURE_MODE_MANUAL`.
     */
    public void setExposureMode (int mode) {
        // Check
        if (previewBuilder == null)
            return;
        // Set mode
        switch (mode) {
        case EXPOSURE_MODE_CONTINUOUS:
            previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            // The photo builder is updated too so stills use the same exposure mode. Only the
            // preview request is resubmitted.
            photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            photoBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            break;
        case EXPOSURE_MODE_LOCKED:
            previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            photoBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            break;
        case EXPOSURE_MODE_MANUAL:
            previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            break;
        }
        // Apply to preview
        try {
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set exposure mode", ex);
        }
    }

    /**
     * Current set exposure bias of the device.
     *
     * @return Current set exposure bias in EV.
     */
    public float exposureBias () {
        // Check
        if (previewBuilder == null)
            return 0;
        // Get value
        final Integer compensation = previewBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        if (compensation == null)
            return 0;
        // Convert
        final float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        return compensation * step;
    }

    /**
     * Set the exposure bias of the device.
     *
     * @param bias Exposure bias in EV.
     */
    public void setExposureBias (float bias) {
        try {
            final float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
            // EV is converted to whole steps, truncating toward zero. Example: 0.4 EV with step
            // 1/6 → 2.4 → 2 steps → 0.333 EV.
            previewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int)(bias / step));
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set exposure bias", ex);
        }
    }

    /**
     * Set the point of interest for exposure metering.
     *
     * @param x Point of interest X.
     * @param y Point of interest Y.
     */
    public void setExposurePoint (float x, float y) {
        // Check support
        if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) == 0)
            return;
        // Create region
        try {
            final Rect sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // Same mapping as for focus: normalized point to active-array pixels, 300x300 box,
            // clamped at the left and top edges.
            x *= sensor.width();
            y *= sensor.height();
            final MeteringRectangle region = new MeteringRectangle(
                (int)Math.max(x - 150, 0f),
                (int)Math.max(y - 150, 0f),
                300, 300,
                MeteringRectangle.METERING_WEIGHT_MAX - 1
            );
            // Trigger expose event
            previewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] { region });
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // Sent as a one-shot capture. The region and modes remain in previewBuilder, so later
            // repeating requests built from it carry them too.
            captureSession.capture(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to issue exposure event", ex);
        }
    }

    /**
     * Set the exposure duration in seconds and ISO.
     * This sets the exposure mode to `CameraDevice.EXPOSURE_MODE_MANUAL`.
     *
     * @param duration Requested exposure duration in seconds.
     * @param iso Requested ISO.
     */
    public void setExposureDuration (float duration, float iso) {
        // Check
        if (previewBuilder == null)
            return;
        // Set
        for (final CaptureRequest.Builder builder : new CaptureRequest.Builder[] { previewBuilder, photoBuilder }) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            // Seconds to nanoseconds. Example: 1/60 s → 16,666,666 ns.
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long)(duration * 1_000_000_000.0));
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, (int)iso);
        }
        try {
            // Only the preview is resubmitted. The photo builder picks up these values on the next
            // still capture.
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set exposure duration", ex);
        }
    }

    /**
     * Get the flash mode of the device.
     * This can be one of `CameraDevice.FLASH_OFF`,
     * `CameraDevice.FLASH_ON`, or `CameraDevice.FLASH_AUTO`.
     *
     * @return Flash mode of the device.
     */
    public int flashMode () {
        if (!characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
            return FLASH_OFF;
        if (photoBuilder != null) {
            // Flash state lives only in the photo builder. The preview's FLASH_MODE is used for
            // the torch instead.
            if (photoBuilder.get(CaptureRequest.CONTROL_AE_MODE) == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
                return FLASH_AUTO;
            if (photoBuilder.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_SINGLE)
                return FLASH_ON;
        }
        return FLASH_OFF;
    }

    /**
     * Set the flash mode of the device.
     *
     * @param mode New flash mode. This can be one of
     * `CameraDevice.FLASH_OFF`, `CameraDevice.FLASH_ON`,
     * or `CameraDevice.FLASH_AUTO`.
     */
    public void setFlashMode (int mode) {
        try {
            switch (mode) {
            case FLASH_OFF:
                photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                photoBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case FLASH_ON:
                photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                photoBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
                break;
            case FLASH_AUTO:
                photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                photoBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            }
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set flash mode", ex);
        }
    }

    /**
     * Whether the camera focus is locked.
     *
     * @return Whether the camera focus is locked.
     */
    public boolean focusLock () {
        if (previewBuilder == null)
            return false;
        final int focusMode = previewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
        // AUTO counts as locked because it only refocuses on an explicit trigger.
        final boolean oneShot = focusMode == CaptureRequest.CONTROL_AF_MODE_AUTO;
        final boolean fixed = focusMode == CaptureRequest.CONTROL_AF_MODE_OFF;
        return oneShot || fixed;
    }

    /**
     * Lock the camera focus.
     *
     * @param enable Enable or disable the focus lock.
     */
    public void setFocusLock (boolean enable) {
        // Locking fixes the lens with AF off, and unlocking returns to continuous-picture AF. The
        // choice is kept in focusMode so resumeAutoFocus can put it back after a focus-point scan.
        focusMode = enable ? CaptureRequest.CONTROL_AF_MODE_OFF : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        try {
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set focus lock", ex);
        }
    }

    /**
     * Set the point of interest for camera focus.
     *
     * @param x Point of interest X.
     * @param y Point of interest Y.
     */
    public void setFocusPoint (float x, float y) {
        // Check support
        if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) == 0)
            return;
        if (previewBuilder == null)
            return;
        // Focus points are ignored while a photo sequence or another focus scan is in progress.
        if (previewState != STATE_PREVIEW)
            return;
        // Create region
        final Rect sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // x and y are normalized, 0 to 1, over the active array. A 300x300 region starts 150 px
        // up-left of the point and is clamped at 0. Example on a 4000x3000 array: (0.5, 0.5) →
        // origin (1850, 1350).
        x *= sensor.width();
        y *= sensor.height();
        final MeteringRectangle region = new MeteringRectangle(
            (int)Math.max(x - 150, 0f),
            (int)Math.max(y - 150, 0f),
            300, 300,
            MeteringRectangle.METERING_WEIGHT_MAX - 1
        );
        // Stop preview
        try {
            // Repeating requests are halted so the cancel and the scan below are not interleaved
            // with preview frames.
            captureSession.stopRepeating();
        } catch (CameraAccessException ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to stop preview for focus event", ex);
            return;
        }
        // Cancel any running AF scan and turn AF off
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        // The running AF scan is cancelled with AF off before the new region is applied.
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        // Capture
        try {
            captureSession.capture(previewBuilder.build(), captureCallback, null);
        } catch (CameraAccessException ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set control mode for focus event", ex);
            return;
        }
        // Set region and start AF scan
        previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] { region });
        previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        // Starts a one-shot AF scan in AUTO mode over the new region. The callback resumes the
        // repeating preview when it sees FOCUS_TAG.
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        previewBuilder.setTag(FOCUS_TAG);
        try {
            // The state is set before the capture so the callback for this request already sees
            // STATE_WAITING_FOCUS_POINT.
            previewState = STATE_WAITING_FOCUS_POINT;
            captureSession.capture(previewBuilder.build(), captureCallback, null);
        } catch (CameraAccessException ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to issue focus event", ex);
        }
    }

    /**
     * Whether the camera torch (flash always on) is enabled or not.
     *
     * @return Whether the camera torch is enabled or not.
     */
    public boolean torchEnabled () {
        return torchEnabled;
    }

    /**
     * Enable or disable the camera torch (flash always on).
     *
     * @param enable Enable or disable the camera torch.
     */
    public void setTorchEnabled (boolean enable) {
        // Check or set now
        if (previewBuilder == null) {
            // With no session, the torch is driven through CameraManager. While running, it goes
            // through the preview request's flash mode.
            try {
                manager.setTorchMode(cameraId, enable);
                // Updated only after the request succeeds, so the flag reflects the last mode that
                // was applied.
                torchEnabled = enable;
            } catch (CameraAccessException ex) {
                Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set torch mode", ex);
            }
            return;
        }
        // Set torch
        final int mode = enable ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF;
        previewBuilder.set(CaptureRequest.FLASH_MODE, mode);
        try {
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
            torchEnabled = enable;
        } catch (CameraAccessException ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set torch mode", ex);
        }
    }

    /**
     * Whether white balance is locked.
     *
     * @return Whether white balance is locked.
     */
    public boolean whiteBalanceLock () {
        // Reports false while the device is not running.
        return previewBuilder != null && previewBuilder.get(CaptureRequest.CONTROL_AWB_LOCK);
    }

    /**
     * Lock or unlock white balance.
     *
     * @param enable Enable or disable white balance lock.
     */
    public void setWhiteBalanceLock (boolean enable) {
        try {
            previewBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, enable);
            photoBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, enable);
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set white balance lock", ex);
        }
    }

    /**
     * Get the camera zoom ratio.
     * This is `1` for no zoom.
     *
     * @return Camera zoom ratio.
     */
    public float zoomRatio () {
        try {
            final float expectedWidth = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE).width();
            // Any failure, such as no running session or no crop region set yet, is reported as
            // ratio 1.
            final float activeWidth = previewBuilder.get(CaptureRequest.SCALER_CROP_REGION).width();
            return expectedWidth / activeWidth;
        } catch (Exception ex) {
            return 1f;
        }
    }

    /**
     * Set the camera zoom ratio.
     *
     * @param ratio Camera zoom ratio.
     */
    public void setZoomRatio (float ratio) {
        try {
            final Rect sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // Compute
            final float activeWidth = sensor.width() / ratio;
            final float activeHeight = sensor.height() / ratio;
            final float xOffset = (sensor.width() - activeWidth) / 2;
            final float yOffset = (sensor.height() - activeHeight) / 2;
            final Rect region = new Rect((int)xOffset, (int)yOffset, (int)(xOffset + activeWidth), (int)(yOffset + activeHeight));
            // Set
            previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, region);
            // Set on the photo builder too so stills match the zoomed preview.
            photoBuilder.set(CaptureRequest.SCALER_CROP_REGION, region);
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set zoom ratio", ex);
        }
    }

    /**
     * Query whether the device is currently running and capturing.
     *
     * @return Whether the device is currently running.
     */
    @Override
    public boolean running () {
        // True only after onConfigured has started the preview, and false again after stopRunning.
        return captureSession != null;
    }

    /**
     * Start the device and capturing sample buffers to the given handler.
     *
     * @param handler Sample buffer handler.
     */
    @Override
    public void startRunning (SampleBufferHandler handler) {
        // Create reader handler
        final Handler operationsHandler = new Handler(Looper.getMainLooper());
        // Image callbacks run on the calling thread's looper, so startRunning must be called from
        // a thread that has one.
        delegateHandler = new Handler(Looper.myLooper());
        // Create readers
        final ImageReader previewReader = ImageReader.newInstance(
            previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 3
        );
        final ImageReader photoReader = ImageReader.newInstance(
            photoSize.getWidth(), photoSize.getHeight(), ImageFormat.YUV_420_888, 2
        );
        // Set listeners
        previewReader.setOnImageAvailableListener(reader -> {
            // acquireLatestImage drops older queued frames. The image is closed as soon as the
            // handler returns, so the handler must not keep it.
            final Image image = reader.acquireLatestImage();
            if (image == null)
                return;
            // May be null when the capture result for this timestamp has not arrived yet or was
            // trimmed.
            final TotalCaptureResult result = metadata.get(image.getTimestamp());
            handler.onSampleBuffer(new CameraImage(image, result, characteristics));
            image.close();
        }, delegateHandler);
        photoReader.setOnImageAvailableListener(reader -> {
            // Get planes
            final Image image = reader.acquireLatestImage();
            if (image == null)
                return;
            final TotalCaptureResult result = metadata.get(image.getTimestamp());
            photoHandler.onSampleBuffer(new CameraImage(image, result, characteristics));
            image.close();
        }, delegateHandler);
        // Open camera on operations thread
        try {
            manager.openCamera(cameraId, new android.hardware.camera2.CameraDevice.StateCallback() {
                @Override
                public void onOpened (android.hardware.camera2.CameraDevice device) {
                    // Create capture request
                    final CaptureRequest.Builder previewBuilder;
                    final CaptureRequest.Builder photoBuilder;
                    try {
                        previewBuilder = device.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW);
                        photoBuilder = device.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_STILL_CAPTURE);
                    } catch (CameraAccessException ex) {
                        Log.e("NatML", "CameraDevice " + uniqueID() + " failed to build preview session", ex);
                        device.close();
                        previewReader.close();
                        photoReader.close();
                        return;
                    }
                    // Builders stay local until the session is configured, so setters before then
                    // see null builders and return or log.
                    previewBuilder.addTarget(previewReader.getSurface());
                    photoBuilder.addTarget(photoReader.getSurface());
                    // Create capture session on operations thread
                    try {
                        device.createCaptureSession(Arrays.asList(previewReader.getSurface(), photoReader.getSurface()), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured (CameraCaptureSession session) {
                                // Set default values in preview builder
                                previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                                // The frame-rate range chosen by setFrameRate is applied only
                                // here, at session start.
                                previewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, framerate);
                                // Start preview on operations thread
                                try {
                                    // Set before the first repeating request so its callbacks see
                                    // the idle state.
                                    previewState = STATE_PREVIEW;
                                    session.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
                                    // Fields are published only after the repeating request
                                    // succeeds. Until then running() stays false.
                                    captureSession = session;
                                    CameraDevice.this.previewBuilder = previewBuilder;
                                    CameraDevice.this.photoBuilder = photoBuilder;
                                    // Ordered by timestamp so firstKey() is always the oldest
                                    // result. Synchronized, as the image listeners read it on the
                                    // delegate looper while results are added on this one.
                                    metadata = Collections.synchronizedSortedMap(new TreeMap<>((first, second) -> Long.compare(first, second)));
                                    Log.v("NatML", "CameraDevice " + uniqueID() + " started preview");
                                } catch (CameraAccessException ex) {
                                    device.close();
                                    previewReader.close();
                                    photoReader.close();
                                    Log.e("NatML", "CameraDevice " + uniqueID() + " failed to start preview", ex);
                                }
                            }
                            @Override
                            public void onConfigureFailed (CameraCaptureSession session) {
                                device.close();
                                previewReader.close();
                                photoReader.close();
                                Log.e("NatML", "CameraDevice " + uniqueID() + " failed to configure capture session to start preview");
                            }
                        }, operationsHandler);
                    } catch (CameraAccessException ex) {
                        device.close();
                        previewReader.close();
                        photoReader.close();
                        Log.e("NatML", "CameraDevice " + uniqueID() + " failed to create capture session to start preview", ex);
                    }
                }
                @Override
                public void onClosed (android.hardware.camera2.CameraDevice camera) {
                    // Readers are released when the device closes, which is how stopRunning frees
                    // them.
                    previewReader.close();
                    photoReader.close();
                }
                @Override
                public void onDisconnected (android.hardware.camera2.CameraDevice camera) {
                    camera.close();
                    previewReader.close();
                    photoReader.close();
                    Log.e("NatML", "CameraDevice " + uniqueID() + " disconnected");
                }
                @Override
                public void onError (android.hardware.camera2.CameraDevice camera, int code) {
                    camera.close();
                    previewReader.close();
                    photoReader.close();
                    Log.e("NatML", "CameraDevice " + uniqueID() + " encountered error:" + code);
                }
            }, operationsHandler);
        } catch (CameraAccessException ex) {
            previewReader.close();
            photoReader.close();
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to acquire hardware connection", ex);
        } catch (SecurityException ex) {
            previewReader.close();
            photoReader.close();
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to acquire hardware connection due to permissions error", ex);
        }
    }

    /**
     * Stop the device from capturing sample buffers.
     */
    @Override
    public void stopRunning () {
        // Closing the device leads to onClosed, which closes both readers.
        try {
            captureSession.stopRepeating();
            captureSession.getDevice().close();
            Log.v("NatML", "CameraDevice " + uniqueID() + " stopped preview");
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to stop preview", ex);
        } finally {
            // Cleared in finally so running() turns false even if stopping fails.
            captureSession = null;
            previewBuilder = null;
            photoBuilder = null;
        }
    }

    /**
     * Capture a photo. This will fire the shutter and send a photo sample buffer
     * to the specified handler.
     *
     * @param handler Handler to receive photo sample buffer.
     */
    public void capturePhoto (SampleBufferHandler handler) {
        // Stores the handler for photoReader's listener and starts the sequence with an AF
        // trigger. The captureCallback state machine takes it from here.
        try {
            photoHandler = handler;
            // Set before the capture so the first result is handled as a focus-lock wait.
            previewState = STATE_WAITING_FOCUS_LOCK;
            previewBuilder.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_START
            );
            captureSession.capture(
                previewBuilder.build(),
                captureCallback,
                null
            );
        } catch (CameraAccessException ex) {
            Log.e("NatML", "CameraDevice " + cameraId + " failed to trigger autofocus for photo capture", ex);
        }
    }

    /**
     * Create the camera device.
     */
    private CameraDevice (String cameraId, CameraCharacteristics characteristics, CameraManager manager) {
        this.cameraId = cameraId;
        this.characteristics = characteristics;
        this.configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        this.manager = manager;
        // Defaults: 1280x720 preview, 30 fps. 9999x9999 asks for a photo size at least that large,
        // and when none exists the first listed size is used.
        setPreviewResolution(1280, 720);
        setPhotoResolution(9999, 9999);
        setFrameRate(30);
    }

    /**
     * Keeps sizes at least as large as the target in both dimensions and returns the one with the
     * smallest area. Example for 1280x720 from {1920x1080, 1280x960, 640x480}: 1280x960 (1,228,800
     * px) wins. If nothing is large enough, the first listed size is returned.
     */
    private static Size closestResolution (Size[] sizes, int targetWidth, int targetHeight) {
        final ArrayList<Size> filteredSizes = new ArrayList<>();
        for (final Size size : sizes)
            if (size.getWidth() >= targetWidth && size.getHeight() >= targetHeight)
                filteredSizes.add(size);
        if(filteredSizes.size() == 0)
            return sizes[0];
        // Areas are computed in long and reduced with signum so the comparator cannot overflow
        // int.
        return Collections.min(filteredSizes, (first, second) -> Long.signum(
            (long)first.getWidth() * first.getHeight() - (long)second.getWidth() * second.getHeight()
        ));
    }

    /**
     * Main callback implementation.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureProgressed (CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
            process(request, result);
        }

        @Override
        public void onCaptureCompleted (CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Keeps at most 10 results, dropping the oldest by sensor timestamp. The image
            // listeners look results up by Image.getTimestamp(), so an image whose result is older
            // than the last 10 gets null.
            while (metadata.size() >= 10)
                metadata.remove(metadata.firstKey());
            final long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
            metadata.put(timestamp, result);
            process(request, result);
        }

        int stateCounter = 0;

        // Drives photo capture and focus-point requests as a state machine over previewState. It
        // is called for partial and total results alike, so every step must tolerate being reached
        // more than once per frame.
        private void process (CaptureRequest request, CaptureResult result) {
            // Check
            final Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            final Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            switch (previewState) {
            case STATE_PREVIEW:
                break;
            case STATE_WAITING_FOCUS_POINT:
                if (FOCUS_TAG.equals(request.getTag()))
                    resumeAutoFocus();
                break;
            // Entered from capturePhoto() after a single AF trigger start. A null AF state means
            // there is no autofocus to wait for, so the photo is taken at once.
            case STATE_WAITING_FOCUS_LOCK:
                if (afState == null) {
                    capturePhoto();
                    break;
                }
                // Passive and inactive states are accepted as well as the locked ones, so a camera
                // in continuous or fixed focus does not wait for a lock that never comes.
                if (afState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
                    afState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_UNFOCUSED ||
                    afState == CaptureRequest.CONTROL_AF_STATE_INACTIVE ||
                    afState == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                    afState == CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                ) {
                    // CONTROL_AE_STATE can be null on some devices
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        capturePhoto();
                    } else {
                        preCapturePhoto();
                    }
                }
                break;
            // Moves on once AE reports precapture, flash required or converged, or after more than
            // 90 callbacks. The counter is only bumped when every earlier test fails, because ||
            // short-circuits.
            case STATE_WAITING_PRECAPTURE:
                if (aeState == null ||
                    aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                    aeState.intValue() == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED ||
                    aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED ||
                    ++stateCounter > 90) {
                    stateCounter = 0;
                    previewState = STATE_WAITING_NON_PRECAPTURE;
                }
                break;
            // Waits until AE has left PRECAPTURE before firing. stateCounter carries over from the
            // previous state only when that state timed out; otherwise it was reset to 0.
            case STATE_WAITING_NON_PRECAPTURE:
                if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE || ++stateCounter > 90)
                    capturePhoto();
                break;
            // Partial results also arrive here, so preview resumes only on a TotalCaptureResult,
            // which means the capture has completed.
            case STATE_PHOTO:
                if (result instanceof TotalCaptureResult)
                    resumePreview();
            }
        }

        private void capturePhoto () {
            try {
                previewState = STATE_PHOTO;
                // The repeating preview is stopped so the still capture is not queued behind
                // preview frames. resumePreview() restarts it.
                captureSession.stopRepeating();
                captureSession.capture(photoBuilder.build(), this, null);
            } catch (CameraAccessException ex) {
                Log.e("NatML", "CameraDevice " + CameraDevice.this.cameraId + " failed to capture photo", ex);
            }
        }

        // Runs an AE precapture sequence when exposure has not converged before the shot. The
        // counter is reset so the 90-callback limit counts from here.
        private void preCapturePhoto () {
            try {
                previewState = STATE_WAITING_PRECAPTURE;
                stateCounter = 0;
                previewBuilder.set(
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START
                );
                captureSession.capture(previewBuilder.build(), this, null);
            } catch (CameraAccessException ex) {
                Log.e("NatML", "CameraDevice " + CameraDevice.this.cameraId +
                    " failed to start pre-capture sequence for photo capture", ex);
            }
        }

        private void resumePreview () {
            try {
                previewState = STATE_PREVIEW;
                // Trigger values stay in the builder. Without resetting to IDLE, every repeated
                // preview request would carry the last AF and AE precapture triggers again.
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(previewBuilder.build(), this, null);
            } catch (CameraAccessException ex) {
                Log.e("NatML", "CameraDevice " + CameraDevice.this.cameraId + " failed to restart preview after photo capture", ex);
            }
        }

        // Called after a focus-point scan completes. It puts back the AF mode chosen by
        // setFocusLock. If that was never called, focusMode is null and AF_MODE_AUTO from the scan
        // stays in place.
        private void resumeAutoFocus () {
            try {
                previewState = STATE_PREVIEW;
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                // null means setFocusLock was never called.
                if (focusMode != null)
                    previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
                captureSession.setRepeatingRequest(previewBuilder.build(), this, null);
            } catch (CameraAccessException ex) {
                Log.e("NatML", "CameraDevice " + uniqueID() + " failed to resume autofocus", ex);
            }
        }
    };

    private Size previewSize;
    private Size photoSize;
    private Range<Integer> framerate;
    private boolean torchEnabled;
    private Integer focusMode;
    private SortedMap<Long, TotalCaptureResult> metadata;
    private SampleBufferHandler photoHandler;
    private final String cameraId;
    private final StreamConfigurationMap configurationMap;
    private final CameraCharacteristics characteristics;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewBuilder;
    private CaptureRequest.Builder photoBuilder;
    private final CameraManager manager;
    private Handler delegateHandler;
    private int previewState;
    /**
     * Set on the focus-scan request so the callback can tell its result apart. The tag stays on
     * previewBuilder afterwards, so only the state check keeps later requests from matching.
     */
    private static final String FOCUS_TAG = "NATDEVICE_FOCUS";

    /**
     * STATE_PREVIEW is the idle state. Focus points run 0 → 1 → 0. Photos run 0 → 2 → (3 → 4) → 5
     * → 0, skipping 3 and 4 when AE is already converged.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_FOCUS_POINT = 1;
    private static final int STATE_WAITING_FOCUS_LOCK = 2;
    private static final int STATE_WAITING_PRECAPTURE = 3;
    private static final int STATE_WAITING_NON_PRECAPTURE = 4;
    private static final int STATE_PHOTO = 5;

    /*
    Load library
    */
    static {
        // Runs when the class is first initialized. If the native library cannot be loaded, an
        // UnsatisfiedLinkError is thrown.
        System.loadLibrary("NatDevice");
    }
}
