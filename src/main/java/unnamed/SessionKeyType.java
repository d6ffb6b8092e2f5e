package unnamed;

/**
 * How a session key is obtained: random on the device, fetched from a server, or stored in the
 * device, in 8- or 16-byte sizes.
 */
public enum SessionKeyType {

    /**
     * 16 bytes random number from the device.
     */
    BY_DEVICE_16_BYTES_RANDOM_NUMBER,
    /**
     * 8 bytes random number from the device.
     */
    BY_DEVICE_8_BYTES_RANDOM_NUMBER,
    /**
     * Both kinds of key.
     */
    BOTH,
    /**
     * Fetch <B><i>16 bytes</i></B> working key from the server.
     */
    BY_SERVER_16_BYTES_WORKING_KEY,
    /**
     * Fetch <B><i>8 bytes</i></B> working key from the server.
     */
    BY_SERVER_8_BYTES_WORKING_KEY,

    /**
     * 16 bytes key stored in the device.
     */
    STORED_IN_DEVICE_16_BYTES_KEY;

}
