/*
 * Wraps the platform's audio input devices as MediaDevice objects and streams float PCM samples
 * from a chosen one to a handler. A static query lists inputs through the current application's
 * AudioManager. Each wrapper holds a requested sample rate and channel count that startRunning
 * reads when it builds an AudioRecord. Recording runs on its own thread, which polls the recorder
 * and passes each filled buffer to the handler with a monotonic timestamp. That thread releases
 * the recorder when interrupted or on a read error, and the recordingThread field it shares with
 * stopRunning is what running reports.
 */
package api.natsuite.natdevice;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class AudioDevice implements MediaDevice {

    /**
     * Bit value 4, set by flags() when echoCancellation() is true, alongside the built-in
     * microphone bit 1.
     */
    public static final int ECHO_CANCELLATION_SUPPORTED = 1 << 2;
    /**
     * Indexed directly by channelCount, so 1 selects mono and 2 selects stereo; indices 0, 4 and 5
     * hold a zero mask.
     */
    private static final int[] CHANNEL_MASKS = new int[] {
        0, AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_STEREO | AudioFormat.CHANNEL_IN_FRONT, 0, 0
    };

    /**
     * Returns one wrapper per input device, or an empty array if any step throws, so callers never
     * receive null.
     */
    public static AudioDevice[] devices () {
        try {
            // Use reflection to get the current Android application
            final Class<?> at = Class.forName("android.app.ActivityThread");
            final Method currentApplication = at.getMethod("currentApplication");
            // currentApplication is static, so it is invoked with a null receiver; the returned
            // application supplies the system service.
            final Application app = (Application)currentApplication.invoke(null, (Object[])null);
            // Get the audio manager
            final AudioManager audioManager = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
            final AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            // Wrap every input device
            final List<AudioDevice> devices = new ArrayList<>();
            for (final AudioDeviceInfo device : audioDevices)
                devices.add(new AudioDevice(device));
            return devices.toArray(new AudioDevice[0]);
        } catch (Exception ex) {
            Log.e("NatML", "Failed to inspect device for microphones", ex);
            return new AudioDevice[0];
        }
    }

    private final AudioDeviceInfo device;
    private int sampleRate, channelCount;
    private Thread recordingThread;

    private AudioDevice (AudioDeviceInfo device) {
        this.device = device;
        // Defaults of 44100 Hz mono hold until the setters change them, and any change only takes
        // effect at the next startRunning.
        this.sampleRate = 44100;
        this.channelCount = 1;
    }

    public String uniqueID () {
        return "" + device.getId();
    }

    public int flags () {
        int flags = 0;
        // Built-in microphone flag
        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC)
            flags |= 1;
        if (echoCancellation())
            flags |= AudioDevice.ECHO_CANCELLATION_SUPPORTED;
        return flags;
    }

    public String name () {
        return device.getProductName().toString();
    }

    public boolean echoCancellation () {
        // True only for Bluetooth SCO and telephony inputs.
        return (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) || (device.getType() == AudioDeviceInfo.TYPE_TELEPHONY);
    }
    /**
     * Discards its argument, so echoCancellation() depends solely on the device type.
     */
    public void setEchoCancellation (boolean enabled) {}

    public int sampleRate () {
        return sampleRate;
    }
    public void setSampleRate (int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int channelCount () {
        return channelCount;
    }
    public void setChannelCount (int channelCount) {
        this.channelCount = channelCount;
    }
    
    public boolean running () {
        return recordingThread != null;
    }

    public void startRunning (SampleBufferHandler handler) {
        // Create recorder
        synchronized (this) {
            // A recording already running is stopped first, so its thread and recorder end.
            if (recordingThread != null)
                stopRunning();
            final int encoding = AudioFormat.ENCODING_PCM_FLOAT;
            // Minimum size in bytes for this rate, mask and float encoding; it sizes both the
            // recorder's buffer and the per-read buffer, so one read never delivers more than
            // this.
            final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_MASKS[channelCount], encoding);
            final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, CHANNEL_MASKS[channelCount], encoding, minBufferSize);
            recorder.setPreferredDevice(device);
            // Allocated once and refilled by every read on the recording thread.
            final AudioTimestamp timestamp = new AudioTimestamp();
            // Check that recorder initialized
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e("NatML", "AudioDevice " + uniqueID() + " failed to acquire hardware connection with error state: " + recorder.getState());
                // No thread is created on this path.
                recorder.release();
                return;
            }
            // Start recording
            recorder.startRecording();
            Log.v("NatML", "AudioDevice " + uniqueID() + " started recording with format: " + recorder.getSampleRate() + "Hz " + recorder.getChannelCount() + "ch");
            recordingThread = new Thread(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                // Native byte order so the floats the recorder writes are read back in platform
                // layout.
                final ByteBuffer sampleBuffer = ByteBuffer.allocateDirect(minBufferSize).order(ByteOrder.nativeOrder());
                do {
                    // Sample
                    sampleBuffer.clear();
                    // A non-blocking read returns bytes read, zero when nothing is ready, so the
                    // loop keeps polling, or a negative error code.
                    final int size = recorder.read(sampleBuffer, sampleBuffer.capacity(), AudioRecord.READ_NON_BLOCKING);
                    if (size > 0) {
                        // Converts bytes to floats across all channels; for example, 3528 bytes
                        // gives 882 samples, which is 441 frames in stereo.
                        final int sampleCount = size / Float.BYTES;
                        recorder.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_MONOTONIC);
                        // The buffer passed here is cleared and overwritten on the next iteration.
                        handler.onSampleBuffer(new AudioBuffer(sampleBuffer, sampleCount, recorder.getSampleRate(), recorder.getChannelCount(), timestamp.nanoTime));
                    } else if (size < 0) {
                        Log.e("NatML", "AudioDevice " + uniqueID() + " failed to read samples with error: " + size);
                        recordingThread = null;
                        // Breaking out still reaches the stop and release steps below.
                        break;
                    }
                    // Check for interrupt
                } while (!Thread.currentThread().isInterrupted());
                // Release resources
                recorder.stop();
                recorder.release();
                recordingThread = null;
                Log.v("NatML", "AudioDevice " + uniqueID() + " stopped recording");
            }, "NatDevice AudioDevice Thread");
            recordingThread.start();
        } 
    }

    /**
     * Interrupting ends the polling loop after its current pass, and join waits until the recorder
     * has been stopped and released.
     */
    public synchronized void stopRunning () {
        try {
            // Stop thread
            recordingThread.interrupt();
            recordingThread.join();
        } catch (Exception ex) {
            Log.e("NatML", "AudioDevice " + uniqueID() + " failed to stop recording", ex);
        } finally {
            // Clear
            recordingThread = null;
        }
    }
}
