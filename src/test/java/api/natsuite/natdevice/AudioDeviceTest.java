/*
 * Tests microphone listing and recording on AudioDevice, with microphones registered and samples
 * served through MicrophoneHardware. The tests check IDs, names, flags and echo cancellation; an
 * exact round trip of served samples in mono and stereo; recording that ends by itself on a read
 * error; and an error log when a microphone that never started is stopped. Buffers arrive off the
 * test thread, so waitFor polls with a deadline and the shared buffer is read under a lock.
 */
package api.natsuite.natdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioDeviceInfo;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import hardware.MicrophoneHardware;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {

    /**
     * Polls every 5 ms and fails with "timed out" once 10 s have passed without the condition
     * becoming true.
     */
    private static void waitFor (BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /**
     * Deterministic samples, so the comparison with zero tolerance can succeed: i = 0 gives 0 and
     * i = 1 gives sin(0.05) ≈ 0.04998.
     */
    private static float[] tone (int count) {
        final float[] samples = new float[count];
        for (int i = 0; i < count; ++i)
            samples[i] = (float)Math.sin(i * 0.05);
        return samples;
    }

    @Test
    public void listsMicrophonesWithFlags () throws Exception {
        MicrophoneHardware.addMicrophone(AudioDeviceInfo.TYPE_BUILTIN_MIC, "Built-in");
        MicrophoneHardware.addMicrophone(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Headset");
        MicrophoneHardware.addMicrophone(AudioDeviceInfo.TYPE_TELEPHONY, "Call");
        MicrophoneHardware.addMicrophone(AudioDeviceInfo.TYPE_USB_DEVICE, "USB");
        final AudioDevice[] devices = AudioDevice.devices();
        assertEquals(4, devices.length);
        final String[] ids = new String[4], names = new String[4];
        final int[] flags = new int[4];
        final boolean[] echoCancellation = new boolean[4];
        for (int i = 0; i < 4; ++i) {
            ids[i] = devices[i].uniqueID();
            names[i] = devices[i].name();
            flags[i] = devices[i].flags();
            echoCancellation[i] = devices[i].echoCancellation();
        }
        // IDs count up from "1" in registration order.
        assertArrayEquals(new String[] { "1", "2", "3", "4" }, ids);
        assertArrayEquals(new String[] { "Built-in", "Headset", "Call", "USB" }, names);
        // Bluetooth SCO and telephony report ECHO_CANCELLATION_SUPPORTED, USB reports no flags,
        // and the built-in microphone reports 1. echoCancellation() is true exactly where that
        // flag is set.
        assertArrayEquals(new int[] { 1, AudioDevice.ECHO_CANCELLATION_SUPPORTED, AudioDevice.ECHO_CANCELLATION_SUPPORTED, 0 }, flags);
        assertArrayEquals(new boolean[] { false, true, true, false }, echoCancellation);
    }

    @Test
    public void recordsServedSamplesUntilStopped () throws Exception {
        MicrophoneHardware.addMicrophone(AudioDeviceInfo.TYPE_BUILTIN_MIC, "Built-in");
        final AudioDevice microphone = AudioDevice.devices()[0];
        // The same device runs twice, mono then stereo, so it must be able to start again after
        // stopRunning. Each pass serves fresh samples.
        for (final int channelCount : new int[] { 1, 2 }) {
            final float[] served = tone(30_000);
            MicrophoneHardware.serve(served, 0);
            // The buffer has room for exactly the served count. hasRemaining turns false once
            // every sample has arrived, and one extra sample would make put throw inside the
            // handler.
            final FloatBuffer received = FloatBuffer.allocate(served.length);
            final List<Integer> channels = new ArrayList<>();
            microphone.setSampleRate(48000);
            microphone.setChannelCount(channelCount);
            microphone.startRunning(sampleBuffer -> {
                final AudioBuffer buffer = (AudioBuffer)sampleBuffer;
                assertEquals(48000, buffer.sampleRate());
                // The lock is needed because the handler thread writes received and channels while
                // waitFor reads received.
                synchronized (received) {
                    channels.add(buffer.channelCount());
                    final float[] samples = new float[buffer.sampleCount()];
                    // The floats are copied out before the handler returns. The copy takes
                    // sampleCount floats, counted across all channels.
                    buffer.sampleBuffer().asFloatBuffer().get(samples);
                    received.put(samples);
                }
            });
            assertTrue(microphone.running());
            waitFor(() -> { synchronized (received) { return !received.hasRemaining(); } });
            microphone.stopRunning();
            assertFalse(microphone.running());
            // A zero tolerance means every sample must come through unchanged and in order.
            assertArrayEquals(served, received.array(), 0);
            // More than one buffer shows that the 30,000 floats were split over several reads.
            // Every buffer must report the requested channel count.
            assertTrue(channels.size() > 1 && channels.stream().allMatch(count -> count == channelCount));
        }
    }

    @Test
    public void readErrorEndsRecording () throws Exception {
        MicrophoneHardware.addMicrophone(AudioDeviceInfo.TYPE_BUILTIN_MIC, "Built-in");
        final AudioDevice microphone = AudioDevice.devices()[0];
        // Serves 1000 samples, then ends with a read error of -3.
        MicrophoneHardware.serve(tone(1000), -3);
        final List<Integer> counts = new ArrayList<>();
        microphone.setSampleRate(48000);
        microphone.startRunning(sampleBuffer -> counts.add(((AudioBuffer)sampleBuffer).sampleCount()));
        // stopRunning is never called here, so running() has to turn false on its own.
        waitFor(() -> !microphone.running());
        // Exactly one buffer of 1000 is expected; the failing read delivers nothing.
        assertEquals(List.of(1000), counts);
    }

    @Test
    public void stoppingIdleMicrophoneOnlyLogs () throws Exception {
        MicrophoneHardware.addMicrophone(AudioDeviceInfo.TYPE_BUILTIN_MIC, "Built-in");
        final AudioDevice microphone = AudioDevice.devices()[0];
        // Stopping a microphone that never started must not throw; it only logs an error under the
        // tag "NatML".
        microphone.stopRunning();
        assertFalse(microphone.running());
        assertTrue(ShadowLog.getLogsForTag("NatML").stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("failed to stop recording")));
    }
}
