/*
 * Every reply is built from the card data handed to insertCard or swipeCard and from fixed device
 * values, so no card application runs and the chip never makes a decision of its own.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the Bluetooth EMV reader that unnamed.CardReaderController drives. It sits on the
 * far end of a BluetoothSocket's streams and speaks the link's framing (kind 1 control or 2 data,
 * code, status, two length bytes, payload, checksum): every data command gets a control reply
 * (0x00 accepted, 0xf1 not available), a host reply 0xf2 makes it send that message again. It runs
 * a presented card through check card, EMV start, the amount request, application selection (when the
 * chip card holds several), the online round trip (track-2 equivalent data in 57) and the transaction
 * result, or the card-removed result once the card is pulled, and encrypts swiped tracks and
 * encryptData blocks with DESede under its data key.
 */
public class BluetoothEmvReader implements Runnable {
	/** What the host sent, in order: data commands as "7a:10" (code: payload), replies as "ack 09"/"nak 09". */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	public final byte[] dataKey = "0123456789abcdefFEDCBA98".getBytes();
	/**
	 * The KSN is fixed and never advances, and every block is encrypted under the same dataKey,
	 * whereas DUKPT readers derive a new key from a KSN whose counter rises with each transaction.
	 */
	public final byte[] ksn = { (byte) 0xff, (byte) 0xff, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xe0, 0, 1 };
	/** The applications the inserted chip card offers, each "AID label". */
	private String[] applications;
	/** Set to send the next message with a wrong checksum. */
	public volatile boolean corruptNext;

	private final InputStream in;
	private final OutputStream out;
	private final Map<Integer, byte[]> lastSent = new LinkedHashMap<Integer, byte[]>();
	private String pan;
	/** The inserted chip card's track-2 equivalent data (tag 57), hex. */
	private String chipTrack2;
	private byte[] tracks;
	private boolean waiting;
	private byte[] amount;
	private int selected;

