/*
 * Owns a connected Bluetooth socket and runs a blocking read loop that turns each chunk of bytes
 * into a response for the owning helper. Replies of one or two bytes that start with ACK or NAK
 * are posted with that code. Anything else sets owner.mode to expectedCommand and is posted with
 * code 0. A Timer started in the constructor runs PollTimerTask every 50 ms. write is the outbound
 * path, and closeStreams tears the connection down.
 */
package unnamed;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

class ConnectedThread extends Thread {
	final IdTechHelper owner;
	private BluetoothSocket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	Timer timer = null;

	public ConnectedThread(IdTechHelper owner, BluetoothSocket socket) {
		this.owner = owner;
		try {
			this.socket = socket;
			this.inputStream = this.socket.getInputStream();
			this.outputStream = this.socket.getOutputStream();
			this.timer = new Timer();
			// Starts at once and repeats every 50 ms for as long as the timer lives.
			this.timer.scheduleAtFixedRate(new PollTimerTask(this), 0L, 50L);
		} catch (Exception ex) {
			// On failure the streams stay null, so run's first read throws and goes straight to
			// the connection-lost path.
			owner.postMessage("Can't get stream because of " + ex.getMessage(), 1);
		}
	}

	public void run() {
		while (true) {
			// Set on every pass, so the flag reads true while the loop is alive.
			owner.connected = true;
			byte[] buffer = new byte[1024];
			try {
				// At end of stream read returns -1, and new byte[-1] then throws, which routes a
				// closed peer into the catch below.
				int readCount = this.inputStream.read(buffer);
				byte[] response = new byte[readCount];
				// Copies only the bytes actually read; with readCount 3, the response holds
				// buffer[0..2].
				System.arraycopy(buffer, 0, response, 0, readCount);
				if (!dispatchResponse(response, readCount)) {
					owner.mode = owner.expectedCommand;
					owner.postResponse(response, 0);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Posted through the handler so the lost-connection work runs on the handler's
				// thread, not this reader thread.
				owner.handler.post(new ConnectionLostTask(this));
				owner.connected = false;
				owner.mode = 19;
				closeStreams();
				// Ends the loop and the thread; a new ConnectedThread is needed to read again.
				break;
			}
		}
	}

	public void closeStreams() {
		try {
			if (this.socket != null)
				this.socket.close();
			if (this.inputStream != null)
				this.inputStream.close();
			if (this.outputStream != null)
				this.outputStream.close();
		} catch (Exception ex) {
		}
		this.socket = null;
		this.inputStream = null;
		this.outputStream = null;
	}

	public boolean write(byte[] data) {
		try {
			if (this.outputStream != null) {
				this.outputStream.write(data);
				this.outputStream.flush();
				return true;
			}
		} catch (Exception ex) {
		}
		// False means the stream was null, for example after closeStreams, or the write or flush
		// threw.
		return false;
	}

	// a one or two byte reply starting with ACK (6) or NAK (21) is handled here
	private boolean dispatchResponse(byte[] data, int dataLength) {
		boolean isHandleSuccess = false;
		if (dataLength == 1 || dataLength == 2) {
			switch (data[0]) {
			case 6:
				owner.mode = owner.expectedCommand;
				// Unlike the NAK case, ACK also moves mode to the expected command.
				owner.postResponse(data, 6);
				isHandleSuccess = true;
				break;
			case 21:
				owner.postResponse(data, 21);
				isHandleSuccess = true;
				break;
			}
		}
		return isHandleSuccess;
	}
}
