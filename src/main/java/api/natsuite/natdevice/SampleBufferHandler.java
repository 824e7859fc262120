package api.natsuite.natdevice;

/**
 * Receives the sample buffers that a media device produces: an AudioBuffer or a CameraImage.
 * The engine that uses the plug-in hands it in.
 */
public interface SampleBufferHandler {

    /**
     * Called with each sample buffer. The buffer is only valid until this returns.
     *
     * @param sampleBuffer AudioBuffer or CameraImage.
     */
    void onSampleBuffer (Object sampleBuffer);
}
