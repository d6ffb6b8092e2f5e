/*
 * Owns the reader link for CardReaderController. connectV2 or connectV4 sets up the output path
 * and calls start, which launches a daemon thread running run over the input and then sends the
 * opening message. run reads a five-byte header, then the rest of the frame by its length, and
 * receive verifies and dispatches it. The synchronized send, handleResponse and
 * clearPreviousCommand share currentCommandCode across the reader thread and callers. Swapping
 * input ends any older reader thread at its next loop check.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The link to the reader over a classic Bluetooth socket (v2) or a BLE characteristic with its
 * receive pipe (v4). Each message travels as one frame: kind (1 control, 2 data), code, status or
 * part index, payload length (two bytes, big-endian), payload, then Checksum.calculate of the bytes
 * before it. Control frames go to onCommandReceived and data frames to sendDataPacket; a frame with
 * a wrong checksum is answered with the 0xf2 reply, which asks the reader to send it again. One data
 * command is in flight at a time, until the reader's control reply releases it.
 */
final class BluetoothController implements Runnable {
	private static final byte CONTROL = 1;
	private static final byte DATA = 2;
	private static final byte NONE = -1;
	/**
	 * BLE writes go out in pieces of this size.
	 */
	private static final int BLE_PIECE = 20;

	/**
	 * Code of the last data message the reader sent; its acknowledgement is repeated when the reader
	 * rejects the handshake.
	 */
	static byte lastCommandCode;
	/**
	 * It is volatile because the disconnect methods clear it on the caller's thread while the
	 * reader thread loops on it.
	 */
	volatile boolean running;
	private final CardReaderController controller;
	/**
	 * It is read and written by the synchronized send, handleResponse and clearPreviousCommand;
	 * start resets it before the reader thread exists.
	 */
	private byte currentCommandCode = NONE;
	private BluetoothSocket socket;
	private OutputStream output;
	private volatile InputStream input;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic characteristic;
	private Object lock;

	BluetoothController(Context context, CardReaderController controller) {
		this.controller = controller;
	}

	void connectV2(BluetoothDevice device, BluetoothSocket socket) {
		this.socket = socket;
		BluetoothInfo.connectedDevice = device;
		try {
			if (!socket.isConnected()) {
				socket.connect();
			}
			output = socket.getOutputStream();
			start(socket.getInputStream());
		} catch (IOException e) {
			// A failure to connect or to open the streams is reported as COMM_ERROR and leaves the
			// mode NONE; start is never reached, so no reader thread runs.
			controller.onError(CommandError.COMM_ERROR, e.getMessage());
			CardReaderController.setConnectionMode(ConnectionMode.NONE);
		}
	}

	void disconnectV2() {
		// It is cleared first, so the IOException that closing causes in run is not reported as a
		// second disconnect.
		running = false;
		try {
			output.close();
			socket.close();
		} catch (IOException e) {
		}
		// This is called even when closing failed, so the controller always learns of the
		// disconnect.
		controller.onBtV2Disconnected();
	}

	void connectV4(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BleReceivePipe pipe, Object lock) {
		this.gatt = gatt;
		this.characteristic = characteristic;
		this.lock = lock;
		output = null;
		BluetoothInfo.connectedDevice = gatt.getDevice();
		start(pipe);
	}

	/**
	 * CardReaderController has no BLE disconnect callback, so the mode is reset here.
	 */
	void disconnectV4() {
		running = false;
		try {
			// Closing the pipe ends run's blocking read; running is already false, so that read
			// ends without a report.
			input.close();
		} catch (IOException e) {
		}
		gatt.disconnect();
		CardReaderController.setConnectionMode(ConnectionMode.NONE);
	}

	/**
	 * Starts reading and sends the handshake; its 0x51 reply tells the listener the link is up.
	 */
	private void start(InputStream input) {
		this.input = input;
		// A command left in flight from an earlier link would otherwise make every send return
		// false.
		currentCommandCode = NONE;
		running = true;
		Thread reader = new Thread(this);
		reader.setDaemon(true);
		reader.start();
		// As a DeviceMessage, this takes the in-flight slot, so later data commands wait until a
		// matching control reply or clearPreviousCommand frees it.
		send(new DeviceMessage((byte) 0x50, new byte[] { CardReaderController.modeByte }));
	}

