/*
 * Turns device messages into calls on a PaymentDeviceController listener. handle picks a branch by
 * the command byte, reads fields at fixed offsets in the payload, and in most branches
 * acknowledges the message through rememberMessage before calling the matching notify method.
 * Replies that are out of order, too short, or that throw are answered with
 * PaymentDeviceController.enqueueBusyResponse instead. Replies that come in several parts are
 * rebuilt across calls in chunkBuffer, chunkIndex and receivedItems, so the parts of one reply
 * must arrive in index order and must not interleave with another multi-part reply. TLV replies
 * are turned into EmvRecord lists or tag maps by two private helpers.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

final class ResponseParser {
	// Battery voltage thresholds; the index of the last threshold below the measured voltage is the reported percentage
	private static final double[] batteryVoltageTable = { 3.397, 3.442, 3.475, 3.500, 3.518, 3.534, 3.546, 3.555, 3.565,
			3.573, 3.579, 3.584, 3.588, 3.596, 3.601, 3.605, 3.609, 3.613, 3.618, 3.621, 3.626, 3.629, 3.634, 3.637, 3.641,
			3.644, 3.648, 3.651, 3.654, 3.657, 3.661, 3.663, 3.665, 3.669, 3.672, 3.675, 3.678, 3.681, 3.684, 3.688, 3.692,
			3.695, 3.698, 3.702, 3.706, 3.710, 3.714, 3.717, 3.721, 3.726, 3.730, 3.734, 3.738, 3.743, 3.748, 3.753, 3.758,
			3.763, 3.768, 3.773, 3.778, 3.784, 3.787, 3.795, 3.801, 3.806, 3.812, 3.819, 3.823, 3.830, 3.837, 3.843, 3.850,
			3.856, 3.862, 3.869, 3.877, 3.884, 3.889, 3.899, 3.907, 3.914, 3.922, 3.932, 3.940, 3.948, 3.955, 3.966, 3.975,
			3.982, 3.993, 4.002, 4.011, 4.022, 4.033, 4.043, 4.054, 4.066, 4.077, 4.092, 4.110 };

	protected static final byte[] headerBytes = new byte[] { (byte) 0xEB, (byte) 0xB1, (byte) 0x1F, (byte) 0x91 };
	protected static final byte[] tagBytes = new byte[] {
			0x44, 0x45, 0x53, 0x65, 0x64, 0x65, 0x2F, 0x45
	};

	/**
	 * Receives every notification that handle produces; it is set once by the constructor.
	 */
	PaymentDeviceController listener;

	/**
	 * lastCommand and lastPayload hold the last message that rememberMessage acknowledged; handle
	 * compares each new message against them to spot repeats.
	 */
	private byte lastCommand;
	private byte[] lastPayload;
	/**
	 * Application names gathered from command 7 chunks; a new list is created whenever chunk 1
	 * arrives.
	 */
	private ArrayList receivedItems;
	/**
	 * Byte buffer shared by readChunked and the command 67 branch; whichever sequence starts with
	 * chunk 1 clears it.
	 */
	private ByteArrayOutputStream chunkBuffer = new ByteArrayOutputStream();
	/**
	 * Number of chunks accepted so far in the current sequence; commands 7 and 67 and readChunked
	 * all share it, so a new sequence resets the count for the others.
	 */
	private int chunkIndex = 0;

	/**
	 * Only stores the listener; the repeat-detection state starts at command 0 with a null
	 * payload.
	 */
	protected ResponseParser(PaymentDeviceController listener) {
		this.listener = listener;
	}

	/**
	 * Synchronized, so two messages never update the chunk and repeat state at the same time. Each
	 * branch either acknowledges the message through rememberMessage, rejects it with
	 * enqueueBusyResponse, or hands it off to a thread, and most branches report to the listener.
	 * Example: a message with flags 1, command 13 and a payload equal to the previous command 13
	 * payload skips the dispatch and is only acknowledged again.
	 */
	protected final synchronized void handle(DeviceMessage deviceMessage) {
		byte command = deviceMessage.getCommand();
		// A message is processed when its flags are zero, or when its command or its payload
		// differs from the last acknowledged one; only a nonzero-flag exact repeat goes to the
		// else branch.
		if (deviceMessage.getFlags() == 0 || command != this.lastCommand
				|| !equalBytes(deviceMessage.getPayload(), this.lastPayload)) {
			// Short payloads make the fixed-offset reads below throw; the catch turns that into a
			// busy response for this command.
			try {
				// Card read result: payload byte 0 is the status, and for statuses 4, 7, 8 and 9
				// the remaining bytes are track data.
				if (command == 123) {
					// The status is a signed byte, so values 128 to 255 read as negative and match
					// no branch.
					byte status = deviceMessage.getPayload()[0];
					if (status == 0) {
						this.rememberMessage(deviceMessage);
						this.listener.notifyReadResult(ReadStatus.NONE);
					} else if (status == 1) {
						this.rememberMessage(deviceMessage);
						this.listener.notifyReadResult(ReadStatus.ICC);
					} else if (status == 2) {
						this.rememberMessage(deviceMessage);
						this.listener.notifyReadResult(ReadStatus.NOT_ICC);
					} else if (status == 3) {
						this.rememberMessage(deviceMessage);
						this.listener.notifyReadResult(ReadStatus.BAD_SWIPE);
					} else if (status == 4) {
						// Drops the status byte. Example: a 40-byte payload gives 39 bytes of
						// track data for ResponseDecoder.
						byte[] payload = deviceMessage.getPayload();
						byte[] trackBytes = new byte[payload.length - 1];
						System.arraycopy(payload, 1, trackBytes, 0, trackBytes.length);
						ResponseDecoder decoder = new ResponseDecoder(this, trackBytes);
						this.rememberMessage(deviceMessage);
						this.listener.notifyReadResult(ReadStatus.MCR, decoder.trackData());
					} else if (status == 5) {
						this.rememberMessage(deviceMessage);
						this.listener.notifyReadResult(ReadStatus.MAG_HEAD_FAIL);
					} else if (status == 6) {
						this.rememberMessage(deviceMessage);
						this.listener.notifyReadResult(ReadStatus.NO_RESPONSE);
					} else if (status == 7) {
						byte[] payload = deviceMessage.getPayload();
						byte[] trackBytes = new byte[payload.length - 1];
						System.arraycopy(payload, 1, trackBytes, 0, trackBytes.length);
						ResponseDecoder decoder = new ResponseDecoder(this, trackBytes);
						this.rememberMessage(deviceMessage);
						this.listener.notifyReadResult(ReadStatus.TRACK2_ONLY, decoder.trackData());
					} else if (status == 8) {
						byte[] payload = deviceMessage.getPayload();
						byte[] trackBytes = new byte[payload.length - 1];
						System.arraycopy(payload, 1, trackBytes, 0, trackBytes.length);
						ResponseDecoder decoder = new ResponseDecoder(this, trackBytes);
						this.rememberMessage(deviceMessage);
						this.listener.notifyReadResult(ReadStatus.NFC_TRACK2, decoder.trackData());
					} else if (status == 9) {
						// Status 9 carries track data only when the payload is longer than the
						// status byte; otherwise it is reported without it.
						byte[] payload = deviceMessage.getPayload();
						if (payload.length > 1) {
							byte[] trackBytes = new byte[payload.length - 1];
							System.arraycopy(payload, 1, trackBytes, 0, trackBytes.length);
							ResponseDecoder decoder = new ResponseDecoder(this, trackBytes);
							this.rememberMessage(deviceMessage);
							this.listener.notifyReadResult(ReadStatus.USE_ICC_CARD, decoder.trackData());
						} else {
							this.rememberMessage(deviceMessage);
							this.listener.notifyReadResult(ReadStatus.USE_ICC_CARD);
						}
					} else if (status == 10) {
						// Status values above 10 fall through every test, so they are neither
						// acknowledged nor reported.
						this.rememberMessage(deviceMessage);
						this.listener.notifyError(CommandError.INPUT_INVALID, "");
					}
				} else if (command == -121) {
					byte[] payload = deviceMessage.getPayload();
					// A one-byte payload is a result flag and a ten-byte payload is reported as
					// hex text; any other length is rejected with enqueueBusyResponse.
					if (payload.length == 1) {
						if (payload[0] == 0) {
							this.rememberMessage(deviceMessage);
							this.listener.notifyResult(ResultCode.SUCCESS);
						} else {
							this.rememberMessage(deviceMessage);
							this.listener.notifyResult(ResultCode.FAIL);
						}
					} else if (payload.length == 10) {
						this.rememberMessage(deviceMessage);
						// The result text is the hex of all 10 payload bytes, which gives 20
						// characters.
						this.listener.notifyResult(ResultCode.SUCCESS, HexUtils.toHex(payload));
					} else {
						PaymentDeviceController.enqueueBusyResponse(command);
					}
				} else if (command == 5) {
					this.rememberMessage(deviceMessage);
					this.listener.requestAmount();
				} else if (command == 7) {
					// Application list arrives in chunks: byte 0 is the total count, byte 1 is the
					// 1-based index, and the text starts at byte 2.
					byte[] payload = deviceMessage.getPayload();
					int total = payload[0] & 255;
					int index = payload[1] & 255;
					if (index == 1) {
						this.receivedItems = new ArrayList();
						this.chunkIndex = 0;
					}

					// A chunk whose index is not one past the last accepted chunk falls out of
					// this branch without an acknowledgement, a busy response or a notification.
					if (this.chunkIndex + 1 == index) {
						ByteArrayOutputStream itemStream = new ByteArrayOutputStream();

						// The item text ends at the first zero byte or at the end of the payload.
						// Example: bytes 2..6 of 41 42 43 00 44 yield "ABC".
						for (int position = 2; position < payload.length && payload[position] != 0; ++position) {
							itemStream.write(payload[position]);
						}

						// The first chunk carries no list entry
						if (index != 1) {
							// The bytes are decoded with the platform default charset.
							this.receivedItems.add(new String(itemStream.toByteArray()));
						}

						++this.chunkIndex;
						this.rememberMessage(deviceMessage);
						// The list is only delivered with the chunk whose index equals the total.
						// Example: with total 3, chunks 2 and 3 each add one name, and
						// notifySelectApplication receives two names.
						if (index == total) {
							this.listener.notifySelectApplication(this.receivedItems);
						}

						return;
					}
				} else if (command == 11) {
					this.rememberMessage(deviceMessage);
					this.listener.notifyRequestPinEntry();
				} else if (command == 9) {
					// Device info layout: byte 1 is the track code, bytes 2-3 the hardware
					// version, 4-5 the bootloader version, 6-7 the firmware version, 8 USB, 9
					// charging, 10-11 the raw battery value, and optional later fields depend on
					// the length.
					byte[] payload = deviceMessage.getPayload();
					Hashtable deviceInfo = new Hashtable();
					String pinKsn = "";
					String trackKsn = "";
					String emvKsn = "";
					String uid = "";
					// Track codes other than 12, 23 and 123 leave the track keys unset unless byte
					// 13 is present.
					if (payload[1] == 12) {
						deviceInfo.put("isSupportedTrack1", "true");
						deviceInfo.put("isSupportedTrack2", "true");
						deviceInfo.put("isSupportedTrack3", "false");
					} else if (payload[1] == 23) {
						deviceInfo.put("isSupportedTrack1", "false");
						deviceInfo.put("isSupportedTrack2", "true");
						deviceInfo.put("isSupportedTrack3", "true");
					} else if (payload[1] == 123) {
						deviceInfo.put("isSupportedTrack1", "true");
						deviceInfo.put("isSupportedTrack2", "true");
						deviceInfo.put("isSupportedTrack3", "true");
					}

					String hardwareVersion;
					// A byte of 0xFF in either position reads as -1, which leaves the hardware
					// version empty and also suppresses batteryPercentage further down.
					if (payload[2] != -1 && payload[3] != -1) {
						hardwareVersion = (payload[2] & 255) + "." + (payload[3] & 255);
					} else {
						hardwareVersion = "";
					}

					String bootloaderVersion = (payload[4] & 255) + "." + (payload[5] & 255);
					String firmwareVersion = (payload[6] & 255) + "." + (payload[7] & 255);
					boolean usbConnected = payload[8] == 1;
					boolean charging = payload[9] == 1;
					byte[] levelBytes = new byte[2];
					System.arraycopy(payload, 10, levelBytes, 0, levelBytes.length);
					// Reads bytes 10-11 as a big-endian number, scales it, and rounds it to three
					// decimals. Example: raw 16740 gives 16740/47*69/5*3/4.096 ≈ 3599.9, which
					// rounds to 3600 and yields "3.6".
					String batteryLevel = Math.round(
							Integer.parseInt(HexUtils.toHex(levelBytes), 16) / 47.0 * 69.0 / 5.0 * 3.0 / 4.096) / 1000.0
							+ "";
					// Byte 12, read as one character, is appended to the firmware version, with a
					// dot when the major version is above 8 or is 8 with a minor above 2. Example:
					// 8.3 with 'A' gives "8.3.A", and 8.2 gives "8.2A".
					if (payload.length >= 13) {
						if ((payload[6] & 255) > 8) {
							firmwareVersion = firmwareVersion + "." + new String(new byte[]{payload[12]});
						} else if ((payload[6] & 255) < 8) {
							firmwareVersion = firmwareVersion + new String(new byte[]{payload[12]});
						} else if ((payload[7] & 255) > 2) {
							firmwareVersion = firmwareVersion + "." + new String(new byte[]{payload[12]});
						} else {
							firmwareVersion = firmwareVersion + new String(new byte[]{payload[12]});
						}
					}

					// Stays empty unless byte 13 is present.
					deviceInfo.put("isSupportedNfc", "");
					// When present, bits 0x10, 0x04, 0x02 and 0x01 of byte 13 set NFC, track 3,
					// track 2 and track 1 support, overriding the values taken from the track
					// code.
					if (payload.length >= 14) {
						if ((payload[13] & 16) != 0) {
							deviceInfo.put("isSupportedNfc", "true");
						} else {
							deviceInfo.put("isSupportedNfc", "false");
						}

						if ((payload[13] & 4) != 0) {
							deviceInfo.put("isSupportedTrack3", "true");
						} else {
							deviceInfo.put("isSupportedTrack3", "false");
						}

						if ((payload[13] & 2) != 0) {
							deviceInfo.put("isSupportedTrack2", "true");
						} else {
							deviceInfo.put("isSupportedTrack2", "false");
						}

						if ((payload[13] & 1) != 0) {
							deviceInfo.put("isSupportedTrack1", "true");
						} else {
							deviceInfo.put("isSupportedTrack1", "false");
						}
					}

					// With at least 56 bytes, the PIN, track and EMV KSNs occupy 10 bytes each
					// from offset 14, and the UID occupies 12 bytes from offset 44.
					if (payload.length >= 56) {
						byte[] pinKsnBytes = new byte[10];
						System.arraycopy(payload, 14, pinKsnBytes, 0, pinKsnBytes.length);
						pinKsn = HexUtils.toHex(pinKsnBytes);
						byte[] trackKsnBytes = new byte[10];
						System.arraycopy(payload, 24, trackKsnBytes, 0, trackKsnBytes.length);
						trackKsn = HexUtils.toHex(trackKsnBytes);
						byte[] emvKsnBytes = new byte[10];
						System.arraycopy(payload, 34, emvKsnBytes, 0, emvKsnBytes.length);
						emvKsn = HexUtils.toHex(emvKsnBytes);
						byte[] uidBytes = new byte[12];
						System.arraycopy(payload, 44, uidBytes, 0, uidBytes.length);
						uid = HexUtils.toHex(uidBytes);
						// A placeholder PIN KSN takes its prefix from the track KSN
						if (pinKsn.startsWith("888888") && (trackKsn.startsWith("8001") || trackKsn.startsWith("8002")
								|| trackKsn.startsWith("8003") || trackKsn.startsWith("8004") || trackKsn.startsWith("8005")
								|| trackKsn.startsWith("8006") || trackKsn.startsWith("8007") || trackKsn.startsWith("8008"))) {
							// Example: PIN KSN 88888812345678901234 with track KSN 8003... becomes
							// 8003 + 01 + 12345678901234 = 80030112345678901234, which is still 20
							// hex characters.
							pinKsn = trackKsn.substring(0, 4) + "01" + pinKsn.substring(6);
						}
					}

					// Only computed when both hardware version bytes were valid.
					if (!hardwareVersion.equals("")) {
						double voltage = Double.parseDouble(batteryLevel);
						int percentage = 0;
						int level = 0;
						// percentage ends as the index of the last threshold below the voltage.
						// Example: 3.6 passes indexes 0..13 (3.596) but not 14 (3.601), giving 13.
						while (level < batteryVoltageTable.length && voltage > batteryVoltageTable[level]) {
							percentage = level++;
						}

						deviceInfo.put("batteryPercentage", String.valueOf(percentage));
					}

					String csn = "";
					// A fixed 10-byte CSN at offsets 64-73; a length-prefixed CSN at byte 74
					// replaces it.
					if (payload.length >= 74) {
						byte[] csnBytes = new byte[10];
						System.arraycopy(payload, 64, csnBytes, 0, csnBytes.length);
						csn = HexUtils.toHex(csnBytes);
					}

					int formatIdOffset = 74;
					if (payload.length >= 75) {
						int csnLength = payload[74];
						if (csnLength > 0) {
							// A declared CSN length that runs past the payload is rejected with a
							// busy response, and no device info is reported.
							if (payload.length < csnLength + 75) {
								PaymentDeviceController.enqueueBusyResponse(command);
								return;
							}

							byte[] csnBytes = new byte[csnLength];
							System.arraycopy(payload, 75, csnBytes, 0, csnBytes.length);
							csn = HexUtils.toHex(csnBytes);
						}

						// The format ID follows the CSN. Example: a length byte of 8 puts the CSN
						// at 75-82 and the format ID at 83, and a length of 0 puts the format ID
						// at 75.
						csnLength++;
						formatIdOffset = csnLength + 74;
					}

					String formatId;
					// When present, the format ID byte is reported on its own and is also appended
					// to the firmware version after a dot.
					if (payload.length >= formatIdOffset + 1) {
						formatId = HexUtils.byteToHex(payload[formatIdOffset]);
						firmwareVersion = firmwareVersion + "." + HexUtils.byteToHex(payload[formatIdOffset]);
					} else {
						formatId = "";
					}

					deviceInfo.put("bootloaderVersion", bootloaderVersion);
					deviceInfo.put("firmwareVersion", firmwareVersion);
					deviceInfo.put("isUsbConnected", String.valueOf(usbConnected));
					deviceInfo.put("isCharging", String.valueOf(charging));
					deviceInfo.put("batteryLevel", batteryLevel);
					deviceInfo.put("hardwareVersion", hardwareVersion);
					deviceInfo.put("pinKsn", pinKsn);
					deviceInfo.put("trackKsn", trackKsn);
					deviceInfo.put("emvKsn", emvKsn);
					deviceInfo.put("uid", uid);
					deviceInfo.put("csn", csn);
					deviceInfo.put("formatID", formatId);
					// These four keys are always reported empty.
					deviceInfo.put("terminalSettingVersion", "");
					deviceInfo.put("deviceSettingVersion", "");
					deviceInfo.put("productID", "");
					deviceInfo.put("vendorID", "");
					// The acknowledgement is sent only after every field has been read, so a short
					// payload that throws earlier gets the busy response from the catch.
					this.rememberMessage(deviceMessage);
					this.listener.notifyDeviceInfo(deviceInfo);
				} else if (command == 13) {
					this.rememberMessage(deviceMessage);
					this.listener.notifyDone();
				} else if (command == 15) {
					// Online request data arrives in chunks; nothing happens until readChunked
					// returns the full hex.
					String response = this.readChunked(deviceMessage);
					if (response != null) {
						// Data framed with FF61 is checked and unwrapped; any other data is passed
						// on as it is.
						if (response.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
							byte[] responseBytes = HexUtils.hexToBytes(response);
							// The checksum covers every byte except the first and the last, and is
							// compared with the last. Example: a 6-byte frame checks bytes 1..4
							// against byte 5.
							byte[] checkedBytes = new byte[responseBytes.length - 2];
							System.arraycopy(responseBytes, 1, checkedBytes, 0, checkedBytes.length);
							if (Checksum.calculate(checkedBytes) != responseBytes[responseBytes.length - 1]) {
								this.listener.notifyError(CommandError.CRC_ERROR, "");
							} else {
								// The listener receives only the finalMessage entry that
								// TagBlockDecoder extracts.
								Hashtable tags = new TagBlockDecoder(this, HexUtils.hexToBytes(response)).tags();
								this.listener.notifyOnlineRequest((String) tags.get("finalMessage"));
							}
						} else {
							this.listener.notifyOnlineRequest(response);
						}
					}
				} else if (command == 21) {
					String response = this.readChunked(deviceMessage);
					if (response != null) {
						if (response.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
							byte[] responseBytes = HexUtils.hexToBytes(response);
							byte[] checkedBytes = new byte[responseBytes.length - 2];
							System.arraycopy(responseBytes, 1, checkedBytes, 0, checkedBytes.length);
							if (Checksum.calculate(checkedBytes) != responseBytes[responseBytes.length - 1]) {
								this.listener.notifyError(CommandError.CRC_ERROR, "");
							} else {
								Hashtable tags = new TagBlockDecoder(this, HexUtils.hexToBytes(response)).tags();
								this.listener.notifyBatchData((String) tags.get("finalMessage"));
							}
						} else {
							this.listener.notifyBatchData(response);
						}
					}
				} else if (command == 23) {
					// Transaction logs are forwarded without the FF61 check.
					String response = this.readChunked(deviceMessage);
					if (response != null) {
						this.listener.notifyTransactionLog(response);
					}
				} else if (command == 25) {
					String response = this.readChunked(deviceMessage);
					if (response != null) {
						if (response.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
							byte[] responseBytes = HexUtils.hexToBytes(response);
							byte[] checkedBytes = new byte[responseBytes.length - 2];
							System.arraycopy(responseBytes, 1, checkedBytes, 0, checkedBytes.length);
							if (Checksum.calculate(checkedBytes) != responseBytes[responseBytes.length - 1]) {
								this.listener.notifyError(CommandError.CRC_ERROR, "");
								// readChunked has already acknowledged the last chunk, so a
								// checksum failure only reports CRC_ERROR.
								return;
							}

							// Keep only the data part: its byte length is given in bytes 2 and 3
							int highByte = (responseBytes[2] & 255) << 8;
							// The result starts at hex offset 8 (byte 4) and is twice the byte
							// length long. Example: bytes 2-3 = 00 05 give substring(8, 18), which
							// is five bytes.
							response = response.substring(8, ((responseBytes[3] & 255 | highByte) << 1) + 8);
						}

						this.listener.notifyReversalData(response);
					}
				} else if (command == 17) {
					// The outcome is read unsigned, so codes 0 to 255 reach the checks below.
					int outcomeCode = deviceMessage.getPayload()[0] & 255;
					EmvOutcome resultCode;
					if (outcomeCode == 0) {
						resultCode = EmvOutcome.APPROVED;
					} else if (outcomeCode == 1) {
						resultCode = EmvOutcome.TERMINATED;
					} else if (outcomeCode == 2) {
						resultCode = EmvOutcome.DECLINED;
					} else if (outcomeCode == 3) {
						resultCode = EmvOutcome.CANCEL;
					} else if (outcomeCode == 4) {
						resultCode = EmvOutcome.CAPK_FAIL;
					} else if (outcomeCode == 5) {
						resultCode = EmvOutcome.NOT_ICC;
					} else if (outcomeCode == 6) {
						resultCode = EmvOutcome.CARD_BLOCKED;
					} else if (outcomeCode == 7) {
						resultCode = EmvOutcome.DEVICE_ERROR;
					} else if (outcomeCode == 8) {
						resultCode = EmvOutcome.CARD_NOT_SUPPORTED;
					} else if (outcomeCode == 9) {
						resultCode = EmvOutcome.MISSING_MANDATORY_DATA;
					} else if (outcomeCode == 10) {
						resultCode = EmvOutcome.NO_EMV_APPS;
					} else if (outcomeCode == 11) {
						resultCode = EmvOutcome.INVALID_ICC_DATA;
					} else if (outcomeCode == 12) {
						resultCode = EmvOutcome.CONDITION_NOT_SATISFIED;
					} else if (outcomeCode == 13) {
						resultCode = EmvOutcome.APPLICATION_BLOCKED;
					} else {
						if (outcomeCode == 14) {
							this.rememberMessage(deviceMessage);
							this.listener.notifyError(CommandError.INPUT_INVALID, "");
							return;
						}

						// Outcome codes other than 0–14 and 20 are rejected with enqueueBusyResponse and
						// not remembered.
						if (outcomeCode != 20) {
							PaymentDeviceController.enqueueBusyResponse(command);
							return;
						}

						resultCode = EmvOutcome.ICC_CARD_REMOVED;
					}

					// The outcome is always reported with an empty table.
					Hashtable emvResult = new Hashtable();
					this.rememberMessage(deviceMessage);
					this.listener.notifyEmvOutcome(resultCode, emvResult);
				} else if (command == 27) {
					String otaResult = this.readChunked(deviceMessage);
					if (otaResult != null) {
						this.listener.notifyAdviceData(otaResult);
					}
				} else if (command == 29) {
					// The whole payload is reported as hex, including the empty string for an
					// empty payload.
					String resultCode = HexUtils.toHex(deviceMessage.getPayload());
					this.rememberMessage(deviceMessage);
					this.listener.notifyPanData(resultCode);
				} else if (command == -127) {
					this.rememberMessage(deviceMessage);
					this.listener.notifyRequestTerminalTime();
				} else if (command == 33) {
					// Display prompt: payload byte 0 selects the message and is read signed.
					byte messageCode = deviceMessage.getPayload()[0];
					DisplayMessage dispMessage;
					if (messageCode == 1) {
						dispMessage = DisplayMessage.AMOUNT;
					} else if (messageCode == 2) {
						dispMessage = DisplayMessage.AMOUNT_OK_OR_NOT;
					} else if (messageCode == 3) {
						dispMessage = DisplayMessage.APPROVED;
					} else if (messageCode == 4) {
						dispMessage = DisplayMessage.CALL_YOUR_BANK;
					} else if (messageCode == 5) {
						dispMessage = DisplayMessage.CANCEL_OR_ENTER;
					} else if (messageCode == 6) {
						dispMessage = DisplayMessage.CARD_ERROR;
					} else if (messageCode == 7) {
						dispMessage = DisplayMessage.DECLINED;
					} else if (messageCode == 8) {
						dispMessage = DisplayMessage.ENTER_AMOUNT;
					} else if (messageCode == 9) {
						dispMessage = DisplayMessage.ENTER_PIN;
					} else if (messageCode == 10) {
						dispMessage = DisplayMessage.INCORRECT_PIN;
					} else if (messageCode == 11) {
						dispMessage = DisplayMessage.INSERT_CARD;
					} else if (messageCode == 12) {
						dispMessage = DisplayMessage.NOT_ACCEPTED;
					} else if (messageCode == 13) {
						dispMessage = DisplayMessage.PIN_OK;
					} else if (messageCode == 14) {
						dispMessage = DisplayMessage.PLEASE_WAIT;
					} else if (messageCode == 15) {
						dispMessage = DisplayMessage.PROCESSING_ERROR;
					} else if (messageCode == 16) {
						dispMessage = DisplayMessage.REMOVE_CARD;
					} else if (messageCode == 17) {
						dispMessage = DisplayMessage.USE_CHIP_READER;
					} else if (messageCode == 18) {
						dispMessage = DisplayMessage.USE_MAG_STRIPE;
					} else if (messageCode == 19) {
						dispMessage = DisplayMessage.TRY_AGAIN;
					} else if (messageCode == 20) {
						dispMessage = DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
					} else if (messageCode == 21) {
						dispMessage = DisplayMessage.TRANSACTION_TERMINATED;
					} else if (messageCode == 22) {
						dispMessage = DisplayMessage.TRY_ANOTHER_INTERFACE;
					} else if (messageCode == 23) {
						dispMessage = DisplayMessage.ONLINE_REQUIRED;
					} else if (messageCode == 24) {
						dispMessage = DisplayMessage.PROCESSING;
					} else if (messageCode == 25) {
						dispMessage = DisplayMessage.WELCOME;
					} else if (messageCode == 26) {
						dispMessage = DisplayMessage.PRESENT_ONLY_ONE_CARD;
					} else if (messageCode == 27) {
						dispMessage = DisplayMessage.CAPK_LOADING_FAILED;
					} else {
						// Codes 28 to 30, codes above 31 and negative codes are acknowledged but
						// produce no callback.
						if (messageCode != 31) {
							this.rememberMessage(deviceMessage);
							return;
						}

						dispMessage = DisplayMessage.LAST_PIN_TRY;
					}

					this.rememberMessage(deviceMessage);
					this.listener.notifyDisplayMessage(dispMessage);
				} else if (command == 35) {
					this.rememberMessage(deviceMessage);
					this.listener.notifyClearDisplay();
				} else if (command == 37) {
					this.rememberMessage(deviceMessage);
					this.listener.notifyRequestFinalConfirm();
				} else if (command == 39) {
					// Layout: bytes 0-9 are the KSN, 10-11 the big-endian data length, then the
					// data, and the last byte a checksum of everything before it.
					byte[] payload = deviceMessage.getPayload();
					if (payload != null && payload.length != 0) {
						byte[] checkedBytes = new byte[payload.length - 1];
						System.arraycopy(payload, 0, checkedBytes, 0, checkedBytes.length);
						if ((payload[payload.length - 1] & 255) == Checksum.calculateUnsigned(checkedBytes)) {
							byte[] ksn = new byte[10];
							System.arraycopy(payload, 0, ksn, 0, ksn.length);
							// Example: a 20-byte payload gives 7 data bytes (offsets 12..18) no
							// matter what length bytes 10-11 state; that stated length is passed
							// on separately.
							int dataLength = (payload[10] & 255) << 8 | payload[11] & 255;
							byte[] data = new byte[payload.length - 13];
							System.arraycopy(payload, 12, data, 0, data.length);
							this.rememberMessage(deviceMessage);
							this.listener.notifyKeyInjectionResult(true, HexUtils.toHex(ksn), HexUtils.toHex(data), dataLength);
						} else {
							this.rememberMessage(deviceMessage);
							this.listener.notifyError(CommandError.UNKNOWN, "");
						}
					} else {
						// A null or empty payload reports a failed injection with empty values.
						this.rememberMessage(deviceMessage);
						this.listener.notifyKeyInjectionResult(false, "", "", 0);
					}
				} else if (command == 41) {
					// Byte 0 equal to zero reports true; any other value reports false.
					byte setupResult = deviceMessage.getPayload()[0];

					this.rememberMessage(deviceMessage);
					if (setupResult == 0) {
						this.listener.notifyPowerState(true);
					} else {
						this.listener.notifyPowerState(false);
					}
				} else if (command == 119) {
					// Layout: byte 0 selects the callback, byte 1 gives the data length, the data
					// starts at byte 2, and the last byte is a checksum of the rest.
					byte[] payload = deviceMessage.getPayload();
					if (payload != null && payload.length != 0) {
						byte[] checkedBytes = new byte[payload.length - 1];
						System.arraycopy(payload, 0, checkedBytes, 0, checkedBytes.length);
						if ((payload[payload.length - 1] & 255) == Checksum.calculateUnsigned(checkedBytes)) {
							byte[] data = new byte[payload[1] & 255];
							System.arraycopy(payload, 2, data, 0, data.length);
							this.rememberMessage(deviceMessage);
							// 33 goes to onApduResponse and 27 to onExtraApduResponse; any other
							// selector is still acknowledged but reported as UNKNOWN.
							if (payload[0] == 33) {
								this.listener.onApduResponse(HexUtils.toHex(data));
							} else if (payload[0] == 27) {
								this.listener.onExtraApduResponse(HexUtils.toHex(data));
							} else {
								this.listener.notifyError(CommandError.UNKNOWN, "");
							}
						} else {
							this.rememberMessage(deviceMessage);
							this.listener.notifyError(CommandError.UNKNOWN, "");
						}
					} else {
						this.rememberMessage(deviceMessage);
						this.listener.notifyError(CommandError.UNKNOWN, "");
					}
				} else if (command == 121) {
					// The reassembled data holds a 2-byte big-endian length, then the data, then a
					// checksum byte.
					byte[] payload = deviceMessage.getPayload();
					if (payload != null && payload.length != 0) {
						// readChunked acknowledges each chunk, so this branch only calls
						// rememberMessage itself for an empty payload.
						String response = this.readChunked(deviceMessage);
						if (response != null) {
							byte[] responseBytes = HexUtils.hexToBytes(response);
							byte[] checkedBytes = new byte[responseBytes.length - 1];
							System.arraycopy(responseBytes, 0, checkedBytes, 0, checkedBytes.length);
							// Example: 10 reassembled bytes give 7 data bytes (offsets 2..8),
							// checked against byte 9.
							if ((responseBytes[responseBytes.length - 1] & 255) == Checksum.calculateUnsigned(checkedBytes)) {
								int dataLength = (responseBytes[0] & 255) << 8 | responseBytes[1] & 255;
								byte[] data = new byte[responseBytes.length - 3];
								System.arraycopy(responseBytes, 2, data, 0, data.length);
								// The static flag decides between notifyCommandResult, which
								// carries no length, and notifyApduResult.
								if (PaymentDeviceController.isTransEngineUsed) {
									this.listener.notifyCommandResult(true, HexUtils.toHex(data));
								} else {
									this.listener.notifyApduResult(true, HexUtils.toHex(data), dataLength);
								}
							} else {
								this.listener.notifyError(CommandError.UNKNOWN, "");
							}
						}
					} else {
						this.rememberMessage(deviceMessage);
						if (PaymentDeviceController.isTransEngineUsed) {
							this.listener.notifyCommandResult(false, "");
						} else {
							this.listener.notifyApduResult(false, "", 0);
						}
					}
				} else if (command == 45) {
					// A non-empty payload is read as chunks, and the full hex is reported as a
					// successful ICC result.
					byte[] payload = deviceMessage.getPayload();
					if (payload != null && payload.length != 0) {
						String displayMessage = this.readChunked(deviceMessage);
						if (displayMessage != null) {
							this.listener.notifyIccResult(true, displayMessage);
						}
					} else {
						this.rememberMessage(deviceMessage);
						this.listener.notifyIccResult(false, "");
					}
				} else if (command == 55) {
					// Bytes 0-1 give the big-endian length and the remaining bytes are the data;
					// this reply carries no checksum.
					byte[] payload = deviceMessage.getPayload();
					if (payload != null && payload.length != 0) {
						int dataLength = (payload[0] & 255) << 8 | payload[1] & 255;
						byte[] data = new byte[payload.length - 2];
						System.arraycopy(payload, 2, data, 0, data.length);
						this.rememberMessage(deviceMessage);
						this.listener.notifyUpdateResult(true, HexUtils.toHex(data), dataLength);
					} else {
						this.rememberMessage(deviceMessage);
						this.listener.notifyUpdateResult(false, "", 0);
					}
				} else if (command == 57) {
					// Byte 0 equal to zero reports audio state true.
					byte authResultCode = deviceMessage.getPayload()[0];
					if (authResultCode == 0) {
						this.rememberMessage(deviceMessage);
						this.listener.notifyAudioState(true);
					} else {
						this.rememberMessage(deviceMessage);
						this.listener.notifyAudioState(false);
					}
				} else if (command == 65) {
					// PIN block reply: a 10-byte KSN followed by 8 encrypted bytes, reported under
					// the keys ksn and epb.
					byte[] payload = deviceMessage.getPayload();
					byte[] ksn = new byte[10];
					System.arraycopy(payload, 0, ksn, 0, ksn.length);
					byte[] epb = new byte[8];
					System.arraycopy(payload, 10, epb, 0, epb.length);
					this.rememberMessage(deviceMessage);
					Hashtable pinData = new Hashtable();
					pinData.put("epb", HexUtils.toHex(epb));
					pinData.put("ksn", HexUtils.toHex(ksn));
					this.listener.notifyResultData(pinData);
				} else if (command == 67) {
					// A single byte reports COMM_ERROR; otherwise the last byte checksums the
					// rest, and the rest uses the same chunk header as readChunked.
					byte[] payload = deviceMessage.getPayload();
					if (payload.length == 1) {
						this.rememberMessage(deviceMessage);
						this.listener.notifyError(CommandError.COMM_ERROR, "");
					} else {
						byte[] checkedBytes = new byte[payload.length - 1];
						System.arraycopy(payload, 0, checkedBytes, 0, checkedBytes.length);
						if ((payload[payload.length - 1] & 255) == Checksum.calculateUnsigned(checkedBytes)) {
							String dispMsg;
							byte[] fullPayload = deviceMessage.getPayload();
							byte[] chunk = new byte[fullPayload.length - 1];
							System.arraycopy(fullPayload, 0, chunk, 0, chunk.length);
							// Byte 0 of the chunk is the total count and byte 1 the 1-based index;
							// the data starts at byte 2 and the checksum byte is excluded.
							int total = chunk[0] & 255;
							int index = chunk[1] & 255;
							if (index == 1) {
								this.chunkBuffer.reset();
								this.chunkIndex = 0;
							}

							// An out-of-order chunk gets a busy response and is not remembered.
							if (this.chunkIndex + 1 != index) {
								PaymentDeviceController.enqueueBusyResponse(deviceMessage.getCommand());
								dispMsg = null;
							} else {
								this.chunkBuffer.write(chunk, 2, chunk.length - 2);
								++this.chunkIndex;
								this.rememberMessage(deviceMessage);
								if (index == total) {
									dispMsg = HexUtils.toHex(this.chunkBuffer.toByteArray());
								} else {
									dispMsg = null;
								}
							}

							// The completed data is split into the first 10 bytes (20 hex
							// characters) as ksn and the rest as encData. Until then, including
							// after an out-of-order chunk, each call starts a RetryTask thread.
							if (dispMsg != null) {
								String ksn = dispMsg.substring(0, 20);
								String encData = dispMsg.substring(20);
								Hashtable encryptedData = new Hashtable();
								encryptedData.put("ksn", ksn);
								encryptedData.put("encData", encData);
								this.listener.notifyEmvCardData(true, encryptedData);
							} else {
								(new Thread(new RetryTask(this))).start();
							}
						} else {
							this.rememberMessage(deviceMessage);
							this.listener.notifyError(CommandError.UNKNOWN, "");
						}
					}
				} else if (command == 69) {
					// A null or empty payload is reported as an empty string.
					byte[] payload = deviceMessage.getPayload();
					String dispMessage;
					if (payload != null && payload.length > 0) {
						dispMessage = HexUtils.toHex(payload);
					} else {
						dispMessage = "";
					}

					this.rememberMessage(deviceMessage);
					this.listener.notifyKeyValue(dispMessage);
				} else if (command == 71) {
					byte status = deviceMessage.getPayload()[0];
					// Acknowledged before the status is mapped, so an unknown status is still
					// acknowledged and then reported as UNKNOWN.
					this.rememberMessage(deviceMessage);
					if (status == 0) {
						this.listener.notifyPrompt(TagStatus.SUCCESS);
					} else if (status == 1) {
						this.listener.notifyPrompt(TagStatus.TAG_NOT_FOUND);
					} else if (status == 2) {
						this.listener.notifyPrompt(TagStatus.LENGTH_INCORRECT);
					} else if (status == 3) {
						this.listener.notifyPrompt(TagStatus.TLV_INCORRECT);
					} else {
						this.listener.notifyError(CommandError.UNKNOWN, "");
					}
				} else if (command == 73) {
					// Status 0 reports the rest of the payload as hex; statuses 1 and 2 report an
					// empty value.
					byte status = deviceMessage.getPayload()[0];
					if (status == 0) {
						byte[] data = new byte[deviceMessage.getPayload().length - 1];
						System.arraycopy(deviceMessage.getPayload(), 1, data, 0, data.length);
						String tagValue = HexUtils.toHex(data);
						this.rememberMessage(deviceMessage);
						this.listener.notifyPromptText(TagStatus.SUCCESS, tagValue);
					} else if (status == 1) {
						this.rememberMessage(deviceMessage);
						this.listener.notifyPromptText(TagStatus.TAG_NOT_FOUND, "");
					} else if (status == 2) {
						this.rememberMessage(deviceMessage);
						this.listener.notifyPromptText(TagStatus.TAG_INCORRECT, "");
					} else {
						this.rememberMessage(deviceMessage);
						this.listener.notifyError(CommandError.UNKNOWN, "");
					}
				} else if (command == 75) {
					// This reply only sets the match flag in DeviceSettings; nothing is
					// acknowledged or sent to the listener.
					if (equalBytes(deviceMessage.getPayload(), DeviceSettings.expectedPayload)) {
						DeviceSettings.setPayloadMatched(true);
					} else {
						DeviceSettings.setPayloadMatched(false);
					}
				} else if (command == 81) {
					// The handshake bytes go to the listener without rememberMessage, so this
					// reply is not acknowledged through enqueueResponse.
					byte[] payload = deviceMessage.getPayload();
					byte[] keyBytes = new byte[3];
					// Flag bit 0x80 moves the three key bytes from offset 0 to offset 2. The
					// minimum length is 3 or 5 accordingly, and shorter payloads are rejected with
					// enqueueBusyResponse.
					if ((deviceMessage.getFlags() & 128) == 0) {
						if (payload.length >= 3) {
							System.arraycopy(payload, 0, keyBytes, 0, keyBytes.length);
							this.listener.setHandshakeResponse(keyBytes);
						} else {
							PaymentDeviceController.enqueueBusyResponse(command);
						}
					} else if (payload.length >= 5) {
						System.arraycopy(payload, 2, keyBytes, 0, keyBytes.length);
						this.listener.setHandshakeResponse(keyBytes);
					} else {
						PaymentDeviceController.enqueueBusyResponse(command);
					}
				} else if (command == 59) {
					// Bytes 0-1 give the big-endian length and the rest is the data; a payload
					// shorter than 2 bytes reports NO_RESPONSE.
					byte[] payload = deviceMessage.getPayload();
					if (payload != null && payload.length != 0 && payload.length != 1) {
						int dataLength = (payload[0] & 255) << 8 | payload[1] & 255;
						byte[] data = new byte[payload.length - 2];
						System.arraycopy(payload, 2, data, 0, data.length);
						this.rememberMessage(deviceMessage);
						String response = HexUtils.toHex(data);
						// Example: payload 00 01 01 gives data "01" with length 1, which maps to
						// NO_RESPONSE; 00 01 02 maps to NOT_YET_POWER_ON.
						if (response.equals("01") && dataLength == 1) {
							this.listener.notifyProgress(PowerStatus.NO_RESPONSE, "", 0);
						} else if (response.equals("02") && dataLength == 1) {
							this.listener.notifyProgress(PowerStatus.NOT_YET_POWER_ON, "", 0);
						} else {
							this.listener.notifyProgress(PowerStatus.SUCCESS, HexUtils.toHex(data), dataLength);
						}
					} else {
						this.rememberMessage(deviceMessage);
						this.listener.notifyProgress(PowerStatus.NO_RESPONSE, "", 0);
					}
				} else if (command == 61) {
					// Same layout as command 59 plus a trailing checksum byte; this branch never
					// calls rememberMessage.
					byte[] payload = deviceMessage.getPayload();
					if (payload != null && payload.length != 0 && payload.length != 1) {
						byte[] body = new byte[payload.length - 1];
						System.arraycopy(payload, 0, body, 0, body.length);
						// Every branch that passes the checksum calls notifyAbort; a checksum
						// mismatch reports UNKNOWN instead.
						if ((payload[payload.length - 1] & 255) == Checksum.calculateUnsigned(body)) {
							int dataLength = (body[0] & 255) << 8 | body[1] & 255;
							byte[] data = new byte[body.length - 2];
							System.arraycopy(body, 2, data, 0, data.length);
							String response = HexUtils.toHex(data);
							if (response.equals("01") && dataLength == 1) {
								PowerStatus status = PowerStatus.NO_RESPONSE;
								this.listener.notifyAbort();
							} else if (response.equals("02") && dataLength == 1) {
								PowerStatus status = PowerStatus.NOT_YET_POWER_ON;
								this.listener.notifyAbort();
							} else {
								PowerStatus status = PowerStatus.SUCCESS;
								HexUtils.toHex(body);
								this.listener.notifyAbort();
							}
						} else {
							this.listener.notifyError(CommandError.UNKNOWN, "");
						}
					} else {
						// A payload shorter than 2 bytes also ends in notifyAbort.
						PowerStatus status = PowerStatus.NO_RESPONSE;
						this.listener.notifyAbort();
					}
				} else if (command == 43) {
					// KSN reply layout: the PIN, track and EMV KSNs are 10 bytes each from offset
					// 0, followed by a 12-byte UID at offset 30.
					byte[] payload = deviceMessage.getPayload();
					if (payload != null && payload.length != 0) {
						Hashtable ksnInfo = new Hashtable();
						byte[] pinKsnBytes = new byte[10];
						byte[] trackKsnBytes = new byte[10];
						byte[] emvKsnBytes = new byte[10];
						byte[] uidBytes = new byte[12];
						System.arraycopy(payload, 0, pinKsnBytes, 0, pinKsnBytes.length);
						System.arraycopy(payload, 10, trackKsnBytes, 0, trackKsnBytes.length);
						System.arraycopy(payload, 20, emvKsnBytes, 0, emvKsnBytes.length);
						System.arraycopy(payload, 30, uidBytes, 0, uidBytes.length);
						String pinKsn = HexUtils.toHex(pinKsnBytes);
						String trackKsn = HexUtils.toHex(trackKsnBytes);
						String emvKsn = HexUtils.toHex(emvKsnBytes);
						String adjustedPinKsn = pinKsn;
						// A placeholder PIN KSN takes its prefix from the track KSN
						if (pinKsn.startsWith("888888") && (trackKsn.startsWith("8001") || trackKsn.startsWith("8002")
								|| trackKsn.startsWith("8003") || trackKsn.startsWith("8004") || trackKsn.startsWith("8005")
								|| trackKsn.startsWith("8006") || trackKsn.startsWith("8007") || trackKsn.startsWith("8008"))) {
							adjustedPinKsn = trackKsn.substring(0, 4) + "01" + pinKsn.substring(6);
						}

						String csn = "";
						// A fixed 10-byte CSN at offsets 42-51; a length-prefixed CSN from byte 52
						// replaces it when it fits.
						if (payload.length >= 52) {
							byte[] csnBytes = new byte[10];
							System.arraycopy(payload, 42, csnBytes, 0, csnBytes.length);
							csn = HexUtils.toHex(csnBytes);
						}

						if (payload.length >= 53) {
							byte csnLength = payload[52];
							// A declared length that runs past the payload keeps the fixed CSN
							// instead of rejecting the reply.
							if (payload.length >= csnLength + 53) {
								byte[] csnBytes = new byte[csnLength];
								System.arraycopy(payload, 53, csnBytes, 0, csnBytes.length);
								csn = HexUtils.toHex(csnBytes);
							}
						}

						ksnInfo.put("pinKsn", adjustedPinKsn);
						ksnInfo.put("trackKsn", trackKsn);
						ksnInfo.put("emvKsn", emvKsn);
						ksnInfo.put("uid", HexUtils.toHex(uidBytes));
						ksnInfo.put("csn", csn);
						this.rememberMessage(deviceMessage);
						this.listener.notifyEmvResult(ksnInfo);
					} else {
						this.rememberMessage(deviceMessage);
						// An empty payload is reported as a null table.
						this.listener.notifyEmvResult((Hashtable) null);
					}
				} else if (command == 77) {
					// Commands 77, -107, -105 and -109 only reassemble the chunks and forward the
					// hex unchanged.
					String response = this.readChunked(deviceMessage);
					if (response != null) {
						this.listener.notifyBatchData(response);
					}
				} else if (command == -107) {
					String response = this.readChunked(deviceMessage);
					if (response != null) {
						this.listener.notifyOnlineRequest(response);
					}
				} else if (command == -105) {
					String response = this.readChunked(deviceMessage);
					if (response != null) {
						this.listener.notifyOnlineRequest(response);
					}
				} else if (command == -109) {
					String response = this.readChunked(deviceMessage);
					if (response != null) {
						this.listener.notifyBatchData(response);
					}
				} else if (command == 97) {
					// The reassembled hex is parsed as TLV, and every FF8242 record, including
					// nested ones, is reported.
					String response = this.readChunked(deviceMessage);
					if (response != null) {
						List records = this.toEmvRecords(TlvParser.parse(response));
						this.listener.notifyDeviceList(records);
					}
				} else if (command == 101) {
					// Only the first record is reported; null is reported when there is none.
					String response = this.readChunked(deviceMessage);
					if (response != null) {
						List records = this.toEmvRecords(TlvParser.parse(response));
						if (records.size() > 0) {
							this.listener.notifyEmvRecord((EmvRecord) records.get(0));
						} else {
							this.listener.notifyEmvRecord((EmvRecord) null);
						}
					}
				} else if (command == 103) {
					// The value of tag DF824A is reported, or an empty string when the tag has no
					// value or the payload is empty.
					if (deviceMessage.getPayload() != null && deviceMessage.getPayload().length != 0) {
						String testResultData = TlvParser.findTag(
								TlvParser.parse(HexUtils.toHex(deviceMessage.getPayload())), "DF824A").value;
						if (testResultData == null) {
							this.rememberMessage(deviceMessage);
							this.listener.notifyMessage("");
						} else {
							this.rememberMessage(deviceMessage);
							this.listener.notifyMessage(testResultData);
						}
					} else {
						this.rememberMessage(deviceMessage);
						this.listener.notifyMessage("");
					}
				} else if (command == 105) {
					// Byte 0 equal to zero reports enabled.
					this.rememberMessage(deviceMessage);
					if (deviceMessage.getPayload()[0] == 0) {
						this.listener.notifyEnableResult(true);
					} else {
						this.listener.notifyEnableResult(false);
					}
				} else if (command == 107) {
					// Each FF8240 group becomes one entry in the table.
					String response = this.readChunked(deviceMessage);
					if (response != null) {
						Hashtable tagMap = toTagMap(TlvParser.parse(response));
						this.listener.notifyTlvData(tagMap);
					}
				} else if (command == 109) {
					String response = this.readChunked(deviceMessage);
					if (response != null) {
						this.listener.notifyText(response);
					}
				} else if (command == 78) {
					// Cancellation is reported without an acknowledgement.
					this.listener.notifyCancelled();
				} else {
					// Commands matching no branch are handed with their payload to an
					// UnknownCommandTask on a new thread, and nothing is acknowledged here.
					byte[] payload = deviceMessage.getPayload();
					new Thread(new UnknownCommandTask(this, payload)).start();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				PaymentDeviceController.enqueueBusyResponse(command);
			}
		} else {
			// A repeat is acknowledged again so the device gets its reply, but the listener is not
			// called a second time.
			this.rememberMessage(deviceMessage);
		}
	}

	/**
	 * Walks a TLV node list and builds one EmvRecord from each FF8242 node, recursing into FF8241
	 * nodes. Records from a nested container are appended at the point where the container
	 * appears, and other tags are ignored.
	 */
	private List toEmvRecords(List nodes) {
		List<EmvRecord> records = new ArrayList();

		for (int i = 0; i < nodes.size(); ++i) {
			TlvNode node = (TlvNode) nodes.get(i);
			if (node.tag.equalsIgnoreCase("FF8242")) {
				List children = node.children;
				EmvRecord record = new EmvRecord();

				for (int j = 0; j < children.size(); ++j) {
					TlvNode child = (TlvNode) children.get(j);
					// When a tag appears twice under one record, the later value wins; tags not
					// listed here are dropped.
					if (child.tag.equalsIgnoreCase("DF824A")) {
						record.df824a = child.value;
					} else if (child.tag.equalsIgnoreCase("DF824B")) {
						record.df824b = child.value;
					} else if (child.tag.equalsIgnoreCase("DF824D")) {
						record.df824d = child.value;
					} else if (child.tag.equalsIgnoreCase("DF824E")) {
						record.df824e = child.value;
					} else if (child.tag.equalsIgnoreCase("DF824F")) {
						record.df824f = child.value;
					} else if (child.tag.equalsIgnoreCase("DF8250")) {
						record.df8250 = child.value;
					} else if (child.tag.equalsIgnoreCase("9F22")) {
						record.capkIndex = child.value;
					}
				}

				records.add(record);
			} else if (node.tag.equalsIgnoreCase("FF8241")) {
				// Nested container: collect its records as well
				records.addAll(this.toEmvRecords(node.children));
			}
		}

		return records;
	}

	/**
	 * Builds a table from FF8240 groups, keyed by the DF24 child value and holding the 9F06 child
	 * value. A missing child leaves an empty string, and a repeated key keeps the last group.
	 */
	private static Hashtable toTagMap(List nodes) {
		Hashtable<String, String> tagMap = new Hashtable<>();

		for (int i = 0; i < nodes.size(); ++i) {
			TlvNode node = (TlvNode) nodes.get(i);
			if (node.tag.equalsIgnoreCase("FF8240")) {
				List children = node.children;
				String tag = "";
				String value = "";
				for (int j = 0; j < children.size(); ++j) {
					TlvNode child = (TlvNode) children.get(j);
					if (child.tag.equalsIgnoreCase("DF24")) {
						tag = child.value;
					} else if (child.tag.equalsIgnoreCase("9F06")) {
						value = child.value;
					}
				}

				tagMap.put(tag, value);
			}
		}

		return tagMap;
	}

	/**
	 * After this call the next message is not treated as a repeat unless it also has command 0 and
	 * a null payload.
	 */
	protected final void reset() {
		this.lastCommand = 0;
		this.lastPayload = null;
	}

	protected final byte getLastCommand() {
		return this.lastCommand;
	}

	/**
	 * Records the message used to detect repeats in handle, then acknowledges it with
	 * enqueueResponse. Paths that reject a message call enqueueBusyResponse instead and never update
	 * lastCommand or lastPayload.
	 */
	private void rememberMessage(DeviceMessage message) {
		this.lastCommand = message.getCommand();
		this.lastPayload = message.getPayload();
		PaymentDeviceController.enqueueResponse(this.lastCommand);
	}

	// Collects numbered chunks; returns the hex of the whole data once the last chunk arrived, else null
	private String readChunked(DeviceMessage deviceMessage) {
		String chunks = null;
		byte[] payload = deviceMessage.getPayload();
		// Byte 0 is the total chunk count and byte 1 the 1-based index of this chunk; the data
		// starts at byte 2.
		int resultLength = payload[0] & 255;
		int index = payload[1] & 255;
		// Chunk 1 always starts a new sequence, dropping any partial data, including data
		// collected by the command 67 branch.
		if (index == 1) {
			this.chunkBuffer.reset();
			this.chunkIndex = 0;
		}

		// A gap or repeat in the index gets a busy response, is not remembered, and returns null.
		if (this.chunkIndex + 1 != index) {
			PaymentDeviceController.enqueueBusyResponse(deviceMessage.getCommand());
		} else {
			this.chunkBuffer.write(payload, 2, payload.length - 2);

			this.chunkIndex++;
			// Each accepted chunk is acknowledged individually, so callers must not call
			// rememberMessage again.
			this.rememberMessage(deviceMessage);
			// Example: with a total of 2, chunk 1 returns null and chunk 2 returns the hex of both
			// data parts joined.
			if (index == resultLength) {
				chunks = HexUtils.toHex(this.chunkBuffer.toByteArray());
			}
		}
		return chunks;
	}

	/**
	 * Two nulls compare equal and a single null compares unequal; otherwise the arrays are
	 * compared by length and then byte by byte.
	 */
	private static boolean equalBytes(byte[] first, byte[] second) {
		if (first == null && second == null) {
			return true;
		} else if ((first != null || second == null) && (first == null || second != null)) {
			if (first.length != second.length) {
				return false;
			} else {
				for (int i = 0; i < first.length; ++i) {
					if (first[i] != second[i]) {
						return false;
					}
				}

				return true;
			}
		} else {
			return false;
		}
	}
}
