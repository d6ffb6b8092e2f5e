package unnamed;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Walker reader on the audio jack. plugIn() puts it on the jack (the host also
 * sends the HEADSET_PLUG broadcast, as the phone would). It acknowledges each command and answers
 * in the message formats ResponseParser decodes: the handshake (81), device info with its serial
 * number as CSN (9), its CAPK records as chunked TLV (97), and, while it waits for a card
 * (122), the card swiped on it by swipe() (123); the phone's acknowledgements of its
 * messages need no answer.
 */
public final class SimulatedWalker {
	static volatile SimulatedWalker plugged;
	private static final byte[] TRACK_KEY = "walker-track-key-3des-24".getBytes();
	private final byte[] serial;
	private final StringBuilder capks = new StringBuilder();
	private AudioEngine engine;
	private Timer cardTimer;
	private int transactionCounter;

	/**
	 * @param serialNumber the reader's serial number, hex
	 */
	public SimulatedWalker(String serialNumber) {
		serial = HexUtils.hexToBytes(serialNumber);
	}

	public void plugIn() {
		plugged = this;
	}

	public static void unplug() {
		plugged = null;
	}

	/**
	 * Loads a CAPK (hex values) into the reader, as a key-loading tool would; its checksum is the
	 * SHA-1 of RID, index, modulus and exponent.
	 */
	public synchronized void loadCapk(String rid, String index, String modulus, String exponent, String expiry)
			throws Exception {
		String checksum = HexUtils.toHex(MessageDigest.getInstance("SHA-1").digest(HexUtils.hexToBytes(rid + index + modulus + exponent)));
		capks.append(tlv("FF8242", tlv("9F22", index) + tlv("DF824A", rid) + tlv("DF824B", modulus)
				+ tlv("DF824D", exponent) + tlv("DF824E", checksum) + tlv("DF824F", expiry)));
	}

	/**
	 * A card swiped through the reader: tracks 1 and 2 as read from the stripe. Heard only while
	 * the reader waits for a card; a track 1 it cannot read gives a bad swipe.
	 */
	public synchronized void swipe(String track1, String track2) throws Exception {
		if (cardTimer == null) {
			return;
		}
		stopWaiting();
		String[] fields = track1.replaceAll("^%B|\\?$", "").split("\\^");
		if (!track1.startsWith("%B") || fields.length != 3 || fields[2].length() < 4) {
			send(123, new byte[] { 3 });
			return;
		}
		String pan = fields[0];
		String masked = pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*")
				+ pan.substring(pan.length() - 4);
		byte[] tracks = Arrays.copyOf((track1 + track2).getBytes(), (track1.length() + track2.length() + 7) / 8 * 8);
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(TRACK_KEY, "DESede"));
		String ksn = "FFFF9876543210E0" + String.format("%04X", ++transactionCounter);
		send(123, HexUtils.hexToBytes("04" + tlv("C1", HexUtils.toHex(masked.getBytes()))
				+ tlv("5F20", HexUtils.toHex(fields[1].getBytes())) + tlv("5F24", fields[2].substring(0, 4))
				+ tlv("C0", ksn) + tlv("C2", HexUtils.toHex(cipher.doFinal(tracks)))));
	}

	synchronized void receive(DeviceFrame frame, AudioEngine from) {
		engine = from;
		if (frame instanceof DeviceResponse) {
			return;
		}
		DeviceMessage message = (DeviceMessage) frame;
		engine.receive(new DeviceResponse(message.getCommand(), (byte) 0));
		byte[] payload = message.getPayload();
		switch (message.getCommand()) {
		case 80:
			send(81, new byte[] { payload[0], 0x57, 0x4b });
			break;
		case 8:
			send(9, deviceInfo());
			break;
		case 96:
			sendChunked(97, HexUtils.hexToBytes(tlv("FF8241", capks.toString())));
			break;
		case 122:
			stopWaiting();
			cardTimer = new Timer();
			cardTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (SimulatedWalker.this) {
						stopWaiting();
						send(123, new byte[] { 0 });
					}
				}
			}, ((payload[1] & 0xff) << 8 | payload[2] & 0xff) * 1000L);
			break;
		case 126:
			stopWaiting();
			break;
		default:
			break;
		}
	}

	private void stopWaiting() {
		if (cardTimer != null) {
			cardTimer.cancel();
			cardTimer = null;
		}
	}

	/**
	 * Hardware 1.0, bootloader 2.1, firmware 3.5a, tracks 1 and 2, battery 3.9 V, the KSNs, the
	 * UID, then the serial number as a CSN of its own length and format ID 0x0F.
	 */
	private byte[] deviceInfo() {
		byte[] info = new byte[76 + serial.length];
		byte[] fixed = { 0, 12, 1, 0, 2, 1, 3, 5, 0, 0, 0, 0, 'a', 3 };
		System.arraycopy(fixed, 0, info, 0, fixed.length);
		int battery = (int) Math.round(3900 * 4.096 / 3 * 5 / 69 * 47);
		info[10] = (byte) (battery >> 8);
		info[11] = (byte) battery;
		byte[] ksn = HexUtils.hexToBytes("FFFF9876543210E00000");
		for (int offset = 14; offset < 44; offset += 10) {
			System.arraycopy(ksn, 0, info, offset, 10);
		}
		System.arraycopy(serial, 0, info, 44, Math.min(12, serial.length));
		info[74] = (byte) serial.length;
		System.arraycopy(serial, 0, info, 75, serial.length);
		info[75 + serial.length] = 0x0f;
		return info;
	}

	private void sendChunked(int command, byte[] whole) {
		int total = (whole.length + 239) / 240;
		for (int part = 0; part < total; part++) {
			byte[] chunk = Arrays.copyOfRange(whole, part * 240, Math.min(whole.length, part * 240 + 240));
			byte[] payload = new byte[chunk.length + 2];
			payload[0] = (byte) total;
			payload[1] = (byte) (part + 1);
			System.arraycopy(chunk, 0, payload, 2, chunk.length);
			DeviceMessage message = new DeviceMessage((byte) command, payload);
			message.index = part;
			engine.receive(message);
		}
	}

	private void send(int command, byte[] payload) {
		engine.receive(new DeviceMessage((byte) command, payload));
	}


	private static String tlv(String tag, String valueHex) {
		int length = valueHex.length() / 2;
		return tag + (length < 0x80 ? "" : length < 0x100 ? "81" : "82")
				+ String.format(length < 0x100 ? "%02X" : "%04X", length) + valueHex;
	}
}
