package api.natsuite.natdevice;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

/**
 * Camera frame with its capture result and the camera's characteristics. The image is closed
 * once the handler returns, so it is not kept.
 */
public final class CameraImage {

    private final Image image;
    private final TotalCaptureResult result;
    private final CameraCharacteristics characteristics;

    public CameraImage (Image image, TotalCaptureResult result, CameraCharacteristics characteristics) {
        this.image = image;
        this.result = result;
        this.characteristics = characteristics;
    }

    public Image image () {
        return image;
    }

    /**
     * Capture result of this frame, or null when it has not arrived or was trimmed.
     */
    public TotalCaptureResult result () {
        return result;
    }

    public CameraCharacteristics characteristics () {
        return characteristics;
    }
}
