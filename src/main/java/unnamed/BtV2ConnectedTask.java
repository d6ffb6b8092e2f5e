/*
 * Carries the connected device to the listener. The listener is read from CardReaderController's
 * static field when the task runs, not when it is built.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onBTv2Connected.
 */
final class BtV2ConnectedTask implements Runnable {
	private final BluetoothDevice bluetoothDevice;

	BtV2ConnectedTask(CardReaderController controller, BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public void run() {
		CardReaderController.listener.onBTv2Connected(bluetoothDevice);
	}
}
