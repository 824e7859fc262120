/*
 * Stand-in for microphone hardware under Robolectric: registers typed input devices with the
 * AudioManager and serves the float samples that the caller gives to AudioRecord's reads.
 */
package hardware;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioManager;
import android.media.AudioProfile;
import android.media.AudioDescriptor;
import android.media.AudioGain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class MicrophoneHardware {

    private MicrophoneHardware () {}

    /**
     * Registers an input device that reports exactly the given type, with its own id.
     *
     * @param type AudioDeviceInfo.TYPE_BUILTIN_MIC, TYPE_BLUETOOTH_SCO, TYPE_TELEPHONY …
     */
    public static AudioDeviceInfo addMicrophone (int type, String productName) throws ClassNotFoundException {
        final AudioManager manager = (AudioManager)RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        final int id = manager.getDevices(AudioManager.GET_DEVICES_INPUTS).length + 1;
        final Object handle = ReflectionHelpers.callConstructor(Class.forName("android.media.AudioHandle"), ClassParameter.from(int.class, id));
        final AudioDevicePort port = ReflectionHelpers.callConstructor(AudioDevicePort.class,
            ClassParameter.from(handle.getClass(), handle),
            ClassParameter.from(String.class, productName),
            ClassParameter.from(List.class, Collections.<AudioProfile>emptyList()),
            ClassParameter.from(AudioGain[].class, new AudioGain[0]),
            ClassParameter.from(int.class, AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type)),
            ClassParameter.from(String.class, ""),
            ClassParameter.from(int[].class, new int[0]),
            ClassParameter.from(int[].class, new int[0]),
            ClassParameter.from(List.class, Collections.<AudioDescriptor>emptyList()));
        final AudioDeviceInfo device = ReflectionHelpers.callConstructor(AudioDeviceInfo.class, ClassParameter.from(AudioDevicePort.class, port));
        shadowOf(manager).addInputDevice(device, false);
        return device;
    }

    /**
     * Serves the samples to every AudioRecord's reads, in order, each read filling what its buffer
     * allows. Once they run out, reads find nothing ready, or fail with errorCode when it is
     * negative.
     */
    public static void serve (float[] samples, int errorCode) {
        final FloatBuffer remaining = FloatBuffer.wrap(samples);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer (ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                synchronized (remaining) {
                    if (!remaining.hasRemaining())
                        return Math.min(errorCode, 0);
                    // The recorder writes floats in the platform's byte order
                    final FloatBuffer target = buffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
                    final int count = Math.min(Math.min(sizeInBytes, buffer.remaining()) / Float.BYTES, remaining.remaining());
                    for (int i = 0; i < count; ++i)
                        target.put(remaining.get());
                    return count * Float.BYTES;
                }
            }
        });
    }
}
