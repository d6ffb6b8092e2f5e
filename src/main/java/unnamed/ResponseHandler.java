/*
 * Decodes messages arriving from a card reader into acknowledgements and callbacks on the
 * CardReaderController given to the constructor. handleMessage branches on the command byte. Most
 * branches call sendAck, which records the command in lastStatus and echoes it back through
 * sendByteCommand, and then invoke the controller callback. Multi-packet replies go through
 * readChunks, which joins numbered packets in the shared buffer and returns hex only when the last
 * packet arrives. The 0x43 branch does the same inline, with a per-packet checksum, using the same
 * buffer and chunkIndex.
 */
package unnamed;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Packet indexes are matched against counters kept between calls, so one instance has to receive
 * the reader's messages in arrival order.
 */
final class ResponseHandler {
	protected static final byte[] transformationPrefix = { 'D', 'E', 'S', 'e', 'd', 'e', '/', 'E' };
	protected static final byte[] fixedBytes = { (byte) 0xc4, 0x1d, 'E', 'q' };
	/**
	 * Ascending voltage thresholds, 5 percent apart. While not charging, batteryPercentage becomes
	 * 5 times the index of the last threshold strictly below the measured voltage. So 3.7 gives 30
	 * (3.689 is index 6), a voltage of 3.402 or less leaves it empty, and anything above 4.044
	 * gives 100.
	 */
	private static final double[] batteryLevels = { 3.402, 3.561, 3.609, 3.63, 3.653, 3.671, 3.689, 3.7, 3.713, 3.726,
			3.745, 3.762, 3.783, 3.807, 3.833, 3.864, 3.893, 3.927, 3.963, 4.002, 4.044 };

