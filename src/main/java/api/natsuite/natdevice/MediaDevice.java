package api.natsuite.natdevice;

/**
 * Media device that streams sample buffers to a handler.
 */
public interface MediaDevice {

    /**
     * Get the unique ID for this device.
     *
     * @return Device unique ID.
     */
    String uniqueID ();

    /**
     * Get the name of the device.
     *
     * @return Device name.
     */
    String name ();

    /**
     * Get flags describing capabilities of this device.
     *
     * @return Device capability flags.
     */
    int flags ();

    /**
     * Query whether the device is currently running.
     *
     * @return Whether the device is currently running.
     */
    boolean running ();

    /**
     * Start the device and send sample buffers to the given handler.
     *
     * @param handler Sample buffer handler.
     */
    void startRunning (SampleBufferHandler handler);

    /**
     * Stop the device.
     */
    void stopRunning ();
}
