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
 * messages need no answer. In an EMV transaction (0x86) it plays the chip card inserted by
 * insertCard(): card read (123), amount request (5), application list (7) when the card holds
 * several, online request TLV (15), then from the response TLV's 8A it approves or declines:
 * batch data (21) and the outcome (17). A card pulled by pullCard() is noticed at the reader's
 * next step with it (outcome 20).
 */
public final class SimulatedWalker {
	static volatile SimulatedWalker plugged;
	private static final byte[] TRACK_KEY = "walker-track-key-3des-24".getBytes();
	private final byte[] serial;
	private final StringBuilder capks = new StringBuilder();
	private AudioEngine engine;
	private Timer cardTimer;
	private int transactionCounter;
	private boolean emv;
	private String[] chip;
	private String chipTrack2;
	private String amountTlv;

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
		String[] fields = track1.replaceAll("^%B|\\?$", "").split("\\^");
		// In an EMV transaction a chip card's stripe (service code 2xx or 6xx) asks for the dip.
		if (emv && fields.length == 3 && fields[2].matches("\\d{4}[26].*")) {
			send(123, new byte[] { 9 });
			return;
		}
		stopWaiting();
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

	/**
	 * A chip card inserted into the reader: its track 2 as on the stripe, and its applications,
	 * each "AID label".
	 */
	public synchronized void insertCard(String track2, String... applications) {
		chip = applications;
		String data = track2.replaceAll("[;?]", "").replace('=', 'D');
		chipTrack2 = data.length() % 2 == 0 ? data : data + "F";
		if (emv && cardTimer != null) {
			stopWaiting();
			readChip();
		}
	}

	public synchronized void pullCard() {
		chip = null;
	}

	private void readChip() {
		send(123, new byte[] { 1 });
		send(5, new byte[0]);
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
			emv = false;
			waitForCard(payload[1], payload[2]);
			break;
		case 126:
			stopWaiting();
			break;
		case -122:
			emv = true;
			if (chip != null) {
				readChip();
			} else {
				waitForCard(payload[8], payload[9]);
			}
			break;
		case 4:
			amountTlv = tlv("9F02", HexUtils.toHex(Arrays.copyOf(payload, 6)))
					+ tlv("5F2A", HexUtils.toHex(Arrays.copyOfRange(payload, 12, 14)));
			if (chip != null && chip.length > 1) {
				byte[][] names = new byte[chip.length + 1][];
				names[0] = new byte[0];
				for (int index = 0; index < chip.length; index++) {
					names[index + 1] = chip[index].split(" ", 2)[1].getBytes();
				}
				sendParts(7, names);
			} else {
				goOnline(0);
			}
			break;
		case 6:
			// No application chosen ("cancel selection") ends the transaction as a cancel (outcome 3).
			if (payload.length == 0) {
				emv = false;
				send(17, new byte[] { 3 });
			} else {
				goOnline(payload[0]);
			}
			break;
		case 18:
			if (emv && chip != null) {
				emv = false;
				String response = payload.length == 0 ? null : (String) TlvParser.decode(HexUtils.toHex(payload)).get("8A");
				boolean approved = "3030".equals(response);
				sendChunked(21, HexUtils.hexToBytes(tlv("8A", response == null ? "5A33" : response)
						+ tlv("9F27", approved ? "40" : "00") + amountTlv));
				send(17, new byte[] { (byte) (approved ? 0 : 2) });
			}
			break;
		default:
			break;
		}
		if (emv && chip == null && (message.getCommand() == 4 || message.getCommand() == 6 || message.getCommand() == 18)) {
			emv = false;
			send(17, new byte[] { 20 });
		}
	}

	private void waitForCard(byte high, byte low) {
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
		}, ((high & 0xff) << 8 | low & 0xff) * 1000L);
	}

	/**
	 * The online request: amount, currency, the application chosen, the track-2 equivalent data,
	 * signature as the cardholder verification and the KSN, after the PROCESSING prompt (33).
	 */
	private void goOnline(int application) {
		if (emv && chip != null) {
			String[] chosen = chip[application].split(" ", 2);
			send(33, new byte[] { 24 });
			sendChunked(15, HexUtils.hexToBytes(amountTlv + tlv("4F", chosen[0])
					+ tlv("50", HexUtils.toHex(chosen[1].getBytes())) + tlv("57", chipTrack2) + tlv("9F34", "1E0300")
					+ tlv("C0", "FFFF9876543210E0" + String.format("%04X", ++transactionCounter))));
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
		byte[][] parts = new byte[(whole.length + 239) / 240][];
		for (int part = 0; part < parts.length; part++) {
			parts[part] = Arrays.copyOfRange(whole, part * 240, Math.min(whole.length, part * 240 + 240));
		}
		sendParts(command, parts);
	}

	/**
	 * Each part as one message: the number of parts, the part's number from 1, the part.
	 */
	private void sendParts(int command, byte[][] parts) {
		for (int part = 0; part < parts.length; part++) {
			byte[] payload = new byte[parts[part].length + 2];
			payload[0] = (byte) parts.length;
			payload[1] = (byte) (part + 1);
			System.arraycopy(parts[part], 0, payload, 2, parts[part].length);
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