	// 处理传入的指令，并附和相应的应答
	protected final synchronized void handleMessage(DeviceMessage msg) {
	// The method is synchronized because buffer, chunkIndex, listIndex and applicationList carry
	// state from one message to the next.
	byte message_index = msg.getCommand();
	// An exception from any branch, such as an index past the end of a short payload, reaches the
	// catch at the end. That catch prints the trace and answers with sendByteCommandWithFlag
	// instead of an acknowledgement.
	try {
		String tmp_str;
		
		// Check-card result. It is chunked, so nothing happens until readChunks returns the whole
		// payload as hex. Its first byte is the status; for statuses 4, 7 and 9 the remaining
		// bytes are track data handed to ResponseDecoder.
		if (message_index == 0x7b) {
			tmp_str = readChunks(msg);
			if (tmp_str != null) {
				byte[] bytes_from_str = HexUtils.hexToBytes(tmp_str);
				byte status = bytes_from_str[0];
				if (status == 0) {
					callback.onReturnCheckCardResult(ReadStatus.NONE);
				} else if (status == 1) {
					callback.onReturnCheckCardResult(ReadStatus.ICC);
				} else if (status == 2) {
					callback.onReturnCheckCardResult(ReadStatus.NOT_ICC);
				} else if (status == 3) {
					callback.onReturnCheckCardResult(ReadStatus.BAD_SWIPE);
				} else if (status == 4) {
					byte[] trackBytes = new byte[bytes_from_str.length-1];
					System.arraycopy(bytes_from_str, 1, trackBytes, 0, trackBytes.length);
					ResponseDecoder decoder = new ResponseDecoder(null, trackBytes);
					callback.onReturnCheckCardResult(ReadStatus.MCR, decoder.trackData());
				} else if (status == 5) {
					callback.onReturnCheckCardResult(ReadStatus.MAG_HEAD_FAIL);
				} else if (status == 6) {
					callback.onReturnCheckCardResult(ReadStatus.NO_RESPONSE);
				} else if (status == 7) {
					byte[] trackBytes = new byte[bytes_from_str.length-1];
					System.arraycopy(bytes_from_str, 1, trackBytes, 0, trackBytes.length);
					ResponseDecoder decoder = new ResponseDecoder(null, trackBytes);
					callback.onReturnCheckCardResult(ReadStatus.TRACK2_ONLY, decoder.trackData());
				} else if (status == 9) {
					// Status 9 may arrive with the status byte alone, in which case the callback
					// gets null track data.
					if ((bytes_from_str.length > 1)) {
						byte[] trackBytes = new byte[bytes_from_str.length-1];
						System.arraycopy(bytes_from_str, 1, trackBytes, 0, trackBytes.length);
						ResponseDecoder decoder = new ResponseDecoder(null, trackBytes);
						callback.onReturnCheckCardResult(ReadStatus.USE_ICC_CARD, decoder.trackData());
					} else {
						callback.onReturnCheckCardResult(ReadStatus.USE_ICC_CARD, null);
					}
				} else if (status == 10) {
					callback.onReturnCancelCheckCardResult(true);
				} else if (status == 11) {
					callback.onReturnCheckCardResult(ReadStatus.KEY_ERROR);
				}
				// Every status except the bad-swipe code 3 resets the controller's transaction
				// fields, including statuses with no branch above, such as 8 or 12.
				if (status != 3) {
					callback.resetTransactionFields();
				}
			}
		} else if (message_index == 0x71) {
			// PIN entry result. Byte 0 is the status; the negative values are the signed forms of
			// 0xE1 to 0xE4. A status with no branch gets neither an acknowledgement nor a
			// callback.
			byte[] bnb = msg.getPayload();
			// All four keys start empty, so every callback in this branch sees them; only the
			// ENTERED case fills epb and ksn.
			Hashtable<String, String> pinData = new Hashtable<String, String>();
			pinData.put("epb", "");
			pinData.put("ksn", "");
			pinData.put("randomNumber", "");
			pinData.put("encWorkingKey", "");
			if (bnb[0] == 0) {
				// Bytes 1 to 8 are the PIN block and bytes 9 to 18 the 10-byte KSN, so a status-0
				// payload needs at least 19 bytes.
				byte[] epbBytes = new byte[8];
				System.arraycopy(bnb, 1, epbBytes, 0, epbBytes.length);
				String epb = HexUtils.toHex(epbBytes);
				byte[] ksnBytes = new byte[10];
				System.arraycopy(bnb, 9, ksnBytes, 0, ksnBytes.length);
				String ksn = HexUtils.toHex(ksnBytes);

				// An optional length-prefixed field starting at byte 19 is copied and converted,
				// but its hex is not stored.
				if (19 < bnb.length) {
					byte[] extraBytes = new byte[bnb[19] & 0xff];
					System.arraycopy(bnb, 20, extraBytes, 0, extraBytes.length);
					HexUtils.toHex(extraBytes);
				}

				sendAck(msg);

				pinData.put("epb", epb);
				pinData.put("ksn", ksn);
				callback.onReturnPinEntryResult(PinEntryResult.ENTERED, pinData);
			} else if (bnb[0] == 1) {
				sendAck(msg);
				callback.onReturnPinEntryResult(PinEntryResult.KEY_ERROR, pinData);
			} else if (bnb[0] == 2) {
				sendAck(msg);
				callback.onReturnPinEntryResult(PinEntryResult.NO_PIN, pinData);
			} else if (bnb[0] == -31) {
				sendAck(msg);
				callback.onReturnPinEntryResult(PinEntryResult.TIMEOUT, pinData);
			} else if (bnb[0] == -30) {
				sendAck(msg);
				callback.onReturnPinEntryResult(PinEntryResult.WRONG_PIN_LENGTH, pinData);
			} else if (bnb[0] == -29) {
				sendAck(msg);
				callback.onReturnPinEntryResult(PinEntryResult.CANCEL, pinData);
			} else if (bnb[0] == -28) {
				sendAck(msg);
				callback.onReturnPinEntryResult(PinEntryResult.BYPASS, pinData);
			}
		} else if (message_index == 0x73) {
			// Phone number entry. Status 0 means the bytes after it are the number, turned into a
			// String with the platform default charset.
			byte[] tmpb1 = msg.getPayload();
			if (tmpb1[0] == 0) {
				byte[] tmpb2 = new byte[tmpb1.length-1];
				System.arraycopy(tmpb1, 1, tmpb2, 0, tmpb2.length);
				sendAck(msg);
				callback.onReturnPhoneNumber(PhoneEntryResult.ENTERED, new String(tmpb2));
			} else if (tmpb1[0] == -31) {
				sendAck(msg);
				callback.onReturnPhoneNumber(PhoneEntryResult.TIMEOUT, "");
			} else if (tmpb1[0] == -30) {
				sendAck(msg);
				callback.onReturnPhoneNumber(PhoneEntryResult.WRONG_LENGTH, "");
			} else if (tmpb1[0] == -29) {
				sendAck(msg);
				callback.onReturnPhoneNumber(PhoneEntryResult.CANCEL, "");
			} else if (tmpb1[0] == -28) {
				sendAck(msg);
				callback.onReturnPhoneNumber(PhoneEntryResult.BYPASS, "");
			}
		} else if (message_index == (byte) 0x87) {
			// Start-EMV reply. A single byte is a plain success or failure, and a 10-byte payload
			// is returned whole as hex with SUCCESS. Any other length is answered with
			// sendByteCommandWithFlag and gets no acknowledgement.
			byte[] tmpbu = msg.getPayload();
			if (tmpbu.length == 1) {
				if (tmpbu[0] == 0) {
					sendAck(msg);
					callback.onReturnStartEmvResult(ResultCode.SUCCESS);
				} else {
					sendAck(msg);
					callback.onReturnStartEmvResult(ResultCode.FAIL);
				}
			} else if (tmpbu.length == 10) {
				sendAck(msg);
				callback.onReturnStartEmvResult(ResultCode.SUCCESS, HexUtils.toHex(tmpbu));
			} else {
				callback.sendByteCommandWithFlag(message_index);
			}
		} else if (message_index == 0x05) {
			// The payload content is not read; any non-empty payload switches the controller's
			// currency characters on.
			sendAck(msg);
			byte[] tmpb_1 = msg.getPayload();
			if (tmpb_1.length > 0) {
				callback.currencyCharactersEnabled = true;
			} else {
				callback.currencyCharactersEnabled = false;
			}
			callback.onRequestSetAmount();
		} else if (message_index == 0x07) {
			// Application list for selection. The reassembled data carries its own header: byte 0
			// is the part count, byte 1 the 1-based part index, then text up to a zero byte or the
			// end.
			tmp_str = readChunks(msg);
			if (tmp_str != null) {
				byte[] bytes_from_str = HexUtils.hexToBytes(tmp_str);
				int partCount = bytes_from_str[0] & 0xff;
				int partIndex = bytes_from_str[1] & 0xff;
				// Part 1 starts a new list and its text is not added. With partCount 3, the list
				// ends with the names from parts 2 and 3, and the callback fires on part 3.
				if (partIndex == 1) {
					applicationList = new ArrayList<String>();
					listIndex = 0;
				}
				// A part out of sequence falls through without changing the list or calling back.
				if ((listIndex + 1) == partIndex) {
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					int pos = 2;
		    		while ((pos < bytes_from_str.length) && (bytes_from_str[pos] != 0)) {
		    			text.write(bytes_from_str[pos]);
		    			pos++;
		    		}
		    		if (partIndex != 1) {
		    			applicationList.add(new String(text.toByteArray()));
		    	    }
		    		listIndex++;
		    		if (partIndex == partCount) {
		    			callback.onRequestSelectApplication(applicationList);
		    		}
		    		return;
				}
			}
		} else if (message_index == 0x0b) {
			sendAck(msg);
			callback.onRequestPinEntry(PinEntrySource.KEYPAD);
		} else if (message_index == 0x09) {
			// Device info. Fixed fields come first: byte 1 is track support, 2-3 hardware version,
			// 4-5 bootloader, 6-7 firmware, 8 USB, 9 charging and 10-11 the battery reading. A
			// payload shorter than 12 bytes therefore ends in the outer catch.
			byte[] payload = msg.getPayload();
			Hashtable<String, String> deviceInfo = new Hashtable<String, String>();
			String bootloaderVersion = "";
			String firmwareVersion = "";
			String track3Supported = "";
			String track1Supported = "";
			String track2Supported = "";
			String hardwareVersion = "";
			// The three track flags stay empty strings when byte 1 matches none of the three
			// codes.
			if (payload[1] == (byte) 0x0c) {
				track3Supported = "false";
				track1Supported = "true";
				track2Supported = "true";
			} else if (payload[1] == (byte) 0x17) {
				track3Supported = "true";
				track1Supported = "false";
				track2Supported = "true";
			} else if (payload[1] == (byte) 0x7b) {
				track3Supported = "true";
				track1Supported = "true";
				track2Supported = "true";
			}
			// 0xff in either hardware byte means no hardware version; otherwise bytes 1 and 3 give
			// "1.3".
			if ((payload[2] == (byte) 0xff) || (payload[3] == (byte) 0xff)) {
				hardwareVersion = "";
			} else {
				hardwareVersion = (payload[2] & 0xff) + "." + (payload[3] & 0xff);
			}
			bootloaderVersion = (payload[4] & 0xff) + "." + (payload[5] & 0xff);
			firmwareVersion = (payload[6] & 0xff) + "." + (payload[7] & 0xff);
			boolean isUsbConnected = false;
			if (payload[8] == 1) {
				isUsbConnected = true;
			}
			boolean isCharging = false;
			if (payload[9] == 1) {
				isCharging = true;
			}
			byte[] batteryBytes = new byte[2];
			System.arraycopy(payload, 10, batteryBytes, 0, batteryBytes.length);
			String batteryHex = HexUtils.toHex(batteryBytes);
			// The two bytes are joined as four hex digits, so the reading is a 16-bit big-endian
			// value.
			int batteryReading = Integer.parseInt(batteryHex, 16);
			// The reading is scaled and rounded to thousandths. For example, 15642 (0x3D1A) gives
			// 15642/47*69/5*3.3/4.096 = 3700.22, which rounds to 3700, so batteryLevel is "3.7".
			String batteryLevel = "" + Math.round(((batteryReading/47d)*69/5)*3.3/4.096)/(double)1000;
			String batteryPercentage = "";
			// While charging no percentage is computed and the string stays empty.
			if(!isCharging){
				for(int i=0;i<batteryLevels.length;i++){
					double voltage = Double.parseDouble(batteryLevel);
					if(voltage <= batteryLevels[i]){
						break;
					}
					batteryPercentage = "" + (i*5);
				}
			}
			String deviceSerial = "";
			String terminalSettingVersion = "";
			String deviceSettingVersion = "";
			String mainProcessorVersion = firmwareVersion;
			String coprocessorVersion = "";
			String pinKsn = "";
			String emvKsn = "";
			String trackKsn = "";
			String uid = "";
			String vendorId = "";
			int terminalSettingsStartIndex = 12;
			// Extended layout: bytes 12-13 are the product ID and 14-16 the coprocessor version,
			// both as hex, and byte 17 is the PIN KSN length. Three more fields follow for the EMV
			// KSN, the track KSN and a block whose hex is discarded; each is a length byte
			// followed by that many bytes.
			if(payload.length >= 18){
				byte[] productIdBytes = new byte[2];
				System.arraycopy(payload, 12, productIdBytes, 0, productIdBytes.length);
				String pid = HexUtils.toHex(productIdBytes);
				deviceSerial = pid;
				byte[] coproBootBytes = new byte[3];
				if (payload.length >= 18){
					System.arraycopy(payload, 14, coproBootBytes, 0, coproBootBytes.length);
					String coproBootVer = HexUtils.toHex(coproBootBytes);
					mainProcessorVersion = firmwareVersion;
					coprocessorVersion = coproBootVer;
					// With firmware bytes 1 and 2 and coprocessor bytes 00 01 05, firmwareVersion
					// becomes "1.2.000105" while mainProcessorVersion keeps "1.2".
					firmwareVersion = firmwareVersion + "." + coproBootVer;
				}
				//pos after arraycopy
				int pos = 18;
				int pinKsnLen = payload[17] & 0xff;
				if(pinKsnLen > 0){
					byte[] pkb = new byte[pinKsnLen];
					System.arraycopy(payload, pos, pkb, 0, pkb.length);
					String pk = HexUtils.toHex(pkb);
					pinKsn = pk;
					pos += pinKsnLen;
				}
				// pos walks the length-prefixed fields; with a 10-byte PIN KSN, the EMV KSN length
				// is read at byte 28 and its data starts at 29. An overrun here is outside the
				// inner try, so it reaches the outer catch and no device info is returned.
				int emvKsnLen = payload[pos++] & 0xff;
				if(emvKsnLen > 0){
					byte[] ekb = new byte[emvKsnLen];
					System.arraycopy(payload, pos, ekb, 0, ekb.length);
					String ek = HexUtils.toHex(ekb);
					emvKsn = ek;
					pos += emvKsnLen;
				}
				int trackKsnLen = payload[pos++] & 0xff;
				if(trackKsnLen > 0){
					byte[] tkb = new byte[trackKsnLen];
					System.arraycopy(payload, pos, tkb, 0, tkb.length);
					String tk = HexUtils.toHex(tkb);
					trackKsn = tk;
					pos += trackKsnLen;
				}
				// a further length-prefixed field that is skipped
				int extraLen = payload[pos++] & 0xff;
				if(extraLen > 0){
					byte[] extra = new byte[extraLen];
					System.arraycopy(payload, pos, extra, 0, extra.length);
					HexUtils.toHex(extra);
					pos += extraLen;
				}
				// The settings block begins right after the last prefixed field, or at byte 12 in
				// the short layout.
				terminalSettingsStartIndex = pos;
			}
			// Exceptions inside this block are swallowed, so values assigned before the failure
			// are still reported along with everything parsed earlier.
			try {
				// Settings are one length byte followed by TLV data. Tags found there override the
				// serial, UID, vendor ID and version fields set above.
				if(terminalSettingsStartIndex < payload.length){
					int settingsLength = payload[terminalSettingsStartIndex++] & 0xff;
					byte[] settingsBytes = new byte[settingsLength];
					System.arraycopy(payload, terminalSettingsStartIndex, settingsBytes, 0, settingsLength);
					String settingsHex = HexUtils.toHex(settingsBytes);
					List<TlvNode> tlvList = TlvParser.parse(settingsHex);
					TlvNode d3 = TlvParser.findTag(tlvList, "D3");
					TlvNode d8 = TlvParser.findTag(tlvList, "D8");
					TlvNode df25 = TlvParser.findTag(tlvList, "DF25");
					TlvNode df5e = TlvParser.findTag(tlvList, "DF5E");
					TlvNode df5d = TlvParser.findTag(tlvList, "DF5D");
					TlvNode d7 = TlvParser.findTag(tlvList, "D7");
					TlvNode df10 = TlvParser.findTag(tlvList, "DF10");
					if (d3.value != null){
						deviceSerial = d3.value;
					}
					if (d8.value != null){
						uid = d8.value;
					}
					if (df25.value != null){
						vendorId = df25.value;
					}
					if (df5e.value != null){
						// DF5E, DF5D, D7 and DF10 hold hex-encoded text and are decoded to
						// strings, whereas D3, D8 and DF25 are kept as hex.
						terminalSettingVersion = new String(HexUtils.hexToBytes(df5e.value));
					}
					if (df5d.value != null){
						deviceSettingVersion = new String(HexUtils.hexToBytes(df5d.value));
					}
					if (d7.value != null){
						mainProcessorVersion = new String(HexUtils.hexToBytes(d7.value));
					}
					if (df10.value != null){
						coprocessorVersion = new String(HexUtils.hexToBytes(df10.value));
					}
					// Without a coprocessor version, the main processor version is reported as the
					// firmware version and mainProcessorVersion is left empty.
					if(coprocessorVersion.equals("")){
						firmwareVersion = mainProcessorVersion;
						mainProcessorVersion = "";
					}
				}
			}catch(Exception e){ }
			
			deviceInfo.put("bootloaderVersion", bootloaderVersion);
			deviceInfo.put("firmwareVersion", firmwareVersion);
			deviceInfo.put("isUsbConnected", String.valueOf(isUsbConnected));
			deviceInfo.put("isCharging", String.valueOf(isCharging));
			deviceInfo.put("batteryLevel", batteryLevel);
			deviceInfo.put("batteryPercentage", batteryPercentage);
			deviceInfo.put("hardwareVersion", hardwareVersion);
			deviceInfo.put("isSupportedTrack1", track1Supported);
			deviceInfo.put("isSupportedTrack2", track2Supported);
			deviceInfo.put("isSupportedTrack3", track3Supported);
			// The serial is stored under both productId and productID.
			deviceInfo.put("productId", deviceSerial);
			deviceInfo.put("productID", deviceSerial);
			deviceInfo.put("pinKsn", pinKsn);
			deviceInfo.put("emvKsn", emvKsn);
			deviceInfo.put("trackKsn", trackKsn);
			deviceInfo.put("terminalSettingVersion", terminalSettingVersion);
			deviceInfo.put("deviceSettingVersion", deviceSettingVersion);
			deviceInfo.put("vendorID", vendorId);
			deviceInfo.put("formatID", "");
			deviceInfo.put("isSupportedNfc", "");
			deviceInfo.put("uid", uid);
			deviceInfo.put("csn", "");
			deviceInfo.put("mainProcessorVersion", mainProcessorVersion);
			deviceInfo.put("coprocessorVersion", coprocessorVersion);
			sendAck(msg);
			callback.onReturnDeviceInfo(deviceInfo);
		} else if (message_index == 0x0d) {
			sendAck(msg);
			callback.onRequestCheckServerConnectivity();
		} else if (message_index == 0x0f) {
			// Online process request: the chunked payload is forwarded as hex once complete. 0x95
			// and 0x97 below are handled the same way.
			tmp_str = readChunks(msg);
			if (tmp_str != null) {
				callback.onRequestOnlineProcess(tmp_str);
			}
		} else if (message_index == 0x15) {
			// Batch data; 0x4d and 0x93 below deliver to the same callback in the same way.
			tmp_str = readChunks(msg);
			if (tmp_str != null) {
				callback.onReturnBatchData(tmp_str);
			}
		} else if (message_index == 0x19) {
			tmp_str = readChunks(msg);
			if (tmp_str != null) {
				callback.onReturnReversalData(tmp_str);
			}
		} else if (message_index == 0x11) {
			// Transaction result. Codes without a branch get sendByteCommandWithFlag and no
			// acknowledgement. Byte 1, when present, is the length of receipt data starting at
			// byte 2.
			byte[] payload = msg.getPayload();
			EmvOutcome tResult;
			int resultCode = payload[0] & 0xff;
			if (resultCode == 0) {
				tResult = EmvOutcome.APPROVED;
			} else if (resultCode == 1) {
				tResult = EmvOutcome.TERMINATED;
			} else if (resultCode == 2) {
				tResult = EmvOutcome.DECLINED;
			} else if (resultCode == 3) {
				tResult = EmvOutcome.CANCEL;
			} else if (resultCode == 4) {
				tResult = EmvOutcome.CAPK_FAIL;
			} else if (resultCode == 5) {
				tResult = EmvOutcome.NOT_ICC;
			} else if (resultCode == 6) {
				tResult = EmvOutcome.SELECT_APP_FAIL;
			} else if (resultCode == 7) {
				tResult = EmvOutcome.DEVICE_ERROR;
			} else if (resultCode == 13) {
				tResult = EmvOutcome.APPLICATION_BLOCKED;
			} else if (resultCode == 20) {
				tResult = EmvOutcome.ICC_CARD_REMOVED;
			} else {
				callback.sendByteCommandWithFlag(message_index);
				return;
			}
			Hashtable<String, Object> tResultDtHashtable = new Hashtable<String, Object>();
			if (1 < payload.length) {
				byte[] receiptBytes = new byte[payload[1] & 0xff];
				System.arraycopy(payload, 2, receiptBytes, 0, receiptBytes.length);
				tResultDtHashtable.put("receiptData", HexUtils.toHex(receiptBytes));
			}
			sendAck(msg);
			callback.onReturnTransactionResult(tResult, tResultDtHashtable);
		} else if (message_index == 0x1b) {
			tmp_str = readChunks(msg);
			if (tmp_str != null) {
				callback.onRequestAdviceProcess(tmp_str);
			}
		} else if (message_index == 0x1d) {
			tmp_str = HexUtils.toHex(msg.getPayload());
			sendAck(msg);
			callback.onRequestReferProcess(tmp_str);
		} else if (message_index == (byte) 0x81) {
			sendAck(msg);
			callback.onRequestTerminalTime();
		} else if (message_index == 0x21) {
			// Display request. Codes 1 and 8, and any code without a branch, are acknowledged with
			// no callback. The last code is 0x21, i.e. 33, not 21.
			byte[] tmpdtb1 = msg.getPayload();
			DisplayMessage tmpdt1;
			byte tmpb11 = tmpdtb1[0];
			if (tmpb11 == 1) {
				sendAck(msg);
				return;
			} else if (tmpb11 == 2) {
				tmpdt1 = DisplayMessage.AMOUNT_OK_OR_NOT;
			} else if (tmpb11 == 3) {
				tmpdt1 = DisplayMessage.APPROVED;
			} else if (tmpb11 == 4) {
				tmpdt1 = DisplayMessage.CALL_YOUR_BANK;
			} else if (tmpb11 == 5) {
				tmpdt1 = DisplayMessage.CANCEL_OR_ENTER;
			} else if (tmpb11 == 6) {
				tmpdt1 = DisplayMessage.CARD_ERROR;
			} else if (tmpb11 == 7) {
				tmpdt1 = DisplayMessage.DECLINED;
			} else if (tmpb11 == 8) {
				sendAck(msg);
				return;
			} else if (tmpb11 == 9) {
				tmpdt1 = DisplayMessage.ENTER_PIN;
			} else if (tmpb11 == 10) {
				tmpdt1 = DisplayMessage.INCORRECT_PIN;
			} else if (tmpb11 == 11) {
				tmpdt1 = DisplayMessage.INSERT_CARD;
			} else if (tmpb11 == 12) {
				tmpdt1 = DisplayMessage.NOT_ACCEPTED;
			} else if (tmpb11 == 13) {
				tmpdt1 = DisplayMessage.PIN_OK;
			} else if (tmpb11 == 14) {
				tmpdt1 = DisplayMessage.PLEASE_WAIT;
			} else if (tmpb11 == 15) {
				tmpdt1 = DisplayMessage.PROCESSING_ERROR;
			} else if (tmpb11 == 16) {
				tmpdt1 = DisplayMessage.REMOVE_CARD;
			} else if (tmpb11 == 17) {
				tmpdt1 = DisplayMessage.USE_CHIP_READER;
			} else if (tmpb11 == 18) {
				tmpdt1 = DisplayMessage.USE_MAG_STRIPE;
			} else if (tmpb11 == 19) {
				tmpdt1 = DisplayMessage.TRY_AGAIN;
			} else if (tmpb11 == 20) {
				tmpdt1 = DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
			} else if (tmpb11 == 21) {
				tmpdt1 = DisplayMessage.TRANSACTION_TERMINATED;
			} else if (tmpb11 == 22) {
				tmpdt1 = DisplayMessage.TRY_ANOTHER_INTERFACE;
			} else if (tmpb11 == 23) {
				tmpdt1 = DisplayMessage.ONLINE_REQUIRED;
			} else if (tmpb11 == 24) {
				tmpdt1 = DisplayMessage.PROCESSING;
			} else if (tmpb11 == 25) {
				tmpdt1 = DisplayMessage.WELCOME;
			} else if (tmpb11 == 26) {
				tmpdt1 = DisplayMessage.PRESENT_ONLY_ONE_CARD;
			} else if (tmpb11 == 27) {
				tmpdt1 = DisplayMessage.CAPK_LOADING_FAILED;
			} else if (tmpb11 == 31) {
				tmpdt1 = DisplayMessage.LAST_PIN_TRY;
			} else if (tmpb11 == 0x21) {
				tmpdt1 = DisplayMessage.SELECT_ACCOUNT;
			} else {
				sendAck(msg);
				return;
			}
			sendAck(msg);
			callback.onRequestDisplayText(tmpdt1);
		} else if (message_index == 0x23) {
			sendAck(msg);
			callback.onRequestClearDisplay();
		} else if (message_index == 0x25) {
			sendAck(msg);
			callback.onRequestFinalConfirm();
		} else if (message_index == 0x30) {
			// Status 0 confirms the amount; any other value is reported as not confirmed.
			int status = msg.getPayload()[0] & 0xff;
			sendAck(msg);
			boolean confirmed = false;
			if (status == 0) {
				confirmed = true;
			}
			callback.onReturnAmountConfirmResult(confirmed);
		} else if (message_index == 0x32) {
			sendAck(msg);
			callback.onWaitingForCard(CheckCardMode.SWIPE_OR_INSERT);
		} else if (message_index == 0x35) {
			sendAck(msg);
			callback.onWaitingForCard(CheckCardMode.INSERT);
		} else if (message_index == 0x43) {
			// Encrypted data reply. The last byte is a checksum of all bytes before it, checked
			// per packet. A one-byte payload is reported as a communication error.
			byte[] tmpb_1 = msg.getPayload();
			if (tmpb_1.length == 1) {
				sendAck(msg);
				callback.onError(CommandError.COMM_ERROR, "");
			} else {
				byte[] tmpb1 = new byte[tmpb_1.length - 1];
				System.arraycopy(tmpb_1, 0, tmpb1, 0, tmpb1.length);
				int tmpi11 = tmpb_1[tmpb_1.length - 1] & 0xff;
				int crc = Checksum.calculateUnsigned(tmpb1);
				if (tmpi11 == crc) {
					// With the checksum stripped, the packet has the same count/index header that
					// readChunks handles, and its data goes into the same buffer with the same
					// chunkIndex.
					tmpb_1 = msg.getPayload();
					byte[] tmpb21 = new byte[tmpb_1.length - 1];
					System.arraycopy(tmpb_1, 0, tmpb21, 0, tmpb21.length);
					tmp_str = null;
					int tmpi4 = tmpb21[0] & 0xff;
					int tmpi5 = tmpb21[1] & 0xff;
					if (tmpi5 == 1) {
						buffer.reset();
						chunkIndex = 0;
					}
					// Out-of-order packets are answered with sendByteCommandWithFlag and nothing
					// is stored.
					if ((chunkIndex + 1) != tmpi5) {
						callback.sendByteCommandWithFlag(msg.getCommand());
					} else {
						buffer.write(tmpb21, 2, tmpb21.length - 2);
						chunkIndex++;
						sendAck(msg);
						if (tmpi5 == tmpi4) {
							tmp_str = HexUtils.toHex(buffer.toByteArray());
						}
					}
					// The complete result is split after 20 hex digits: the first 10 bytes are the
					// KSN and the rest is encData. For a 26-byte result, ksn has 20 digits and
					// encData 32.
					if (tmp_str != null) {
						String ksn = tmp_str.substring(0, 20);
						String encData = tmp_str.substring(20);
						Hashtable<String, String> encryptResult = new Hashtable<String, String>();
						encryptResult.put("ksn", ksn);
						encryptResult.put("encData", encData);
						callback.onReturnEncryptDataResult(true, encryptResult);
					} else {
			            // Each packet that does not complete the result, including a rejected one,
			            // starts a new thread running EncryptDataTask with this handler.
			            new Thread(new EncryptDataTask(this)).start();
					}
				} else {
					this.sendAck(msg);
					callback.onError(CommandError.UNKNOWN, "");
				}
			}
		} else if (message_index == 0x33) {
			// PIN entry result in a second encoding. Only the five status values below are
			// acknowledged, and the callback gets an empty table.
			byte status = msg.getPayload()[0];
			PinEntryResult result;
			if (status == (byte) 0xf8) {
				result = PinEntryResult.ENTERED;
			} else if (status == (byte) 0xff) {
				result = PinEntryResult.BYPASS;
			} else if (status == (byte) 0xfe) {
				result = PinEntryResult.CANCEL;
			} else if (status == (byte) 0xfd) {
				result = PinEntryResult.TIMEOUT;
			} else if (status == (byte) 0xfc) {
				result = PinEntryResult.INCORRECT_PIN;
			} else {
				callback.sendByteCommandWithFlag(message_index);
				return;
			}
			sendAck(msg);
			Hashtable<String, String> pinData = new Hashtable<String, String>();
			callback.onReturnPinEntryResult(result, pinData);
		} else if (message_index == 0x7d) {
			// Any nonzero status is reported as a communication error after the acknowledgement.
			byte tmpb11 = msg.getPayload()[0];
			sendAck(msg);
			if (tmpb11 != 0) {
				callback.onError(CommandError.COMM_ERROR, "");
			}
		} else if (message_index == (byte) 0x91) {
			// The payload is passed as hex to the OTA controller singleton, and a null payload as
			// true with an empty string. Any Throwable from that call becomes an UNKNOWN error
			// after the acknowledgement has already gone out.
			byte[] ref = msg.getPayload();
			sendAck(msg);
			try {
				if (ref != null) {
					BBDeviceOTAController.getInstance(null, null).internalFunction1(false,
							HexUtils.toHex(ref));
				} else {
					BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
				}
			} catch (Throwable e) {
				callback.onError(CommandError.UNKNOWN, "");
			}

		} else if (message_index == (byte) 0xa3) {
			sendAck(msg);
		} else if (message_index == (byte) 0xa5) {
			// Key exchange result in TLV form: DE holds the result code in hex, DF827E the data
			// returned on success and DF827F hex-encoded error text. The acknowledgement is sent
			// before parsing, so parse failures show up only as error callbacks.
			sendAck(msg);
			List<TlvNode> tlvList = TlvParser.parse(HexUtils.toHex(msg.getPayload()));
			TlvNode destempdata = TlvParser.findTag(tlvList, "DE");
			TlvNode effectivedata = TlvParser.findTag(tlvList, "DF827E");
			TlvNode dferrormessage = TlvParser.findTag(tlvList, "DF827F");
			String de = destempdata.value;
			String effectiveData = effectivedata.value;
			String errorMessage = dferrormessage.value;
			boolean isSuccess = false;
			if (de != null) {
				try {
					int result = Integer.parseInt(de, 16);
					// Codes other than 0 and 1 are reported as UNKNOWN, and no result callback
					// follows.
					switch (result) {
					case 0:
						isSuccess = true;
						break;

					case 1:
						isSuccess = false;
						break;

					default:
						callback.onError(CommandError.UNKNOWN, "");
						return;
					}
					if (effectiveData == null) {
						effectiveData = "";
					}
					if (errorMessage == null) {
						errorMessage = "";
					} else {
						errorMessage = new String(HexUtils.hexToBytes(errorMessage));
					}
					Hashtable<String, String> tlvdatas = new Hashtable<String, String>();
					// Only one key is filled: data on success, errorMessage on failure.
					if (isSuccess) {
						tlvdatas.put("data", effectiveData);
					} else {
						tlvdatas.put("errorMessage", errorMessage);
					}

					callback.onReturnKeyExchangeResult(isSuccess, tlvdatas);
				} catch (Exception e) {
					callback.onError(CommandError.UNKNOWN, "");
				}
			} else {
				callback.onError(CommandError.UNKNOWN, "");
			}
		} else if (message_index == 0x5f) {
			// ignored: no acknowledgement and no callback
		} else if (message_index == 0x57) {
			// Amount request. Bytes 0-1 are the currency code and 2-7 the amount, both read as hex
			// digits. Bytes 8-13 are a cashback amount only when the payload has at least 14
			// bytes.
			byte[] tmpb8 = msg.getPayload();
			byte[] arraybyte = new byte[2];
			System.arraycopy(tmpb8, 0, arraybyte, 0, arraybyte.length);
			String currencyCode = HexUtils.toHex(arraybyte);
			arraybyte = new byte[6];
			System.arraycopy(tmpb8, 2, arraybyte, 0, arraybyte.length);
			String tmpAmount = HexUtils.toHex(arraybyte);
			String amount = "";
			String cashbackAmount = "";
			if (tmpb8.length >= 14) {
				arraybyte = new byte[6];
				System.arraycopy(tmpb8, 8, arraybyte, 0, arraybyte.length);
				String cashback = HexUtils.toHex(arraybyte);
				cashbackAmount = cashback;
			}
			// The currency code's exponent decides how many of the 12 digits go after the decimal
			// point.
			int exponent = CardReaderController.currencyExponents.get(currencyCode);
			// With exponent 2, 000000001234 becomes 0000000012.34 and then 12.34 once the leading
			// zeros go. 000000000050 becomes .50, which the step below turns into 0.50.
			amount = tmpAmount.substring(0, tmpAmount.length() - exponent) + "."
					+ tmpAmount.substring(tmpAmount.length() - exponent);
			while (amount.startsWith("0")) {
				amount = amount.substring(1);
			}
			if (!cashbackAmount.equals("")) {
				cashbackAmount = cashbackAmount.substring(0, cashbackAmount.length() - exponent) + "."
						+ cashbackAmount.substring(cashbackAmount.length() - exponent);
				while (cashbackAmount.startsWith("0")) {
					cashbackAmount = cashbackAmount.substring(1);
				}
			}
			if (amount.startsWith(".")) {
				amount = "0" + amount;
			}
			// With exponent 0 the point lands at the end, so 000000000012 becomes 12. and then 12.
			if (amount.endsWith(".")) {
				amount = amount.substring(0, amount.length() - 1);
			}
			if (cashbackAmount.startsWith(".")) {
				cashbackAmount = "0" + cashbackAmount;
			}
			if (cashbackAmount.endsWith(".")) {
				cashbackAmount = cashbackAmount.substring(0, cashbackAmount.length() - 1);
			}

			Hashtable<String, String> dt1_hashtbl = new Hashtable<String, String>();
			dt1_hashtbl.put("amount", amount);
			dt1_hashtbl.put("cashbackAmount", cashbackAmount);
			dt1_hashtbl.put("currencyCode", currencyCode);
			sendAck(msg);
			callback.onReturnAmount(dt1_hashtbl);
			return;
		} else if (message_index == 0x59) {
			// Byte 0 is turned from 1-based into the 0-based index passed to the callback; byte 1
			// equal to 1 sets the boolean argument.
			int tmpi4 = msg.getPayload()[0] & 0xff;
			boolean isEmVDevice = msg.getPayload()[1] == 1;
			sendAck(msg);
			callback.onRequestPrintData(tmpi4 - 1, isEmVDevice);
		} else if (message_index == 0x5b) {
			sendAck(msg);
			callback.onPrintDataEnd();
		} else if (message_index == (byte) 0x47) {
			// Terminal setting update result. Every code is acknowledged first, and codes without
			// a branch are reported as UNKNOWN.
			byte tmpb11 = msg.getPayload()[0];
			sendAck(msg);
			if (tmpb11 == 0) {
				callback.onReturnUpdateTerminalSettingResult(TagStatus.SUCCESS);
			} else if (tmpb11 == 1) {
				callback.onReturnUpdateTerminalSettingResult(TagStatus.TAG_NOT_FOUND);
			} else if (tmpb11 == 2) {
				callback.onReturnUpdateTerminalSettingResult(TagStatus.LENGTH_INCORRECT);
			} else if (tmpb11 == 3) {
				callback.onReturnUpdateTerminalSettingResult(TagStatus.TLV_INCORRECT);
			} else if (tmpb11 == 4) {
				callback.onReturnUpdateTerminalSettingResult(TagStatus.BOOTLOADER_NOT_SUPPORT);
			} else {
				callback.onError(CommandError.UNKNOWN, "");
			}
		} else if (message_index == 0x49) {
			// Read terminal setting: status 0 returns the bytes after it as hex.
			byte tmpb11 = msg.getPayload()[0];
			if (tmpb11 == 0) {
				byte[] tmpb4 = new byte[msg.getPayload().length - 1];
				System.arraycopy(msg.getPayload(), 1, tmpb4, 0, tmpb4.length);
				String tmps = HexUtils.toHex(tmpb4);
				sendAck(msg);
				callback.onReturnReadTerminalSettingResult(TagStatus.SUCCESS, tmps);
			} else if (tmpb11 == 1) {
				sendAck(msg);
				callback.onReturnReadTerminalSettingResult(TagStatus.TAG_NOT_FOUND, "");
			} else if (tmpb11 == 2) {
				sendAck(msg);
				callback.onReturnReadTerminalSettingResult(TagStatus.TAG_INCORRECT, "");
			} else if (tmpb11 == 3) {
				sendAck(msg);
				callback.onReturnReadTerminalSettingResult(TagStatus.BOOTLOADER_NOT_SUPPORT, "");
			} else {
				sendAck(msg);
				callback.onError(CommandError.UNKNOWN, "");
			}
		} else if (message_index == 0x2d) {
			// A null or empty payload is a failed read; otherwise the data is chunked and
			// delivered once complete.
			byte[] dataBytes = msg.getPayload();
			if (dataBytes == null || dataBytes.length == 0) {
				sendAck(msg);
				callback.onReturnEmvCardDataResult(false, "");
			} else {
				tmp_str = readChunks(msg);
				if (tmp_str != null) {
					callback.onReturnEmvCardDataResult(true, tmp_str);
				}
			}
		} else if (message_index == 0x4d) {
			tmp_str = readChunks(msg);
			if (tmp_str != null) {
				callback.onReturnBatchData(tmp_str);
			}
		} else if (message_index == (byte) 0x95) {
			tmp_str = readChunks(msg);
			if (tmp_str != null) {
				callback.onRequestOnlineProcess(tmp_str);
			}
		} else if (message_index == (byte) 0x97) {
			tmp_str = readChunks(msg);
			if (tmp_str != null) {
				callback.onRequestOnlineProcess(tmp_str);
			}
		} else if (message_index == (byte) 0x93) {
			tmp_str = readChunks(msg);
			if (tmp_str != null) {
				callback.onReturnBatchData(tmp_str);
			}
		} else if (message_index == 0x45) {
			byte[] tmpdtb1 = msg.getPayload();
			String tmpt1 = "";
			if (tmpdtb1 != null && tmpdtb1.length > 0) {
				tmpt1 = HexUtils.toHex(tmpdtb1);
			}
			sendAck(msg);
			callback.onRequestVerifyID(tmpt1);
		} else if (message_index == 0x27) {
			// Power-on ICC reply. The last byte is a checksum of the rest; bytes 0-9 are a KSN and
			// 10-11 a big-endian number passed as the last argument. Bytes 12 up to the checksum
			// are the data, so a 30-byte payload yields 17 data bytes.
			byte[] tmpdtb1 = msg.getPayload();
			if (tmpdtb1 == null || tmpdtb1.length == 0) {
				sendAck(msg);
				callback.onReturnPowerOnIccResult(false, "", "", 0);
			} else {
				byte[] tmpb1 = new byte[tmpdtb1.length - 1];
				System.arraycopy(tmpdtb1, 0, tmpb1, 0, tmpb1.length);
				int tmpi11 = tmpdtb1[tmpdtb1.length - 1] & 0xff;
				int crc = Checksum.calculateUnsigned(tmpb1);
				if (tmpi11 == crc) {
					byte[] ksnb = new byte[10];
					System.arraycopy(tmpdtb1, 0, ksnb, 0, ksnb.length);
					String tmps2 = HexUtils.toHex(ksnb);
					int tmpi3 = ((tmpdtb1[10] & 0xff) << 8) | (tmpdtb1[11] & 0xff);
					byte[] tmpb4 = new byte[tmpdtb1.length - 13];
					System.arraycopy(tmpdtb1, 12, tmpb4, 0, tmpb4.length);
					String tmps4 = HexUtils.toHex(tmpb4);
					sendAck(msg);
					callback.onReturnPowerOnIccResult(true, tmps2, tmps4, tmpi3);
				} else {
					sendAck(msg);
					callback.onError(CommandError.UNKNOWN, "");
				}
			}
		} else if (message_index == 0x29) {
			int tmpi4 = msg.getPayload()[0] & 0xff;
			sendAck(msg);
			if (tmpi4 == 0) {
				callback.onReturnPowerOffIccResult(true);
			} else {
				callback.onReturnPowerOffIccResult(false);
			}
		} else if (message_index == 0x79) {
			byte[] tmpdtb1 = msg.getPayload();
			if (tmpdtb1 == null || tmpdtb1.length == 0) {
				sendAck(msg);
				callback.onReturnApduResult(false, "", 0);
			} else {
				// APDU reply. After reassembly, the last byte is a checksum of the rest, bytes 0-1
				// are a big-endian length and the bytes between them are the response. readChunks
				// has already acknowledged, so a checksum mismatch only produces an error
				// callback.
				tmp_str = readChunks(msg);
				if (tmp_str != null) {
					byte[] tmpb1 = HexUtils.hexToBytes(tmp_str);
					byte[] tmpb2 = new byte[tmpb1.length - 1];
					System.arraycopy(tmpb1, 0, tmpb2, 0, tmpb2.length);
					int tmpi2 = tmpb1[tmpb1.length - 1] & 0xff;
					int crc = Checksum.calculateUnsigned(tmpb2);
					if (tmpi2 == crc) {
						int apduRespLen = ((tmpb1[0] & 0xff) << 8) | (tmpb1[1] & 0xff);
						byte[] apdub = new byte[tmpb1.length - 3];
						System.arraycopy(tmpb1, 2, apdub, 0, apdub.length);
						tmp_str = HexUtils.toHex(apdub);

						callback.onReturnApduResult(true, tmp_str, apduRespLen);
					} else {
						callback.onError(CommandError.UNKNOWN, "");
					}
				}
			}
		} else if (message_index == 0x51) {
			// The device ID is bytes 6-7 of a payload of 8 or more bytes, otherwise bytes 0-1. It
			// is stored in a static field of CardReaderController before the callback for the
			// current Bluetooth mode; other modes get no callback.
			byte[] tmpb1 = msg.getPayload();
			byte[] tmpb24 = new byte[2];
			if (tmpb1.length >= 8) {
				System.arraycopy(tmpb1, 6, tmpb24, 0, tmpb24.length);
			} else {
				System.arraycopy(tmpb1, 0, tmpb24, 0, tmpb24.length);
			}
			CardReaderController.deviceIdBytes = tmpb24;
			sendAck(msg);
			if (CardReaderController.getConnectionModeStatic() == ConnectionMode.BLUETOOTH_2) {
				callback.onBtV2Connected(BluetoothInfo.connectedDevice);
			} else if (CardReaderController.getConnectionModeStatic() == ConnectionMode.BLUETOOTH_4) {
				callback.onBtV4Connected(BluetoothInfo.connectedDevice);
			}
			return;
		} else {
			// Any other command: a payload that starts with 80 (0x50) and 1, and whose last byte
			// equals Checksum.calculate of the preceding bytes, resets the controller. Other
			// payloads are ignored without acknowledgement.
			byte[] tmpb1 = msg.getPayload();
			if ((tmpb1[0] == 80) && (tmpb1[1] == 1)) {
				byte[] tmpb2 = new byte[tmpb1.length - 1];
				System.arraycopy(tmpb1, 0, tmpb2, 0, tmpb2.length);
				if (Checksum.calculate(tmpb2) == tmpb1[tmpb2.length]) {
					callback.reset();
				} else {
					callback.onError(CommandError.CRC_ERROR, "");
				}
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
		callback.sendByteCommandWithFlag(message_index);
	}
	}

	/**
	 * listIndex counts application-list parts received; applicationList collects their text across
	 * 0x07 messages.
	 */
	private int listIndex = 0;
	private ArrayList<String> applicationList;
	/**
	 * Receives every decoded result and also sends the acknowledgement bytes; it is set once, in
	 * the constructor.
	 */
	CardReaderController callback;
	
	/**
	 * Command byte of the last acknowledged message; it is read through getStatus and cleared to 0
	 * by reset.
	 */
	private byte lastStatus;
	/**
	 * Reassembly buffer shared by readChunks and the 0x43 branch. chunkIndex is the index of the
	 * last packet appended to it.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private int chunkIndex = 0;
	
	protected ResponseHandler(CardReaderController callback) {
		this.callback = callback;
	}
	
	protected final void reset() {
		lastStatus = 0;
	}
	
	protected final byte getStatus() {
		return lastStatus;
	}
	
	/**
	 * The command is recorded before it is echoed back, so getStatus reflects this message once
	 * sendByteCommand is reached.
	 */
	private void sendAck(DeviceMessage message) {
		lastStatus = message.getCommand();
		message.getPayload();
		callback.sendByteCommand(lastStatus);
	}
	
	// collects numbered packets; returns the hex payload once the last one has arrived
	private String readChunks(DeviceMessage message) {
		String result = null;
		byte[] contents = message.getPayload();
		
		// Byte 0 is the packet count and byte 1 the 1-based packet index. The data after them is
		// appended raw and converted to hex only once at the end.
		int packetCount = contents[0] & 0xff;
		int packetIndex = contents[1] & 0xff;
		
		// Index 1 always starts over, dropping any incomplete earlier reply held in the buffer.
		if (packetIndex == 1) {
			buffer.reset();
			chunkIndex = 0;
		}
		
		// Only the next expected index is accepted and acknowledged; a repeat or a gap gets
		// sendByteCommandWithFlag and leaves the buffer as it was. With count 3, packets 1, 2 and
		// 3 in order return null, null and then the joined data.
		if (chunkIndex + 1 == packetIndex) {
			buffer.write(contents, 2, contents.length - 2);
			chunkIndex++;
			sendAck(message);
			if (packetIndex == packetCount) {
				result = HexUtils.toHex(buffer.toByteArray());
			}
		} else {
			callback.sendByteCommandWithFlag(message.getCommand());
		}
		
		return result;
	}
}
