/*
 * Holds one Bluetooth device in a static field, so every class in the package reads and replaces
 * the same value.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

/**
 * The reader the Bluetooth link is connected to, reported with the connected callbacks.
 */
final class BluetoothInfo {
	static BluetoothDevice connectedDevice;
}
