/*
 * Opens a Bluetooth RFCOMM socket to one device on a background thread. The constructor builds the
 * socket, and run connects it. On success, run hands the socket to the owning helper's
 * startConnected. On failure, it closes the socket, clears the owner's connecting flag and posts
 * an error message.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

class ConnectThread extends Thread {
	final IdTechHelper owner;
	private BluetoothDevice device;
	private BluetoothSocket socket;

	public ConnectThread(IdTechHelper owner, BluetoothDevice device) {
		this.owner = owner;
		BluetoothSocket socket = null;
		try {
			String modelName = Build.MODEL;
			if (modelName != null && modelName.toUpperCase().contains("")) {
				// Reflection calls the device's createRfcommSocket with channel 1 instead of the
				// owner's factory method.
				socket = (BluetoothSocket) device.getClass()
						.getMethod("createRfcommSocket", new Class[] { Integer.TYPE })
						.invoke(device, new Object[] { Integer.valueOf(1) });
			} else {
				socket = owner.createSocket(device);
			}
			this.socket = socket;
			this.device = device;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void run() {
		try {
			// Discovery is stopped before connecting, since connect runs while the adapter may
			// still be scanning.
			owner.adapter.cancelDiscovery();
			this.socket.connect();
			owner.startConnected(this.socket);
		} catch (Exception ex) {
			closeSocket();
			owner.connecting = false;
			String name = (this.device != null) ? this.device.getName() : "<NULL>";
			owner.postMessage("Failed to connect " + name + " because of " + ex.getMessage(),
					1);
		}
	}

	public void closeSocket() {
		try {
			if (this.socket != null)
				this.socket.close();
		} catch (Exception ex) {
		}
		// Nulled even if close threw, so a second call does nothing.
		this.socket = null;
	}
}
