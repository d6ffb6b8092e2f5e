/*
 * Drives a reader over a Bluetooth RFCOMM link and sends it short setting, text and track packets.
 * connect() starts a ConnectThread, startConnected() runs a ConnectedThread on a socket, and
 * write() goes through that thread. Messages, responses and state changes are posted to a Handler,
 * so they run on the thread that built the helper. handleResponse() dispatches a reply on mode: a
 * data reply to a setting query opens a choice dialog with the current value checked, ACK and NAK
 * go to the BluetoothListener, and mode 11 runs a four-step init sequence that advances on ACK and
 * retries on NAK.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.UUID;

public class IdTechHelper implements ReaderSettingFrames {

	/**
	 * Receives every outcome of handleResponse(). Each use checks it for null, so while it is
	 * unset, results are dropped.
	 */
	BluetoothListener callback;
	/**
	 * The value handleResponse() dispatches on. It starts at 19, which matches only the default
	 * branches, so until it changes a data reply opens no dialog and an ACK or NAK goes straight
	 * to the listener.
	 */
	int mode = 19;

	/**
	 * Each send sets this to the number tied to the query it starts; for example,
	 * setEncryptionMode uses 10, the mode whose data reply opens the encryption dialog.
	 */
	int expectedCommand = -1;

	/**
	 * Position in the mode-11 init sequence, 0 to 3; it returns to 0 when the fourth ACK arrives.
	 */
	private int step = 0;
	/**
	 * Counts the NAKs in a row at the current init step; any ACK in mode 11 resets it to 0.
	 */
	private int retryCount = 0;

	/**
	 * Row to pre-check in the next option dialog; -1 checks none.
	 */
	private int selectedIndex = -1;

	boolean connected = false;
	/**
	 * True from startConnectThread() until stopThreads() drops the connect thread; while it is
	 * set, connect() starts no second attempt.
	 */
	boolean connecting = false;

	/**
	 * Gates every option dialog a data reply can open.
	 */
	private boolean commandsEnabled = true;

	private Context context = null;
	/**
	 * Created by the constructor, so it binds to the looper of the building thread, and everything
	 * posted runs on that thread; the helper must be built on a thread that has a looper.
	 */
	Handler handler = new Handler();
	/**
	 * Null on a device without Bluetooth, and connect() then only posts a message.
	 */
	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	private UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private ConnectThread connectThread = null;
	private ConnectedThread connectedThread = null;

	public IdTechHelper(Context context) {
		this.context = context;
	}

	/**
	 * synchronized, so two callers cannot both pass the connecting check and start two connect
	 * threads.
	 */
	public synchronized void connect(BluetoothDevice device) {
		if (device == null) {
			postMessage("Can't find the com.idtech.bluetooth device<null>.",
					2);
		}
		if (adapter == null) {
			postMessage("The com.idtech.bluetooth is unsurpported in your device.",
					0);
		} else {
			if (!connecting)
				startConnectThread(device);
		}
	}

	/**
	 * Closes any open or pending link first, so at most one connect thread and one connected
	 * thread exist; connecting is set only after the new thread has started.
	 */
	private void startConnectThread(BluetoothDevice device) {
		stopThreads();
		ConnectThread thread = new ConnectThread(this, device);
		thread.start();
		connectThread = thread;
		connecting = true;
	}

	/**
	 * The connected streams close before the pending socket. connecting is cleared only when there
	 * was a connect thread to stop.
	 */
	private void stopThreads() {
		if (connectedThread != null) {
			connectedThread.closeStreams();
			connectedThread = null;
		}
		if (connectThread != null) {
			connectThread.closeSocket();
			connectThread = null;
			connecting = false;
		}
	}

	/**
	 * The message and its info code travel together in a PostMessageTask; connect() uses 2 for a
	 * null device and 0 for a missing adapter.
	 */
	void postMessage(String message, int info) {
		handler.post(new PostMessageTask(this, info, message));
	}

	void postResponse(byte[] data, int type) {
		handler.post(new PostResponseTask(this, data, type));
	}

	public void disconnect() {
		stopThreads();
	}

	public boolean isConnected() {
		return connected;
	}

	public void setCallback(BluetoothListener callback) {
		this.callback = callback;
	}

	/**
	 * Returns false with nothing sent when no connected thread exists; otherwise it returns
	 * whatever that thread's write reports.
	 */
	public boolean write(byte[] data) {
		return connectedThread != null ? connectedThread.write(data) : false;
	}

	BluetoothSocket createSocket(BluetoothDevice device) throws IOException {
		BluetoothSocket socket = null;
		// Build.VERSION.SDK is a string, so it is parsed before the comparison. Both socket kinds
		// use the same uuid.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD_MR1) { // insecure sockets need API level 10
			socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
		} else {
			socket = device.createRfcommSocketToServiceRecord(uuid);
		}
		return socket;
	}

	/**
	 * A null socket is ignored. An older connected thread's streams close before the new thread
	 * replaces it, so writes go to the latest socket.
	 */
	void startConnected(BluetoothSocket socket) {
		if (socket != null) {
			if (connectedThread != null)
				connectedThread.closeStreams();
			ConnectedThread thread = new ConnectedThread(this, socket);
			thread.start();
			connectedThread = thread;
		}
	}

	final void notifyStateChanged() {
		handler.post(new NotifyStateTask(this));
	}

	// type is 0 for a data response, 6 for ACK and 21 for NAK
	protected void handleResponse(byte[] response, int type) {
		switch (type) {
		case 0:
			try {
				// Reset on every data reply, so a byte that matches no case leaves the dialog with
				// nothing checked.
				selectedIndex = -1;
				if ((mode == 6) && (commandsEnabled == true)) {
					// Byte 4 of the reply holds the current setting. The index chosen is that
					// value's position in showDecodeOptions' itemIds, so 50 gives 2.
					switch (response[4]) {
					case 48:
						selectedIndex = 0;
						break;
					case 49:
						selectedIndex = 1;
						break;
					case 50:
						selectedIndex = 2;
						break;
					case 51:
						selectedIndex = 3;
						break;
					case 52:
						selectedIndex = 4;
						break;
					}
					showDecodeOptions();
				} else if ((mode == 10) && (commandsEnabled == true)) {
					// The mapping runs backwards because showEncryptionOptions lists 50 before 49.
					switch (response[4]) {
					case 49: // TDES
						selectedIndex = 1;
						break;
					case 50: // AES
						selectedIndex = 0;
						break;
					}
					showEncryptionOptions();
				} else if ((mode == 8) && (commandsEnabled == true)) {
					switch (response[4]) {
					case 48:
						selectedIndex = 0;
						break;
					case 49:
						selectedIndex = 1;
						break;
					}
					showFixKeyOptions();
				} else if ((mode == 7) && (commandsEnabled == true)) {
					// 13 and 0 map to their positions in the itemIds {13, 0, 1}; any other value
					// checks the last row.
					switch (response[4]) {
					case 0:
						selectedIndex = 1;
						break; // NONE
					case 13:
						selectedIndex = 0;
						break; // CR
					default:
						selectedIndex = 2;
						break;
					}
					showEndSentinelOptions();
				} else if ((mode == 2) && (commandsEnabled == true)) {
					// 48 to 57 map to rows 0 to 9 in itemIds order, so 53 checks row 5.
					switch (response[4]) {
					case 48: // Enable any
						selectedIndex = 0;
						break;
					case 49:
						selectedIndex = 1;
						break;
					case 50:
						selectedIndex = 2;
						break;
					case 51:
						selectedIndex = 3;
						break;
					case 52:
						selectedIndex = 4;
						break;
					case 53:
						selectedIndex = 5;
						break;
					case 54:
						selectedIndex = 6;
						break;
					case 55:
						selectedIndex = 7;
						break;
					case 56:
						selectedIndex = 8;
						break;
					case 57:
						selectedIndex = 9;
						break;
					}
					showTrackRequirementOptions();
				} else if ((mode == 3)
						&& (commandsEnabled == true)) {
					switch (response[4]) {
					case 0:
						selectedIndex = 1;
						break; // NONE
					case 13:
						selectedIndex = 0;
						break; // CR
					default:
						selectedIndex = 2;
						break;
					}
					showStartSentinelOptions();
				}
			} catch (Exception ex) {
			}

			// This runs even when the reply was too short for byte 4 or a dialog failed, since the
			// try above swallows both, so the listener always gets the raw data.
			if (callback != null)
				callback.onReceivedData(mode, response);
			break;
		case 6:
			// On ACK, the setting modes and any unknown mode report success at once; mode 11 moves
			// the init sequence on instead.
			switch (mode) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
				if (callback != null)
					callback.onReceivedSuccess(mode);
				break;
			case 11:
				// Each ACK sends the next init command: at step 0 it sends INIT_0, at step 1
				// INIT_1, at step 2 INIT_2, and the ACK at step 3 ends the sequence with success.
				switch (step) {
				case 0:
					sendRaw(INIT_0);
					step++;
					break;
				case 1:
					sendRaw(INIT_1);
					step++;
					break;
				case 2:
					sendRaw(INIT_2);
					step++;
					break;
				case 3:
					step = 0;
					if (callback != null)
						callback.onReceivedSuccess(mode);
					break;
				}
				// Any ACK in mode 11 restarts the NAK count for the step that follows.
				retryCount = 0;
				break;
			default:
				if (callback != null)
					callback.onReceivedSuccess(mode);
				break;
			}
			break;
		case 21:
			switch (mode) {
			case 11:
				// resend the command of the current step, at most three times
				switch (step) {
				case 0:
					if (retryCount < 3)
						sendRaw(INIT_START);
					break;
				case 1:
					if (retryCount < 3)
						sendRaw(INIT_0);
					break;
				case 2:
					if (retryCount < 3)
						sendRaw(INIT_1);
					break;
				case 3:
					if (retryCount < 3)
						sendRaw(INIT_2);
					break;
				}
				// NAKs that find retryCount at 0, 1 or 2 resend. The fourth NAK finds 3, sends
				// nothing and reports failure, and later NAKs keep reporting failure until an ACK
				// clears the count.
				if (retryCount >= 3 && callback != null)
					callback.onReceivedFailed(mode);
				retryCount++;
				break;
			default:
				if (callback != null)
					callback.onReceivedFailed(mode);
				break;
			}
			break;
		}

		// Mode 11 keeps expectedCommand at the 11 set by sendRaw between steps; every other reply
		// puts it back to 19.
		if (mode != 11)
			resetExpectedCommand();
	}

	// type selects what the entered text is used for and limits its length
	public final void showInputDialog(int type) {
		final Context context = this.context;

		EditText editText = new EditText(context);
		// Types 0 and 1 allow 15 characters, 2 and 3 allow 6, and any type outside 0 to 3 allows
		// 1; the toast tells the user which limit applies.
		int maxLength = 6;
		if (type > 3 || type < 0) {
			maxLength = 1;
		} else if (type == 0 || type == 1) {
			maxLength = 15;
		}
		InputFilter[] filter = {new InputFilter.LengthFilter(maxLength) };
		editText.setFilters(filter);
		if (maxLength == 1) {
			Toast.makeText(context, "Can only input 1 character.",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "Can only input " + maxLength + " characters.",
					Toast.LENGTH_SHORT).show();
		}
		// The watcher and the confirm listener get the same field and context, and the confirm
		// listener also gets type to act on the entered text.
		editText.addTextChangedListener(new InputTextWatcher(this, editText, context));
		Builder dialog = new AlertDialog.Builder(context)
				.setTitle("Input")
				.setView(editText)
				.setPositiveButton("", new InputConfirmListener(this, editText, type, context))
				.setNegativeButton("Cancel", new CancelListener(this));
		dialog.show();
	}

	void showTrackChoice(Context context, String data, int[] trackIds, int type) {
		String[] selections = new String[] { "Track1", "Track2", "Track3" };
		// Nothing is pre-checked (-1). TrackChoiceListener gets type, trackIds and data so it can
		// act on the row picked.
		Builder dialog = new AlertDialog.Builder(context).setTitle("Choose Track")
				.setSingleChoiceItems(selections, -1, new TrackChoiceListener(this, type, trackIds, data)) // default be selected none
				.setNegativeButton("Cancel", new DialogCancelListener(this));
		dialog.show();
	}

	private void showOptionChoice(Context context, String[] items, int[] itemIds,
			int type) {
		// selectedIndex, set by the data reply just handled, picks the checked row. itemIds line
		// up with items by position, so the listener can turn a row into the value to send.
		Builder dialog = new AlertDialog.Builder(context)
				.setTitle("Your Choice")
				.setSingleChoiceItems(items, selectedIndex, new OptionChoiceListener(this, type, itemIds))
				.setNegativeButton("Cancel", new ChoiceCancelListener(this));
		dialog.create().show();
	}

	protected void showDecodeOptions() {
		int[] itemIds = new int[] { 48, 49, 50, 51, 52 };
		String[] items = new String[] { "Raw Data Decoding in Both Directions, send out in ID TECH mode",
				"Decoding in Both Directions",
				"Moving stripe along head in direction of encoding",
				"Moving stripe along head against direction of encoding",
				"Raw Data Decoding in Both Directions, send out in other mode" };
		// Type 6 is the mode whose data reply opened this dialog.
		showOptionChoice(context, items, itemIds, 6);
	}

	protected void showEncryptionOptions() {
		int[] itemIds = new int[] { 50, 49 };
		String[] items = new String[] { "Enable AES Encryption",
				"Enable TDES Encryption" };
		showOptionChoice(context, items, itemIds, 10);
	}

	protected void showFixKeyOptions() {
		int[] itemIds = new int[] { 48, 49 };
		String[] items = new String[] { "Fix Key", "" };
		showOptionChoice(context, items, itemIds, 8);
	}

	protected void showTrackRequirementOptions() {
		String[] items = new String[] { "Any Track", "Require Track 1 Only",
				"Require Track 2 Only", "Require Track 1 and Track 2",
				"Require Track 3 Only", "Require Track 1 and Track 3",
				"Require Track 2 and Track 3",
				"Require All Tracks",
				"Any Track 1 and 2", "Any Track 2 and 3" };
		int[] itemIds = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
		showOptionChoice(context, items, itemIds, 2);
	}

	protected void showStartSentinelOptions() {
		int[] itemIds = new int[] { 13, 0, 1 };
		String[] items = new String[] { "", "NONE(00h)", "Others" };
		showOptionChoice(context, items, itemIds, 3);
	}

	protected void showEndSentinelOptions() {
		int[] itemIds = new int[] { 13, 0, 1 };
		String[] items = new String[] { "", "NONE(00h)", "Others" };
		showOptionChoice(context, items, itemIds, 7);
	}

	/**
	 * Text over 15 characters is cut to 15. A null text makes encodeString return null and
	 * buildPacket throw, and the catch then means nothing is written.
	 */
	public void sendText(String text) {
		try {
			if (text != null && text.length() > 15)
				text = text.substring(0, 15);
			expectedCommand = 12;
			write(buildPacket(text, new byte[] {}));	
		} catch (Exception ex) {
			
		}
	}

	private byte[] buildPacket(String text, byte[] headers) {
		byte[] data = encodeString(text);
		int headerLength = headers.length;
		int dataLength = data.length;
		// Layout: headers, encoded text, the byte 3, then a checksum. With 3 header bytes and the
		// text "ABCD", encodeString gives 6 bytes, so the packet has 11 bytes, with 3 at index 9
		// and the checksum at index 10.
		byte[] packet = new byte[headerLength + dataLength + 2];
		packet[packet.length - 2] = 3;
		System.arraycopy(headers, 0, packet, 0, headerLength);
		System.arraycopy(data, 0, packet, headerLength, dataLength);

		byte checksum = 0;
		// The ByteUtil.checksum values of headers and data are combined by XOR with the trailing
		// 3.
		checksum = ByteUtil.checksum(headers);
		checksum ^= ByteUtil.checksum(data);
		checksum ^= 3;
		packet[packet.length - 1] = checksum; // LRC
		return packet;
	}

	private byte[] encodeString(String trackString) {
		byte[] data = null;
		if (trackString != null) {
			// Two leading bytes come from the character count and from the byte count plus one,
			// followed by the text's bytes in the platform default charset; a null text gives
			// null.
			byte[] trackData = trackString.getBytes();
			int len = trackString.length();
			byte stringLen = Byte.parseByte(String.valueOf(len), 16);
			len = trackData.length + 1;
			byte totalLen = Byte.parseByte(String.valueOf(len), 16);

			data = new byte[2 + trackData.length];
			data[0] = totalLen;
			data[1] = stringLen;
			System.arraycopy(trackData, 0, data, 2, trackData.length);
		}
		return data;
	}

	/**
	 * Sends exactly what sendText sends, with the same truncation and expectedCommand.
	 */
	public void sendTextAlt(String text) {
		try {
			if (text != null && text.length() > 15)
				text = text.substring(0, 15);
			expectedCommand = 12;
			write(buildPacket(text, new byte[] {}));	
		} catch (Exception ex) {
		}
	}

	public void setTrackMode(int index) {
		// The setters share one 7-byte layout: 2, 'S', a setting byte, 1, the value, 3, then
		// ByteUtil.checksum of the packet taken while its last byte is still 0. Values other than
		// 48 to 52 send nothing and leave expectedCommand as it was.
		byte[] data = new byte[7];
		data[0] = 2;

		data[1] = 'S';
		data[2] = 29;
		data[3] = 1;
		data[5] = 3;
		switch (index) {
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
			data[4] = (byte) index;
			data[6] = ByteUtil.checksum(data);
			expectedCommand = 6;
			write(data);
			break;
		}
	}

	public void setEncryptionMode(int index) {
		byte[] data = new byte[7];
		data[0] = 2;

		data[1] = 'S';
		data[2] = 76;
		data[3] = 1;
		data[5] = 3;
		switch (index) {
		case 48:
		case 49:
		case 50:
			// For example, setEncryptionMode(49) writes 2, 'S', 76, 1, 49, 3 and the checksum, and
			// sets expectedCommand to 10.
			data[4] = (byte) index;
			data[6] = ByteUtil.checksum(data);
			expectedCommand = 10;
			write(data);
			break;
		}
	}

	public void setFixKey(int index) {
		byte[] data = new byte[7];
		data[0] = 2;

		data[1] = 'S';
		data[2] = 88;
		data[3] = 1;
		data[5] = 3;
		// Only 48 and 49 are sent, with expectedCommand 8.
		switch (index) {
		case 48:
		case 49:
			data[4] = (byte) index;
			data[6] = ByteUtil.checksum(data);
			expectedCommand = 8;
			write(data);
			break;
		}
	}

	public void setTrackRequirement(int index) {
		byte[] packet = new byte[7];
		packet[0] = 2;
		packet[1] = 'S';
		packet[2] = 19;
		packet[3] = 1;
		packet[5] = 3;
		// Only 48 to 57 are sent, with expectedCommand 2.
		switch (index) {
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
			packet[4] = (byte) index;
			packet[6] = ByteUtil.checksum(packet);
			expectedCommand = 2;
			write(packet);
			break;
		}
	}

	public void sendChar(char c) {
		// Only characters 0 to 127 are sent; any other character is dropped without notice. The
		// checksum is taken after the value is in place.
		if ((c >= 0) && (c <= 127)) {
			byte[] packet = new byte[7];
			packet[0] = 2;
			packet[1] = 'S';
			packet[2] = 23;
			packet[3] = 1;
			packet[4] = (byte) c;
			packet[5] = 3;
			expectedCommand = 3;

			packet[6] = ByteUtil.checksum(packet);
			write(packet);
		}
	}

	public void setDataFormat(int index) {
		byte[] packet = new byte[7];
		packet[0] = 2;
		packet[1] = 'S';
		packet[2] = 26;
		packet[3] = 1;
		packet[5] = 3;
		// 48 sets expectedCommand to 4 and 49 sets it to 5. Any other value is still sent, with
		// expectedCommand left unchanged.
		switch (index) {
		case 48:
			expectedCommand = 4;
			break;
		case 49:
			expectedCommand = 5;
			break;
		}
		packet[4] = (byte) index;
		packet[6] = ByteUtil.checksum(packet);
		write(packet); // function to choose format
	}

	public void setTrackSeparator(int c) {
		byte[] packet = new byte[7];
		packet[0] = 2;
		packet[1] = 'S';
		packet[2] = 33;
		packet[3] = 1;

		// Any int is accepted, and the cast keeps only its low 8 bits, so 269 sends 13.
		packet[4] = (byte) c;
		packet[5] = 3;
		expectedCommand = 7;
		packet[6] = ByteUtil.checksum(packet);
		write(packet);
	}

	public void sendTrackData(int type, String trackData) {
		// Text is cut to 6 characters. Types 52 to 54 go in the third header byte and set
		// expectedCommand to 1; any other type sends nothing.
		if (trackData != null && trackData.length() > 6)
			trackData = trackData.substring(0, 6);
		byte[] headers = new byte[3];
		headers[0] = 2;
		headers[1] = 'S';
		switch (type) {
		// choose track to offer sending data
		case 52:
		case 53:
		case 54:
			headers[2] = (byte) type;
			expectedCommand = 1;
			write(buildPacket(trackData, headers));
			break;
		}
	}

	public void sendTrackDataAlt(int type, String trackData) {
		if (trackData != null && trackData.length() > 6)
			trackData = trackData.substring(0, 6);
		byte[] packet = new byte[3];
		packet[0] = 2;
		packet[1] = 'S';
		// Works like sendTrackData but for types 55 to 57, with expectedCommand 0.
		switch (type) {
		// choose track to offer sending data
		case 55:
		case 56:
		case 57:
			packet[2] = (byte) type;
			expectedCommand = 0;
			write(buildPacket(trackData, packet));
			break;
		}
	}

	protected void sendRaw(byte[] data) {
		// Used by the init sequence. The 11 here is what keeps handleResponse() from resetting
		// expectedCommand between steps.
		expectedCommand = 11;
		write(data);
	}

	public void sendInitCommand(byte[] data) {
		expectedCommand = 1;
		write(data);
	}

	public void sendStatusCommand(byte[] data) {
		expectedCommand = 0;
		write(data);
	}

	public void resetExpectedCommand() {
		// 19 is also the value mode starts with.
		expectedCommand = 19;
	}

}