	public BluetoothEmvReader(InputStream fromHost, OutputStream toHost) {
		in = fromHost;
		out = toHost;
		Thread thread = new Thread(this, "bluetooth-emv-reader");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * A chip card is inserted: its track 2 as on the stripe, and its applications, each "AID label".
	 */
	public synchronized void insertCard(String track2, String... applications) throws Exception {
		String data = track2.replaceAll("[;?]", "").replace('=', 'D');
		chipTrack2 = data.length() % 2 == 0 ? data : data + "F";
		pan = data.split("D")[0];
		this.applications = applications;
		tracks = null;
		if (waiting) {
			cardResult();
		}
	}

	/** The chip card is taken out; a transaction with it answers its next step with the card-removed result. */
	public synchronized void pullCard() {
		pan = null;
	}

	/**
	 * A magnetic-stripe card is swiped: tracks 1 and 2 as read from the stripe, sent as the audio
	 * readers send them: C1 masked PAN, 5F20 name, 5F24 expiry, C0 KSN, C2 the encrypted tracks.
	 */
	public synchronized void swipeCard(String track1, String track2) throws Exception {
		String[] fields = track1.replaceAll("^%B|\\?$", "").split("\\^");
		pan = fields[0];
		String masked = pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*")
				+ pan.substring(pan.length() - 4);
		tracks = cat(tlv("C1", masked.getBytes()), tlv("5F20", fields[1].getBytes()), tlv("5F24", unhex(fields[2].substring(0, 4))),
				tlv("C0", ksn), tlv("C2", encrypt(Arrays.copyOf((track1 + track2).getBytes(), (track1.length() + track2.length() + 7) / 8 * 8))));
		if (waiting) {
			cardResult();
		}
	}

	public void run() {
		try {
			int kind;
			while ((kind = read()) >= 0) {
				int code = read();
				int status = read();
				int length = (read() << 8) | read();
				byte[] frame = new byte[length + 5];
				frame[0] = (byte) kind;
				frame[1] = (byte) code;
				frame[2] = (byte) status;
				frame[3] = (byte) (length >> 8);
				frame[4] = (byte) length;
				for (int i = 0; i < length; i++) {
					frame[5 + i] = (byte) read();
				}
				if ((byte) read() != checksum(frame)) {
					control(code, 0xf2);
				} else if (kind == 1) {
					received.add((status == 0 ? "ack " : "nak ") + hex(code));
					if (status == 0xf2 && lastSent.containsKey(code)) {
						write(lastSent.get(code));
					}
				} else {
					received.add(hex(code) + ":" + hex(Arrays.copyOfRange(frame, 5, frame.length)));
					handle(code, Arrays.copyOfRange(frame, 5, frame.length));
				}
			}
		} catch (Exception e) {
			// host gone
		}
	}

	/**
	 * One byte; the pipe reports an error while the thread that last wrote has ended, so that is
	 * waited out until the host writes again or closes.
	 */
	private int read() throws IOException, InterruptedException {
		while (true) {
			try {
				return in.read();
			} catch (IOException e) {
				if ("Pipe closed".equals(e.getMessage())) {
					throw e;
				}
				Thread.sleep(5);
			}
		}
	}

	private synchronized void handle(int code, byte[] payload) throws Exception {
		// With the card pulled, the transaction's next step gets the card-removed result (20).
		if (pan == null && (code == 0x04 || code == 0x06 && payload[0] != 0 || code == 0x12)) {
			control(code, 0);
			data(0x11, new byte[] { 20 });
			return;
		}
		switch (code) {
		case 0x50: // handshake: the device id 0340 sits in bytes 6-7
			control(code, 0);
			data(0x51, new byte[] { 0, 0, 0, 0, 0, 0, 0x03, 0x40 });
			break;
		case 0x08:
			control(code, 0);
			data(0x09, deviceInfo());
			break;
		case 0x7a:
			control(code, 0);
			data(0x32, new byte[0]);
			waiting = true;
			if (pan != null) {
				cardResult();
			}
			break;
		case 0x7e:
			waiting = false;
			control(code, 0);
			break;
		case 0x7c: // the amount given before the reader asks for it
			control(code, 0);
			break;
		case 0x86:
			control(code, pan != null && tracks == null ? 0 : 0xf1);
			if (pan != null && tracks == null) {
				data(0x87, new byte[] { 0 });
				data(0x05, new byte[] { 1 });
			}
			break;
		case 0x04: // amount, cashback, currency, type, then decimals and currency characters
			control(code, 0);
			amount = payload;
			if (applications.length == 1) {
				selected = 1;
				online();
				break;
			}
			data(0x07, chunk(new byte[] { (byte) (applications.length + 1), 1 }));
			for (int i = 0; i < applications.length; i++) {
				byte[] name = applications[i].split(" ", 2)[1].getBytes();
				byte[] part = Arrays.copyOf(new byte[] { (byte) (applications.length + 1), (byte) (i + 2) }, name.length + 3);
				System.arraycopy(name, 0, part, 2, name.length);
				data(0x07, chunk(part));
			}
			break;
		case 0x06:
			if (payload[0] == 0) {
				control(code, 0);
				data(0x11, new byte[] { 3 });
			} else if ((payload[0] & 0xff) <= applications.length) {
				control(code, 0);
				selected = payload[0];
				online();
			} else {
				control(code, 0xf1);
			}
			break;
		case 0x12: // the issuer's answer: authorisation response code 8A "00" approves
			control(code, 0);
			// Approval follows 8A in the issuer reply alone; a real chip card makes its own final
			// decision in the second GENERATE AC and may still decline, so a card decline after an
			// issuer approval never happens here.
			boolean approved = hex(payload).contains("8A023030");
			byte[] receipt = cat(tlv("9F02", Arrays.copyOfRange(amount, 0, 6)), tlv("8A", approved ? "00".getBytes() : "05".getBytes()));
			data(0x11, cat(new byte[] { (byte) (approved ? 0 : 2), (byte) receipt.length }, receipt));
			pan = null;
			break;
		case 0x42: // count, number, block: each block comes back encrypted, the first after the KSN
			control(code, 0);
			byte[] part = cat(new byte[] { payload[0], payload[1] }, payload[1] == 1 ? ksn : new byte[0], encrypt(Arrays.copyOfRange(payload, 2, payload.length)));
			data(0x43, cat(part, new byte[] { (byte) unsignedChecksum(part) }));
			break;
		case 0x2c:
			control(code, pan == null ? 0xf1 : 0);
			if (pan != null) {
				data(0x2d, chunk(tlv("5A", unhex(pan))));
			}
			break;
		default:
			control(code, 0xf1);
		}
	}

	/** The online request for the application selected: the card's data, the amount and the transaction type. */
	private void online() throws Exception {
		String[] application = applications[selected - 1].split(" ", 2);
		// The request carries no application cryptogram (9F26) or other card-generated data that a
		// chip supplies for the issuer to verify, and 57 is the track 2 given to insertCard rather
		// than data read from a chip.
		data(0x0f, chunk(cat(tlv("5A", unhex(pan)), tlv("4F", unhex(application[0])), tlv("50", application[1].getBytes()),
				tlv("57", unhex(chipTrack2)), tlv("9F02", Arrays.copyOfRange(amount, 0, 6)), tlv("9F03", Arrays.copyOfRange(amount, 6, 12)),
				tlv("5F2A", Arrays.copyOfRange(amount, 12, 14)), tlv("9C", new byte[] { amount[14] }))));
	}

	private byte[] encrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dataKey, "DESede"));
		return cipher.doFinal(data);
	}

	private void cardResult() throws Exception {
		waiting = false;
		data(0x7b, chunk(tracks == null ? new byte[] { 1 } : cat(new byte[] { 4 }, tracks)));
		if (tracks != null) {
			pan = null;
		}
	}

	/**
	 * The 0x09 layout: tracks, hardware, bootloader and firmware versions, USB and charging flags,
	 * battery reading, product id, coprocessor version, the PIN, EMV and track KSNs, then the
	 * terminal settings TLV with the serial number (D3).
	 */
	private byte[] deviceInfo() {
		// Versions, battery, product id, KSNs and serial are fixed, so every instance reports the
		// same reader.
		byte[] settings = tlv("D3", unhex("3230313231303030"));
		return cat(new byte[] { 0, 0x7b, 1, 0, 2, 5, 3, 9, 0, 0, 0x3d, 0x00, 0x12, 0x34, 0x01, 0x02, 0x03 },
				new byte[] { 10 }, ksn, new byte[] { 10 }, ksn, new byte[] { 10 }, ksn, new byte[] { 0 },
				new byte[] { (byte) settings.length }, settings);
	}

	private static byte[] chunk(byte[] data) {
		return cat(new byte[] { 1, 1 }, data);
	}

	private void control(int code, int status) throws IOException {
		write(frame(1, code, status, new byte[0]));
	}

	/**
	 * A message of the reader's own, after the air time a Bluetooth round trip takes at least.
	 */
	private void data(int code, byte[] payload) throws Exception {
		Thread.sleep(20);
		byte[] frame = frame(2, code, 0, payload);
		lastSent.put(code, frame);
		if (corruptNext) {
			corruptNext = false;
			frame = frame.clone();
			frame[frame.length - 1]++;
		}
		write(frame);
	}

	private synchronized void write(byte[] frame) throws IOException {
		out.write(frame);
		out.flush();
	}

	private static byte[] frame(int kind, int code, int status, byte[] payload) {
		byte[] frame = cat(new byte[] { (byte) kind, (byte) code, (byte) status, (byte) (payload.length >> 8),
				(byte) payload.length }, payload, new byte[1]);
		frame[frame.length - 1] = checksum(Arrays.copyOf(frame, frame.length - 1));
		return frame;
	}

	static byte checksum(byte[] bytes) {
		return (byte) unsignedChecksum(bytes);
	}

	static int unsignedChecksum(byte[] bytes) {
		int sum = 0;
		for (byte b : bytes) {
			sum ^= b & 0xff;
		}
		return sum;
	}

	static byte[] tlv(String tag, byte[] value) {
		return cat(unhex(tag), new byte[] { (byte) value.length }, value);
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			all.write(part, 0, part.length);
		}
		return all.toByteArray();
	}

	static String hex(int b) {
		return String.format("%02x", b & 0xff);
	}

	static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02X", b & 0xff));
		}
		return text.toString();
	}

	static byte[] unhex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
