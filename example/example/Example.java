/*
 * Does the game engine's part: lists the devices, streams from them and prints what comes back.
 * Runs under Robolectric with the camera and microphone stand-ins in stubs/:
 *   mvn -q test -Dtest=Example
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.media.AudioDeviceInfo;
import android.media.Image;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.natsuite.natdevice.AudioBuffer;
import api.natsuite.natdevice.AudioDevice;
import api.natsuite.natdevice.CameraDevice;
import api.natsuite.natdevice.CameraImage;
import hardware.CameraHardware;
import hardware.MicrophoneHardware;

/**
 * Registers two cameras and two microphones through the hardware helpers, then drives each device
 * as an engine would. Each result is printed to standard output and nothing is asserted.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run () throws Exception {
        camera();
        microphone();
    }

    @SuppressWarnings("unchecked")
    private static void camera () {
        final Size[] sizes = { new Size(3840, 2160), new Size(1920, 1080), new Size(1280, 720), new Size(640, 480) };
        final Range<Integer>[] rates = new Range[] { new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60) };
        // Camera "0" faces back and has a flash; camera "1" faces front and has none. Each is
        // given the same sizes for both YUV and texture output.
        CameraHardware.addCamera("0", CameraCharacteristics.LENS_FACING_BACK, sizes, sizes, rates, true);
        CameraHardware.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, sizes, sizes, rates, false);
        // cameras[0] below is taken to be camera "0". CameraDeviceTest.listsCamerasWithYuvOutput
        // expects devices() to list cameras in registration order.
        final CameraDevice[] cameras = CameraDevice.devices();
        for (final CameraDevice camera : cameras)
            System.out.printf("camera %s: flags 0x%x, FOV %.1f x %.1f deg, exposure bias %.1f to %.1f EV, exposure %.4f to %.1f s, ISO %.0f to %.0f, zoom up to %.0fx%n",
                camera.uniqueID(), camera.flags(), camera.horizontalFOV(), camera.verticalFOV(),
                camera.minExposureBias(), camera.maxExposureBias(), camera.minExposureDuration(), camera.maxExposureDuration(),
                camera.minISO(), camera.maxISO(), camera.maxZoomRatio());
        // Stream from the back camera
        final CameraDevice camera = cameras[0];
        // Resolutions and frame rate are set before startRunning so that the session opens with
        // them; 1280x720 and 1920x1080 are both in sizes.
        camera.setPreviewResolution(1280, 720);
        camera.setPhotoResolution(1920, 1080);
        camera.setFrameRate(30);
        // The handler gets an Object and casts it; the frame is valid only inside the call.
        // result() can be null, so the test for null is printed rather than dereferenced.
        camera.startRunning(sampleBuffer -> {
            final CameraImage frame = (CameraImage)sampleBuffer;
            final Image image = frame.image();
            System.out.printf("preview frame %dx%d at %d, capture result: %s%n", image.getWidth(), image.getHeight(), image.getTimestamp(), frame.result() != null);
        });
        // Frames arrive only while the main looper is idled. Without this step the handler would
        // never run.
        idle(150);
        // The photo comes back at the photo resolution, 1920x1080, and the preview resumes after
        // it.
        camera.capturePhoto(sampleBuffer -> {
            final Image image = ((CameraImage)sampleBuffer).image();
            System.out.printf("photo %dx%d%n", image.getWidth(), image.getHeight());
        });
        idle(100);
        // These setters act on the running session. Zoom 2 crops the centre of the sensor. An
        // exposure bias of 1 EV is six of the default 1/6 EV steps, so exposureBias() should read
        // back 1.00.
        camera.setZoomRatio(2);
        camera.setTorchEnabled(true);
        camera.setFocusPoint(0.5f, 0.5f);
        camera.setExposureBias(1);
        // Idling lets the new settings reach the repeating request before they are read back on
        // the next line.
        idle(100);
        System.out.printf("zoom %.1f, torch %s, focus lock %s, exposure bias %.2f EV%n", camera.zoomRatio(), camera.torchEnabled(), camera.focusLock(), camera.exposureBias());
        camera.stopRunning();
        // After stopRunning, idling lets the camera close before running() is printed.
        idle(100);
        System.out.println("camera running: " + camera.running());
    }

    private static void microphone () throws Exception {
        // Microphones get IDs in registration order, "1" then "2". AudioDeviceTest expects the
        // headset type to report echo cancellation.
        MicrophoneHardware.addMicrophone(AudioDeviceInfo.TYPE_BUILTIN_MIC, "Built-in microphone");
        MicrophoneHardware.addMicrophone(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Headset");
        final AudioDevice[] microphones = AudioDevice.devices();
        for (final AudioDevice microphone : microphones)
            System.out.printf("microphone %s: %s, flags 0x%x, echo cancellation %s%n",
                microphone.uniqueID(), microphone.name(), microphone.flags(), microphone.echoCancellation());
        // A quarter second of a 330 Hz stereo tone at 48 kHz
        final float[] tone = new float[48000 / 4 * 2];
        // tone holds 48000 / 4 * 2 = 24000 interleaved floats, which is 12000 stereo frames.
        // Because i / 2 is integer division, both channels of a frame share one value: i = 2 and i
        // = 3 both give 0.5·sin(2π·330/48000) ≈ 0.0216.
        for (int i = 0; i < tone.length; ++i)
            tone[i] = 0.5f * (float)Math.sin(2 * Math.PI * 330 * (i / 2) / 48000.0);
        // The second argument is 0 here. AudioDeviceTest passes -3 when it wants recording to end
        // with a read error.
        MicrophoneHardware.serve(tone, 0);
        final AudioDevice microphone = microphones[0];
        // Sample rate and channel count match the tone's format, 48 kHz stereo.
        microphone.setSampleRate(48000);
        microphone.setChannelCount(2);
        final AtomicInteger received = new AtomicInteger();
        // Audio buffers arrive without the looper being idled. The count therefore lives in an
        // AtomicInteger and the main thread polls it with sleeps.
        microphone.startRunning(sampleBuffer -> {
            final AudioBuffer buffer = (AudioBuffer)sampleBuffer;
            final FloatBuffer samples = buffer.sampleBuffer().asFloatBuffer();
            // The absolute get(index) calls read the first four floats without moving the view's
            // position.
            System.out.printf("audio buffer: %d samples, %d Hz, %d ch, first %.3f %.3f %.3f %.3f%n",
                buffer.sampleCount(), buffer.sampleRate(), buffer.channelCount(), samples.get(0), samples.get(1), samples.get(2), samples.get(3));
            // sampleCount counts floats across all channels, so the total is compared with
            // tone.length and not with the frame count.
            received.addAndGet(buffer.sampleCount());
        });
        // This loop has no deadline. It ends only once all 24000 floats have been delivered.
        while (received.get() < tone.length)
            Thread.sleep(10);
        microphone.stopRunning();
        System.out.println("microphone running: " + microphone.running());
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due within that
     * time.
     */
    private static void idle (long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
