/*
 * Stand-in for camera hardware under Robolectric: registers cameras with the CameraManager, with
 * characteristics that the caller chooses and plain defaults for the rest, holds the scene
 * setting (low light) that the capture session stand-in reports and the hardware's refusal of
 * sessions, and tells whether a camera is held open.
 */
package hardware;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

public final class CameraHardware {

    /**
     * When set, auto exposure reports FLASH_REQUIRED until a precapture sequence has run.
     */
    public static boolean lowLight;
    /**
     * When set, the hardware refuses every capture session's configuration.
     */
    public static boolean refuseSessions;

    private CameraHardware () {}

    /**
     * Registers a camera.
     *
     * @param facing CameraCharacteristics.LENS_FACING_FRONT or _BACK.
     * @param yuvSizes YUV_420_888 output sizes; none for a camera without YUV output.
     * @param textureSizes SurfaceTexture output sizes.
     */
    @SuppressWarnings("unchecked")
    public static CameraCharacteristics addCamera (String id, int facing, Size[] yuvSizes, Size[] textureSizes, Range<Integer>[] frameRates, boolean flash) {
        final CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        final ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        final StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (final Size size : yuvSizes)
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        for (final Size size : textureSizes)
            map.addOutputSize(size);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, frameRates);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        // Plain defaults: a 4000x3000 sensor of 6.4x4.8 mm behind a 4.7 mm lens
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { 4.7f });
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 1_000_000_000L));
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {
            CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH
        });
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
            CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        });
        shadow.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        final CameraManager manager = (CameraManager)RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, characteristics);
        return characteristics;
    }

    /**
     * Whether a client has opened the camera and not closed it.
     */
    public static boolean held (String id) {
        final Set<CameraDeviceImpl> devices = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "createdCameras");
        for (final CameraDeviceImpl device : devices)
            if (device.getId().equals(id) && !((ShadowCameraHardware)Shadow.extract(device)).closed())
                return true;
        return false;
    }
}
