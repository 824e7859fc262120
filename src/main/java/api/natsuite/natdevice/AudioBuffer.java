package api.natsuite.natdevice;

import java.nio.ByteBuffer;

/**
 * Float PCM samples read from an audio device. The buffer is the recorder's own and is refilled
 * on the next read, so it is not copied.
 */
public final class AudioBuffer {

    private final ByteBuffer sampleBuffer;
    private final int sampleCount, sampleRate, channelCount;
    private final long timestamp;

    public AudioBuffer (ByteBuffer sampleBuffer, int sampleCount, int sampleRate, int channelCount, long timestamp) {
        this.sampleBuffer = sampleBuffer;
        this.sampleCount = sampleCount;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.timestamp = timestamp;
    }

    public ByteBuffer sampleBuffer () {
        return sampleBuffer;
    }

    /**
     * Total number of float samples across all channels.
     */
    public int sampleCount () {
        return sampleCount;
    }

    public int sampleRate () {
        return sampleRate;
    }

    public int channelCount () {
        return channelCount;
    }

    /**
     * Monotonic timestamp in nanoseconds.
     */
    public long timestamp () {
        return timestamp;
    }
}
