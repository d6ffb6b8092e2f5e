/*
 * Links a reader controller can run, NONE meaning no link is started.
 */
package unnamed;

/**
 * The link a reader controller has started.
 */
public enum ConnectionMode {
	NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL
}