	/**
	 * False while another data command is in flight. A failed write is reported as COMM_ERROR.
	 */
	synchronized boolean send(DeviceFrame command) {
		byte[] frame;
		if (command instanceof DeviceMessage) {
			DeviceMessage message = (DeviceMessage) command;
			// Only data messages are gated; control replies go out even while a command is in
			// flight.
			if (currentCommandCode != NONE) {
				return false;
			}
			currentCommandCode = message.getCommand();
			frame = frame(DATA, message.getCommand(), (byte) 0, message.getPayload());
		} else {
			DeviceResponse response = (DeviceResponse) command;
			frame = frame(CONTROL, response.getCommand(), response.getStatus(), null);
		}
		try {
			write(frame);
		} catch (Exception e) {
			currentCommandCode = NONE;
			controller.onError(CommandError.COMM_ERROR, "");
		}
		return true;
	}

	private static byte[] frame(byte kind, byte code, byte status, byte[] payload) {
		int length = payload == null ? 0 : payload.length;
		// The frame adds six bytes: five header bytes and the checksum. Example: a 2-byte payload
		// gives an 8-byte frame with length bytes 0x00 and 0x02 and the checksum at index 7.
		byte[] frame = new byte[length + 6];
		frame[0] = kind;
		frame[1] = code;
		frame[2] = status;
		frame[3] = (byte) (length >> 8);
		frame[4] = (byte) length;
		if (payload != null) {
			System.arraycopy(payload, 0, frame, 5, length);
		}
		frame[length + 5] = Checksum.calculate(Arrays.copyOf(frame, length + 5));
		return frame;
	}

	private void write(byte[] frame) throws IOException, InterruptedException {
		if (output != null) {
			output.write(frame);
			output.flush();
			return;
		}
		// BLE: one characteristic write per piece, each waiting for the app's write callback to
		// notify the lock.
		synchronized (lock) {
			// Example: a 45-byte frame goes out as pieces of 20, 20 and 5 bytes.
			for (int i = 0; i < frame.length; i += BLE_PIECE) {
				characteristic.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + BLE_PIECE)));
				gatt.writeCharacteristic(characteristic);
				// wait releases the lock so the callback can notify it; after one second without a
				// notify, the next piece is written anyway.
				lock.wait(1000);
			}
		}
	}

	byte getCurrentCommandCode() {
		return currentCommandCode;
	}

	/**
	 * The reader's control reply to the command in flight releases it.
	 */
	synchronized void handleResponse(DeviceResponse response) {
		if (response.getCommand() == currentCommandCode) {
			currentCommandCode = NONE;
		}
	}

	synchronized void clearPreviousCommand() {
		currentCommandCode = NONE;
	}

	void onCancel() {
		clearPreviousCommand();
	}

	/**
	 * Reads frames until the link closes. A link lost while running counts as a disconnect; a reader
	 * left from an earlier link only ends.
	 */
	public void run() {
		// The stream is captured once; when a new link replaces input, this thread leaves at its
		// next loop check.
		InputStream source = input;
		DataInputStream in = new DataInputStream(source);
		try {
			while (running && source == input) {
				byte[] frame = new byte[5];
				in.readFully(frame);
				// Grows the buffer to hold the header, payload and checksum. Example: length bytes
				// 0x01 and 0x04 give 260 payload bytes and a 266-byte frame.
				frame = Arrays.copyOf(frame, 6 + (((frame[3] & 0xff) << 8) | (frame[4] & 0xff)));
				// readFully throws EOFException, an IOException, if the stream ends mid-frame, so
				// a truncated frame is treated like a lost link.
				in.readFully(frame, 5, frame.length - 5);
				receive(frame);
			}
		} catch (IOException e) {
			// A thread from a replaced link, or one stopped by a disconnect method, reports
			// nothing.
			if (running && source == input) {
				running = false;
				if (CardReaderController.getConnectionMode() == ConnectionMode.BLUETOOTH_2) {
					controller.onBtV2Disconnected();
				} else {
					CardReaderController.setConnectionMode(ConnectionMode.NONE);
				}
			}
		}
	}

	private void receive(byte[] frame) {
		int end = frame.length - 1;
		byte code = frame[1];
		// The checksum is the last byte; on a mismatch the frame is dropped and its code goes to
		// sendByteCommandWithFlag.
		if (Checksum.calculate(Arrays.copyOf(frame, end)) != frame[end]) {
			controller.sendByteCommandWithFlag(code);
		} else if (frame[0] == CONTROL) {
			controller.onCommandReceived(new DeviceResponse(code, frame[2]));
		} else {
			lastCommandCode = code;
			DeviceMessage message = new DeviceMessage(code, Arrays.copyOfRange(frame, 5, end));
			// For data frames, frame[2] is the part index; masking reads it as 0 to 255 rather
			// than as a negative byte.
			message.index = frame[2] & 0xff;
			CardReaderController.sendDataPacket(message);
		}
	}
}
