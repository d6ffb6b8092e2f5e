/*
 * A single shared controller sits between the app and a card reader reached over audio, Bluetooth
 * classic, Bluetooth LE or serial. Each public command either hands its parameters to
 * deviceController when deviceConnected is true, or checks its input, encodes a DeviceMessage of
 * command code and payload, and sends it over the link that connectionMode selects. Link
 * acknowledgements arrive in onCommandReceived, and device events arrive through the onReturn and
 * onRequest methods, which post a task to the main-looper handler so the listener runs on the main
 * thread. Amount, currency and transaction type wait in static fields between setAmount and the
 * device's amount request. The static initializer fixes the model-dependent mode byte once, and
 * getInstance must run before anything else because it creates the response handler and Bluetooth
 * controller the other methods use.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Entry point for talking to the card reader: manages the connection link, sends the transaction
 * commands and forwards the device callbacks to the listener on the main thread.
 */
public class CardReaderController {
	/**
	 * Set only by getEmvCardNumber after its command is accepted, and cleared by the reply. It
	 * decides which task onReturnEmvCardDataResult posts.
	 */
	private static boolean emvCardNumberRequested;
	/**
	 * Set by the constructor and replaced by each later getInstance call, so the listener passed
	 * in last is the one held.
	 */
	protected static CardReaderControllerListener listener;
	/**
	 * When deviceConnected is true, each public command passes a parameter table to this object
	 * instead of encoding a frame itself. reset sets it to null.
	 */
	protected static DeviceController deviceController;
	/**
	 * Created by the first getInstance call that has a non-null context, and returned by every
	 * call after that.
	 */
	protected static CardReaderController instance;
	/**
	 * Context from the first getInstance call. disconnect and connectBluetoothV4 use its package
	 * manager to check whether the system reports Bluetooth LE support.
	 */
	static Context appContext;

	/**
	 * sendDataPacket feeds incoming packets to it and reads getStatus to decide whether a packet
	 * continues the current exchange. Many commands call reset on it just before they send.
	 */
	private static ResponseHandler responseHandler;

	// bluetooth 2
	static BluetoothController bluetoothController;

	/**
	 * Chooses the link that every send and acknowledgement path uses. It starts as NONE, the
	 * connect methods change it only from NONE, and disconnect and onBtV2Disconnected set it back
	 * to NONE. While it is NONE, sendCommand reports COMM_LINK_UNINITIALIZED.
	 */
	private static ConnectionMode connectionMode;

	protected static final byte[] header = { (byte) 0xcc, 'm', 'a', (byte) 0x1d };
	protected static byte[] prefixBytes = new byte[] { 'C', 'B', '/', 'N', 'o', 'P', 'a' };
	/**
	 * Maps a four-digit, zero-padded currency code to its number of decimal places: 0, 2 or 3. The
	 * static initializer fills it once. setAmount rejects codes that are not in it, while
	 * buildAmountCommand falls back to 2 for such codes.
	 */
	protected static final Hashtable<String, Integer> currencyExponents = new Hashtable<String, Integer>();
	
	/**
	 * Cleared whenever a DeviceMessage is sent and at the start of each onCommandReceived. It is
	 * set again only for acknowledgement status 0xf0 or 0xf2.
	 */
	protected static boolean cancelled = false;
	/**
	 * Bound to the main looper, so every task posted by the callback methods runs on the main
	 * thread, in the order it was posted.
	 */
	static Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * startEmv compares this against the bytes of "0338" to choose between the extended TLV start
	 * command and the two-byte form. While it is null, the two-byte form is used.
	 */
	protected static byte[] deviceIdBytes = null;
	
	/**
	 * While true, public commands delegate to deviceController. onBtV2Disconnected and
	 * onDeviceUnplugged set it to false.
	 */
	protected static boolean deviceConnected = false;
	private static boolean transactionStarted = false;
	
	/**
	 * Size of the last list passed to onRequestSelectApplication. It is -1 until a list arrives,
	 * so selectApplication rejects every index before then.
	 */
	private static int selectableAppCount = -1;
	
	/**
	 * True when the device asked for the amount before setAmount had stored one. setAmount then
	 * builds the amount reply at once instead of sending the start command. buildAmountCommand
	 * clears it.
	 */
	private static boolean amountSetPending = false;
	/**
	 * setAmount stores these values and buildAmountCommand consumes them, then resets them to "0",
	 * "0", "" and null. A null transactionType tells onRequestSetAmount that no amount is waiting.
	 */
	private static String amount = "0";
	private static String cashbackAmount = "0";
	private static String currencyCode = "";
	private static TransactionType transactionType = null;
	private static CurrencyCharacter[] currencyCharacters = null;

	/**
	 * buildAmountCommand appends the decimals count and currency characters only when this is true
	 * and currencyCharacters is non-null.
	 */
	protected static boolean currencyCharactersEnabled = false;

	/**
	 * Index of the next block of dataToEncrypt that sendNextDataBlock sends.
	 */
	static int blockIndex = 0;
	/**
	 * Bytes decoded from the hex string passed to encryptData. sendNextDataBlock copies them out
	 * one block at a time.
	 */
	static byte[] dataToEncrypt;

	protected static boolean transferInProgress = false;
	
	/**
	 * getDeviceInfo sets this to false before it sends its request.
	 */
	private static boolean statusRequested = false;

	protected static boolean ready = false;

	/**
	 * Set to 2000, 4000 or 7350 in the static initializer from the model lists. The value selects
	 * which mode byte the model gets.
	 */
	private static int packetSize;

	/**
	 * Sent as the first payload byte of the device info, amount start, check card, card number and
	 * EMV start commands. The static initializer derives it from the packet size and the legacy
	 * flag.
	 */
	protected static byte modeByte;

	static {
		// Build.MODEL is compared with fixed model lists. The first three lists need an exact
		// match that ignores case. The fourth list matches when the upper-cased model contains an
		// entry, so a listed name followed by a suffix also counts.
		String model = Build.MODEL;

		// models that need the alternative mode byte
		boolean legacyModel = false;
		for (String name : new String[] { "mb860", "droid2", "LG-P920", "DROIDX", "MB525", "ME722", "MT870", "XT800",
				"XT882", "ME600", "HTC T528w", "milestone", "MB855", "DROID RAZR HD", "MT680", "GT-P3110", "XT702",
				"ST25i", "Q10", "ME525+", "MB612", "XT1058", "DROID Pro", "DROID X2", "Motorola Electrify", "MT620" }) {
			if (model.equalsIgnoreCase(name)) {
				legacyModel = true;
			}
		}

		// A model may appear in more than one list. The legacy list is checked independently of
		// the speed lists, and lowSpeedModel is tested before mediumSpeedModel below.
		boolean lowSpeedModel = false;
		for (String name : new String[] { "L39H", "C6902", "C6903", "C6906", "GT-I8268", "vivo S3", "G17",
				"GHONG W100", "Lenovo A65", "Lenovo A366t", "Lenovo A520", "Lenovo A500", "XT390", "VS930 4G",
				"GT-S6102", "SCH-R680", "MT620", "Huawei-M835", "VS840 4G", "LG-LS840", "LG-P999", "SCH-I200",
				"SGH-T769", "HUAWEI T8950", "YUSUN--W 800", "ZTE-T U830", "IM-A850K" }) {
			if (model.equalsIgnoreCase(name)) {
				lowSpeedModel = true;
			}
		}

		boolean mediumSpeedModel = false;
		for (String name : new String[] { "Lenovo A360", "Lenovo A690", "Lenovo A789", "Lenovo A798T", "Lenovo S720",
				"Lenovo S880", "Nexus One", "HTC One X", "HTC X920e", "TOOKY T1982", "TOOKY T85", "Hyundai H6",
				"HUAWEI T8951", "R801", "XT800", "MI 1SC", "MI-One Plus", "MI 2", "MI 2S", "LG-LS970", "LG-E975",
				"ST25i", "LT22i", "K-Touch W619", "U705T", "HTC One X+", "C771", "ADR6400L", "VS920 4G", "LG-E739",
				"LG-MS840", "7260A", "Lenovo P700i", "R811", "GT-I9082i", "R821T", "2013022", "Lenovo A750",
				"H30-T00", "HTC S720t", "GT-I9082", "S36h", "SAMSUNG-SGH-I717", "SM-N9009", "SM-N9005" }) {
			if (model.equalsIgnoreCase(name)) {
				mediumSpeedModel = true;
			}
		}
		// Each entry in this list is already upper case, so comparing against the upper-cased
		// model makes this substring test ignore case.
		for (String name : new String[] { "GT-I9300", "GT-I9305", "SHV-E210", "SGH-T999", "SGH-I747", "SCH-R530",
				"SCH-I535", "SPH-L710", "GT-I9308", "SCH-I939", "SGH-N064", "SC-06D", "SGH-N035", "SC-03E",
				"SCH-J021", "SCL21", "GT-P7500", "GT-P7510", "SCH-I905" }) {
			if (model.toUpperCase(Locale.ENGLISH).contains(name)) {
				mediumSpeedModel = true;
			}
		}

		// Low speed wins over medium speed, and a model on neither list gets 7350.
		if (lowSpeedModel) {
			packetSize = 2000;
		} else if (mediumSpeedModel) {
			packetSize = 4000;
		} else {
			packetSize = 7350;
		}

		// The legacy flag picks mode bytes that are one higher than the plain value for the same
		// packet size: 2000 gives 3 instead of 2, 4000 gives 1 instead of 0, and 7350 gives 17
		// instead of 16.
		if (legacyModel) {
			if (packetSize == 2000) {
				modeByte = 3;
			} else if (packetSize == 4000) {
				modeByte = 1;
			} else {
				modeByte = 17;
			}
		} else if (packetSize == 2000) {
			modeByte = 2;
		} else if (packetSize == 4000) {
			modeByte = 0;
		} else {
			modeByte = 16;
		}

		// Codes in this group take 0 decimals, the next group takes 2 and the last group takes 3.
		// Keys are four characters, matching the zero-padding setAmount applies before it looks a
		// code up.
		for (String code : new String[] { "0108", "0152", "0174", "0262", "0324", "0352", "0392", "0410", "0548",
				"0600", "0646", "0704", "0800", "0940", "0950", "0952", "0953", "0974", "0990" }) {
			currencyExponents.put(code, 0);
		}
		for (String code : new String[] { "0008", "0012", "0032", "0036", "0044", "0050", "0051", "0052", "0060",
				"0064", "0068", "0072", "0084", "0090", "0096", "0104", "0116", "0124", "0132", "0136", "0144",
				"0156", "0170", "0188", "0191", "0192", "0203", "0208", "0214", "0222", "0230", "0232", "0238",
				"0242", "0270", "0292", "0320", "0328", "0332", "0340", "0344", "0348", "0356", "0360", "0364",
				"0376", "0388", "0398", "0404", "0408", "0417", "0418", "0422", "0426", "0428", "0430", "0440",
				"0446", "0454", "0458", "0462", "0478", "0480", "0484", "0496", "0498", "0504", "0516", "0524",
				"0532", "0533", "0554", "0558", "0566", "0578", "0586", "0590", "0598", "0604", "0608", "0634",
				"0643", "0654", "0678", "0682", "0690", "0694", "0702", "0706", "0710", "0728", "0748", "0752",
				"0756", "0760", "0764", "0776", "0780", "0784", "0807", "0818", "0826", "0834", "0840", "0858",
				"0860", "0882", "0886", "0901", "0931", "0932", "0934", "0936", "0937", "0938", "0941", "0943",
				"0944", "0946", "0947", "0948", "0949", "0951", "0967", "0968", "0969", "0970", "0971", "0972",
				"0973", "0975", "0976", "0977", "0978", "0979", "0980", "0981", "0984", "0985", "0986", "0997",
				"0998" }) {
			currencyExponents.put(code, 2);
		}
		for (String code : new String[] { "0048", "0368", "0400", "0414", "0434", "0512", "0788" }) {
			currencyExponents.put(code, 3);
		}
	}

	/**
	 * Private, so getInstance is the only way to get an instance. It fills the shared static state
	 * that the other methods read and registers this instance with CommandUtil. It starts in NONE
	 * mode, so sendCommand reports an uninitialized link until a connect method has run.
	 */
	private CardReaderController(Context context, CardReaderControllerListener listener) {
		Logger.debug("[WisePadController] [WisePadController]");
		
		CardReaderController.appContext = context;
		CardReaderController.listener = listener;

		Logger.init();

		CommandUtil.controller = this;

		CardReaderController.responseHandler = new ResponseHandler(this);

		CardReaderController.bluetoothController = new BluetoothController(context, this);

		CardReaderController.connectionMode = ConnectionMode.NONE;
	}

	/**
	 * Drops the delegate, so later public calls take the frame-encoding path.
	 * bluetoothController.running is cleared only in BLUETOOTH_2 mode. ControllerResetTask is
	 * posted last, so it runs after these changes.
	 */
	protected final void reset() {
		deviceController = null;
		
		if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			bluetoothController.running = false;
		}
		
		mainHandler.post(new ControllerResetTask(this));
	}
	
	/**
	 * Lets other classes in the package change the link mode directly, without the checks that the
	 * connect methods apply.
	 */
	protected static void setConnectionMode(ConnectionMode connectionMode) {
		CardReaderController.connectionMode = connectionMode;
	}
	
	protected static ConnectionMode getConnectionMode() {
		return connectionMode;
	}
	
	/**
	 * Only a DeviceMessage starts a new exchange and clears transactionStarted and cancelled. With
	 * no link, the error is posted and true is returned, so callers that treat false as
	 * DEVICE_BUSY do not report a second error.
	 */
	protected final boolean sendCommand(DeviceFrame command) {
		if (command instanceof DeviceMessage) {
			transactionStarted = false;
			
			cancelled = false;
		}
		
		// A false result comes from the link's own send. Callers report it as DEVICE_BUSY.
		if (connectionMode == ConnectionMode.AUDIO) {
			return AudioController.send(command);
		} else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
			return bluetoothController.send(command);
		} else {
			onError(CommandError.COMM_LINK_UNINITIALIZED, "");
			return true;
		}
		
	}

	/**
	 * Wraps a bare command code in a DeviceResponse with 0x00 as the second byte. Because this is
	 * not a DeviceMessage, sendCommand leaves cancelled and transactionStarted as they are.
	 * onCommandReceived uses it to resend over Bluetooth classic.
	 */
	protected final void sendByteCommand(byte commandCode) {
		sendCommand(new DeviceResponse(commandCode, (byte) 0x00));
	}
	
	/**
	 * Same as sendByteCommand but with 0xf2 as the second byte. onCommandReceived uses this form
	 * for the Bluetooth LE resend.
	 */
	protected final void sendByteCommandWithFlag(byte commandCode) {
		sendCommand(new DeviceResponse(commandCode, (byte) 0xf2));
	}

	/**
	 * Dispatches on the status byte of a link acknowledgement. Most statuses end by passing the
	 * response to the active link's handleResponse. The exceptions are 0xf0 and 0xf2, which go to
	 * onCancel instead, 0xf4, which is ignored, and 0xf1 for a code that is not the link's current
	 * command, which is dropped.
	 */
	protected final void onCommandReceived(DeviceResponse response) {
		cancelled = false;

		// Both statuses call the active link's onCancel. No result callback is posted, and
		// handleResponse is not called.
		if (response.getStatus() == (byte) 0xf0 || response.getStatus() == (byte) 0xf2) {
			cancelled = true;
			
			if (connectionMode == ConnectionMode.AUDIO) {
				response.getCommand();
				AudioController.onCancel();
			} else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				bluetoothController.onCancel();
				
			}
		} else if (response.getStatus() == (byte) 0xf1) {
			// Status 0xf1 is acted on only if it answers the command the link is waiting for. A
			// reply for any other code is dropped without a callback.
			if (connectionMode == ConnectionMode.AUDIO) {
				if (AudioController.getCurrentCommandCode() == response.getCommand()) {
					if (response.getCommand() == 0x7e) {
						onReturnCancelCheckCardResult(false);
					} else if (response.getCommand() == 0x5c) {
						onReturnDisableInputAmountResult(false);
					} else {
						onError(CommandError.CMD_NOT_AVAILABLE, "");
					}

					AudioController.handleResponse(response);
				}
			} else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				if (bluetoothController.getCurrentCommandCode() == response.getCommand()) {
					if (response.getCommand() == 0x7e) {
						onReturnCancelCheckCardResult(false);
					} else if (response.getCommand() == 0x5c) {
						onReturnDisableInputAmountResult(false);
					} else if (response.getCommand() == 0x50) {
						if (connectionMode == ConnectionMode.BLUETOOTH_2) {
							sendByteCommand(BluetoothController.lastCommandCode);
						} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
							sendByteCommandWithFlag(BluetoothController.lastCommandCode);
						}
					} else {
						onError(CommandError.CMD_NOT_AVAILABLE, "");
					}

					bluetoothController.handleResponse(response);
				}
			}
		} else if (response.getStatus() == (byte) 0xf3) {
			// TIMEOUT is posted to the listener, and the link still processes the response.
			onError(CommandError.TIMEOUT, "");

			if (connectionMode == ConnectionMode.AUDIO) {
				AudioController.handleResponse(response);
			} else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				bluetoothController.handleResponse(response);
			}
		} else if (response.getStatus() == (byte) 0xf4) {
			// ignored
		} else if (response.getStatus() == (byte) 0xf5) {
			// A pending cancel-check-card or disable-input-amount is still reported as successful,
			// and then a low battery warning follows.
			if (response.getCommand() == 0x7e) {
				onReturnCancelCheckCardResult(true);
			} else if (response.getCommand() == 0x5c) {
				onReturnDisableInputAmountResult(true);
			}
			
			onBatteryLow(BatteryLevel.LOW);
			if (connectionMode == ConnectionMode.AUDIO) {
				AudioController.handleResponse(response);
			} else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				bluetoothController.handleResponse(response);
			}
		} else if (response.getStatus() == (byte) 0xf6) {
			// Only the critically-low warning is raised. Cancel and disable-amount replies get no
			// result callback under this status.
			onBatteryLow(BatteryLevel.CRITICALLY_LOW);
			if (connectionMode == ConnectionMode.AUDIO) {
				AudioController.handleResponse(response);
			} else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				bluetoothController.handleResponse(response);
			}
		} else {
			// Any other status counts as success for the cancel-check-card and
			// disable-input-amount commands.
			if (response.getCommand() == 0x7e) {
				onReturnCancelCheckCardResult(true);
			} else if (response.getCommand() == 0x5c) {
				onReturnDisableInputAmountResult(true);
			}
			if (connectionMode == ConnectionMode.AUDIO) {
				AudioController.handleResponse(response);
			} else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				bluetoothController.handleResponse(response);
			}
		}
	}

	/**
	 * With transactionType back to null, the next onRequestSetAmount asks the app for an amount
	 * again instead of reusing the last one.
	 */
	protected static void resetTransactionFields() {
		amount = "0";
		cashbackAmount = "0";
		transactionType = null;
		currencyCode = "";
	}
	
	/**
	 * Encodes the stored fields as the payload of command 0x04 and sends it. Each amount becomes
	 * 12 digits: the integer part is left-padded with zeros to 12 minus the exponent, and the
	 * fraction is right-padded to the exponent. With exponent 2, "12.5" gives "0000000012" plus
	 * "50", which is "000000001250". With exponent 0, "500" gives "000000000500". Extra fraction
	 * digits are not cut here; setAmount's pattern keeps them in range.
	 */
	private void buildAmountCommand() {
		String amountText;
		int currencyExponent;
		byte[] amountBytes;
		byte[] cashbackAmountBytes;
		byte[] currencyCodeBytes;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		amountText = amount;
		String cashbackText = cashbackAmount;
		String currencyCode = CardReaderController.currencyCode;
		TransactionType transactionType = CardReaderController.transactionType;

		// Codes not in the table use 2 decimals here, although setAmount stores only codes that
		// are in the table.
		if (currencyExponents.containsKey(currencyCode)) {
			currencyExponent = currencyExponents.get(currencyCode);
		} else {
			currencyExponent = 2;
		}
		
		int decimalPosition = amountText.indexOf(".");
		String intPart;
		String fraPart = "";
		if (decimalPosition == -1) {
			intPart = amountText;
		} else {
			intPart = amountText.substring(0, decimalPosition);
			fraPart = amountText.substring(decimalPosition + 1);
		}
		
		while (intPart.length() < (12 - currencyExponent)) {
			intPart = "0" + intPart;
		}
		while (fraPart.length() < currencyExponent) {
			fraPart = fraPart + "0";
		}
		amountBytes = HexUtils.hexToBytes(intPart + fraPart);
		
		decimalPosition = cashbackText.indexOf(".");
		if (decimalPosition == -1) {
			intPart = cashbackText;
			fraPart = "";
		} else {
			intPart = cashbackText.substring(0, decimalPosition);
			fraPart = cashbackText.substring(decimalPosition + 1);
		}
		while (intPart.length() < (12 - currencyExponent)) {
			intPart = "0" + intPart;
		}
		while (fraPart.length() < currencyExponent) {
			fraPart = fraPart + "0";
		}
		cashbackAmountBytes = HexUtils.hexToBytes(intPart + fraPart);
		
		// setAmount has already checked that the padded four-character code converts to exactly
		// two bytes.
		currencyCodeBytes = HexUtils.hexToBytes(currencyCode);
		
		// Each type writes the amount, the cashback and the currency code, then a one-byte type
		// value, and the types differ only in that last byte. INQUIRY writes six zero bytes in
		// place of each amount, so any stored amounts are ignored for it.
		if (transactionType == TransactionType.GOODS) {
			outputStream.write(amountBytes, 0, amountBytes.length);
			outputStream.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			outputStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			outputStream.write(0x04);
		} else if (transactionType == TransactionType.SERVICES) {
			outputStream.write(amountBytes, 0, amountBytes.length);
			outputStream.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			outputStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			outputStream.write(0x08);
		} else if (transactionType == TransactionType.CASHBACK) {
			outputStream.write(amountBytes, 0, amountBytes.length);
			outputStream.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			outputStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			outputStream.write(0x02);
		} else if (transactionType == TransactionType.INQUIRY) {
			outputStream.write(new byte[6], 0, 6);
			outputStream.write(new byte[6], 0, 6);
			outputStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			outputStream.write(0x06);
		} else if (transactionType == TransactionType.TRANSFER) {
			outputStream.write(amountBytes, 0, amountBytes.length);
			outputStream.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			outputStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			outputStream.write(0x10);
		} else if (transactionType == TransactionType.PAYMENT) {
			outputStream.write(amountBytes, 0, amountBytes.length);
			outputStream.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			outputStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			outputStream.write(0x12);
		} else if (transactionType == TransactionType.REFUND) {
			outputStream.write(amountBytes, 0, amountBytes.length);
			outputStream.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			outputStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			outputStream.write(0x14);
		} else if (transactionType == TransactionType.VOID) {
			outputStream.write(amountBytes, 0, amountBytes.length);
			outputStream.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			outputStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			outputStream.write(0x5a);
		} else if (transactionType == TransactionType.REVERSAL) {
			outputStream.write(amountBytes, 0, amountBytes.length);
			outputStream.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			outputStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			outputStream.write(0x5b);
		}

		// Optional trailer: the decimals count, then the character count, then each character's
		// bytes from CurrencyCharacterCodes.table. With exponent 2 and three characters, the
		// trailer starts with 0x02 0x03 followed by the three encodings.
		if (currencyCharactersEnabled && currencyCharacters != null) {
			outputStream.write((byte) currencyExponent); // number of decimals
			outputStream.write((byte) currencyCharacters.length); // number of
																	// currency
																	// characters

			for (int i = 0; i < currencyCharacters.length; i++) {
				byte[] bytes = (byte[]) CurrencyCharacterCodes.table.get(currencyCharacters[i]);

				outputStream.write(bytes, 0, bytes.length);
			}
		}

		// The pending flag and the stored fields are cleared after the send, whatever sendCommand
		// returns, so the next device request starts from an empty state.
		sendCommand(new DeviceMessage((byte) 0x04, outputStream.toByteArray()));
		amountSetPending = false;
		resetTransactionFields();
	}
	
	/**
	 * Sends block number blockIndex of dataToEncrypt on a new thread through DataBlockSender.
	 * Blocks are 80 bytes on Bluetooth LE and 240 otherwise, and the last block holds whatever
	 * remains. For 500 bytes at 240, blocks 0 and 1 carry 240 each, block 2 carries 20, and block
	 * 3 computes a length of -20, so nothing is sent. This method reads blockIndex but never
	 * changes it.
	 */
	protected final void sendNextDataBlock() {
		int bytesPerDataBlock;
		if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			bytesPerDataBlock = 80;
		} else {
			bytesPerDataBlock = 240;
		}
		
		int length = bytesPerDataBlock;
		if ((blockIndex * bytesPerDataBlock) + bytesPerDataBlock > dataToEncrypt.length) {
			length = dataToEncrypt.length - (blockIndex * bytesPerDataBlock);
		}
		
		// A zero or negative length means blockIndex is at or past the end of the data. No thread
		// is started and no callback is posted.
		if (length > 0) {
			final byte[] unencryptedData;
			unencryptedData = new byte[length];
			
			System.arraycopy(dataToEncrypt, blockIndex * bytesPerDataBlock, unencryptedData, 0, length);
			
			// The reset runs on the calling thread before the sender thread starts, so it finishes
			// before that block goes out.
			responseHandler.reset();
			
			final int finalBytesPerDataBlock = bytesPerDataBlock;
			final int finalLength = length;
			// The copied bytes and the sizes go to the runnable, and the send itself runs off the
			// calling thread.
			Thread t = new Thread(new DataBlockSender(this, finalBytesPerDataBlock, unencryptedData, finalLength));
			t.start();
		}
	}

	/**
	 * A packet starts a new exchange if its code differs from the queue status or its index is
	 * 0x00. In that case the link's previous command is cleared first. Other packets continue the
	 * current exchange.
	 */
	protected static void sendDataPacket(final DeviceMessage packet) {
		if (responseHandler.getStatus() != packet.getCommand() || packet.getIndex() == (byte) 0x00) {
			if (connectionMode == ConnectionMode.AUDIO) {
				AudioController.clearPreviousCommand();
			} else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				bluetoothController.clearPreviousCommand();
			}
		}
		
		// Every packet is passed on, whether or not it starts a new exchange.
		responseHandler.handleMessage(packet);
	}
	
	// -1: first byte val < second byte val
	// 0: first byte val == second byte val
	// 1: first byte val > second byte val
	private static int compareBytes(byte[] bytes1, byte[] bytes2) {
		if (bytes1 != null) {
			for (int i = 0; i < bytes1.length; i++) {
				if ((bytes1[i] & 0xff) > (bytes2[i] & 0xff)) {
					return 1;
				} else if ((bytes1[i] & 0xff) < (bytes2[i] & 0xff)) {
					return -1;
				}
			}
			
			// identical bytes when reached here
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * The connect callbacks change no fields here; they only post their task to the main thread.
	 */
	protected final void onBtV2Connected(BluetoothDevice bluetoothDevice) {
		Logger.debug("[WisePadController] [onBTv2Connected] bluetoothDevice : " + bluetoothDevice);

		mainHandler.post(new BtV2ConnectedTask(this, bluetoothDevice));
	}
	/**
	 * First passes true and an empty message to the OTA controller's internalFunction1, swallowing
	 * any Throwable so the rest always runs. The connected flag, link mode and stored amount
	 * fields are then reset before the task is posted, so a command issued from the listener's
	 * callback already sees no link.
	 */
	protected final void onBtV2Disconnected() {
		Logger.debug("[WisePadController] [onBTv2Disconnected]");

		try {
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
		} catch (Throwable t) {
		
		}

		deviceConnected = false;
		connectionMode = ConnectionMode.NONE;
		resetTransactionFields();

		mainHandler.post(new BtV2DisconnectedTask(this));
	}
	protected final void onBtV4Connected(BluetoothDevice bluetoothDevice) {
		Logger.debug("[WisePadController] [onBTv4Connected] bluetoothDevice : " + bluetoothDevice);

		mainHandler.post(new BtV4ConnectedTask(this, bluetoothDevice));
	}
	protected final void onSerialConnected() {
		Logger.debug("[WisePadController] [onSerialConnected]");
		
		mainHandler.post(new SerialConnectedTask(this));
	}
	/**
	 * Unlike onBtV2Disconnected, this leaves deviceConnected, connectionMode and the stored amount
	 * fields unchanged.
	 */
	protected final void onSerialDisconnected() {
		Logger.debug("[WisePadController] [onSerialDisconnected]");
		
		mainHandler.post(new SerialDisconnectedTask(this));
	}
	
	/**
	 * Shorthand for the two-argument form with no decode data. Both forms write a log line.
	 */
	protected final void onReturnCheckCardResult(ReadStatus checkCardResult) {
		Logger.debug("[WisePadController] [onReturnCheckCardResult] cardStatus : " + checkCardResult);

		onReturnCheckCardResult(checkCardResult, (Hashtable<String, Object>) null);
	}
	protected final void onReturnCheckCardResult(ReadStatus checkCardResult, Hashtable<String, Object> decodeData) {
		Logger.debug("[WisePadController] [onReturnCheckCardResult] cardStatus : " + checkCardResult);
		Logger.debug("[WisePadController] [onReturnCheckCardResult] decodeData : " + decodeData);

		mainHandler.post(new CheckCardResultTask(this, checkCardResult, decodeData));
	}
	
	protected final void onReturnCancelCheckCardResult(boolean isSuccess) {
		Logger.debug("[WisePadController] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);

		mainHandler.post(new CancelCheckCardResultTask(this, isSuccess));
	}
	
	/**
	 * Shorthand for the two-argument form with an empty KSN.
	 */
	protected final void onReturnStartEmvResult(ResultCode result) {
		Logger.debug("[WisePadController] [onReturnStartEmvResult] result : " + result);

		onReturnStartEmvResult(result, "");
	}
	
	protected final void onReturnStartEmvResult(ResultCode result, String ksn) {
		Logger.debug("[WisePadController] [onReturnStartEmvResult] result : " + result + ", ksn : " + ksn);

		mainHandler.post(new StartEmvResultTask(this, result, ksn));
	}
	
	protected final void onReturnDeviceInfo(Hashtable<String, String> deviceInfoTable) {
		Logger.debug("[WisePadController] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoTable);

		mainHandler.post(new DeviceInfoResultTask(this, deviceInfoTable));
	}
	
	protected final void onReturnEmvTransactionLog(String[] result) {
		Logger.debug("[WisePadController] [onReturnEmvTransactionLog] transactionLogs : " + result);
		
		mainHandler.post(new EmvTransactionLogTask(this, result));
	}
	protected final void onReturnEmvLoadLog(String[] result) {
		Logger.debug("[WisePadController] [onReturnEmvLoadLog] loadLogs : " + result);
		
		mainHandler.post(new EmvLoadLogTask(this, result));
	}
	
	protected final void onReturnTransactionResult(EmvOutcome transactionResult, Hashtable<String, Object> decodeData) {
		Logger.debug("[WisePadController] [onReturnTransactionResult] transResult : " + transactionResult + ", data : " + decodeData);

		mainHandler.post(new TransactionResultTask(this, transactionResult, decodeData));
	}
	
	protected final void onReturnBatchData(String tlv) {
		Logger.debug("[WisePadController] [onReturnBatchData] tlvTable : " + tlv);

		mainHandler.post(new BatchDataTask(this, tlv));
	}
	protected final void onReturnReversalData(String tlv) {
		Logger.debug("[WisePadController] [onReturnReversalData] tlvTable : " + tlv);

		mainHandler.post(new ReversalDataTask(this, tlv));
	}
	
	protected final void onReturnAmountConfirmResult(boolean isConfirmed) {
		Logger.debug("[WisePadController] [onReturnAmountConfirmResult] isConfirmed : " + isConfirmed);

		mainHandler.post(new AmountConfirmResultTask(this, isConfirmed));
	}
	
	protected final void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> decodeData) {
		Logger.debug("[WisePadController] [onReturnPinEntryResult] pinEntryResult : " + pinEntryResult);
		
		mainHandler.post(new PinEntryResultTask(this, pinEntryResult, decodeData));
	}
	
	protected final void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber) {
		Logger.debug("[WisePadController] [onReturnPhoneNumber] phoneEntryResult : " + phoneEntryResult + ", phoneNumber : " + phoneNumber);

		mainHandler.post(new PhoneNumberTask(this, phoneEntryResult, phoneNumber));
	}
	
	protected final void onReturnEmvCardBalance(boolean isSuccess, String result) {
		Logger.debug("[WisePadController] [onReturnEmvCardBalance] isSuccess : " + isSuccess + ",  tlv : " + result);

		mainHandler.post(new EmvCardBalanceTask(this, isSuccess, result));
	}
	
	/**
	 * Once a card number request has been accepted, the next card data reply is delivered as its
	 * card number result instead.
	 */
	protected final void onReturnEmvCardDataResult(boolean isSuccess, String result) {
		Logger.debug("[WisePadController] [onReturnEmvCardDataResult] isSuccess : " + isSuccess + ", tlv : " + result);
		
		if (!emvCardNumberRequested) {
			mainHandler.post(new EmvCardDataResultTask(this, isSuccess, result));
		} else {
			emvCardNumberRequested = false;
			mainHandler.post(new EmvCardNumberResultTask(this, isSuccess, result));
		}
	}
	/**
	 * Unlike the card-number route in onReturnEmvCardDataResult, this posts unconditionally and
	 * leaves the request flag as it is.
	 */
	protected final void onReturnEmvCardNumber(final String result) {
		Logger.debug("[WisePadController] [onReturnEmvCardNumber]");

		mainHandler.post(new EmvCardNumberTask(this, result));
	}
	
	protected final void onReturnMagStripeCardNumber(ReadStatus checkCardResult, String result) {
		Logger.debug("[WisePadController] [onReturnMagStripeCardNumber] checkCardResult : " + checkCardResult);

		mainHandler.post(new MagStripeCardNumberTask(this, checkCardResult, result));
	}
	
	/**
	 * Public, unlike the other result callbacks, but like them it only posts a task to the main
	 * thread.
	 */
	public final void onReturnEncryptPinResult(Hashtable<String, String> data) {
		Logger.debug("[WisePadController] [onReturnEncryptPinResult]");

		mainHandler.post(new EncryptPinResultTask(this, data));
	}
	
	protected final void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
		Logger.debug("[WisePadController] [onReturnEncryptDataResult] isSuccess : " + isSuccess + ", data : " + data);

		mainHandler.post(new EncryptDataResultTask(this, isSuccess, data));
	}
	
	protected final void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data) {
		Logger.debug("[WisePadController] [onReturnInjectSessionKeyResult] isSuccess : " + isSuccess);

		mainHandler.post(new InjectSessionKeyResultTask(this, isSuccess, data));
	}
	
	protected final void onReturnViposBatchExchangeApduResult(final Hashtable<Integer, String> data) {
		Logger.debug("[WisePadController] [onReturnViposBatchExchangeApduResult] data : " + data);
		
		mainHandler.post(new ViposBatchExchangeApduResultTask(this, data));
	}
	protected final void onReturnViposExchangeApduResult(String data) {
		Logger.debug("[WisePadController] [onReturnViposExchangeApduResult] apdu : " + data);
		
		mainHandler.post(new ViposExchangeApduResultTask(this, data));
	}
	
	protected final void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
		Logger.debug("[WisePadController] [onReturnPowerOnIccResult] isSuccess : " + isSuccess + ", ksn : " + ksn + ", atr : " + atr + ", atrLength : " + atrLength);
		
		mainHandler.post(new PowerOnIccResultTask(this, isSuccess, ksn, atr, atrLength));
	}
	protected final void onReturnPowerOffIccResult(boolean isSuccess) {
		Logger.debug("[WisePadController] [onReturnPowerOffIccResult] isSuccess : " + isSuccess);
		
		mainHandler.post(new PowerOffIccResultTask(this, isSuccess));
	}
	protected final void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {
		Logger.debug("[WisePadController] [onReturnApduResult] isSuccess : " + isSuccess + ", apdu : " + apdu + ", apduLength : " + apduLength);
		
		mainHandler.post(new ApduResultTask(this, isSuccess, apdu, apduLength));
	}
	
	protected final void onReturnPrintResult(PrintResult result) {
		Logger.debug("[WisePadController] [onReturnPrintResult] printResult : " + result);
		
		mainHandler.post(new PrintResultTask(this, result));
	}
	
	protected final void onReturnAmount(final Hashtable<String, String> data) {
		Logger.debug("[WisePadController] [onReturnAmount] data : " + data);
		
		mainHandler.post(new AmountTask(this, data));
	}

	protected final void onReturnUpdateTerminalSettingResult(TagStatus status) {
		Logger.debug("[WisePadController] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + status);
		
		mainHandler.post(new UpdateTerminalSettingResultTask(this, status));
	}
	protected final void onReturnReadTerminalSettingResult(TagStatus status, String result) {
		Logger.debug("[WisePadController] [onReturnReadTerminalSettingResult] terminalSettingStatus : " + status + ", value : " + result);
		
		mainHandler.post(new ReadTerminalSettingResultTask(this, status, result));
	}
	protected final void onReturnEnableInputAmountResult(boolean isSuccess) {
		Logger.debug("[WisePadController] [onReturnEnableInputAmountResult] isSuccess : " + isSuccess);

		mainHandler.post(new EnableInputAmountResultTask(this, isSuccess));
	}
	protected final void onReturnDisableInputAmountResult(boolean isSuccess) {
		Logger.debug("[WisePadController] [onReturnDisableInputAmountResult] isSuccess : " + isSuccess);

		mainHandler.post(new DisableInputAmountResultTask(this, isSuccess));
	}

	protected final void onPrintDataCancelled() {
		Logger.debug("[WisePadController] [onPrintDataCancelled]");
		
		mainHandler.post(new PrintDataCancelledTask(this));
	}
	protected final void onPrintDataEnd() {
		Logger.debug("[WisePadController] [onPrintDataEnd]");
		
		mainHandler.post(new PrintDataEndTask(this));
	}
	
	protected final void onReturnKeyExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
		Logger.debug("[WisePadController] [onReturnKeyExchangeResult] isSuccess : " + isSuccess);
		
		mainHandler.post(new KeyExchangeResultTask(this, isSuccess, data));
	}

	protected final void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable<String, String> data) {
		Logger.debug("[WisePadController] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess);

		mainHandler.post(new InjectMasterKeyResultTask(this, isSuccess, data));
	}

	protected final void onReturnDisableInjectMasterKey(boolean isSuccess) {
		Logger.debug("[WisePadController] [onReturnDisableInjectMasterKey] isSuccess : " + isSuccess);

		mainHandler.post(new DisableInjectMasterKeyTask(this, isSuccess));
	}

	/**
	 * The device asks for the amount. If setAmount already stored a transaction type, the reply is
	 * built and sent at once without asking the app. Otherwise the request is remembered in
	 * amountSetPending and the app is asked through RequestSetAmountTask, and the app's later
	 * setAmount call sends the reply.
	 */
	protected final void onRequestSetAmount() {
		Logger.debug("[WisePadController] [onRequestSetAmount]");

		if (transactionType != null) {
			buildAmountCommand();
		} else {
			amountSetPending = true;

			mainHandler.post(new RequestSetAmountTask(this));
		}
	}
	/**
	 * The list size is stored so that selectApplication can check the index range. An empty list
	 * makes every index invalid.
	 */
	protected final void onRequestSelectApplication(final ArrayList<String> appList) {
		Logger.debug("[WisePadController] [onRequestSelectApplication] appList : " + appList);
		
		selectableAppCount = appList.size();
		
		mainHandler.post(new RequestSelectApplicationTask(this, appList));
	}
	
	protected final void onRequestPinEntry(PinEntrySource pinEntrySource) {
		Logger.debug("[WisePadController] [onRequestPinEntry] pinEntrySource : " + pinEntrySource);
		
		mainHandler.post(new RequestPinEntryTask(this, pinEntrySource));
	}
	
	protected final void onRequestCheckServerConnectivity() {
		Logger.debug("[WisePadController] [onRequestCheckServerConnectivity]");
		
		mainHandler.post(new RequestCheckServerConnectivityTask(this));
	}
	protected final void onRequestOnlineProcess(final String tlv) {
		Logger.debug("[WisePadController] [onRequestOnlineProcess] tlv : " + tlv);
		
		mainHandler.post(new RequestOnlineProcessTask(this, tlv));
	}
	protected final void onRequestTerminalTime() {
		Logger.debug("[WisePadController] [onRequestTerminalTime]");
		
		mainHandler.post(new RequestTerminalTimeTask(this));
	}
	
	protected final void onRequestDisplayText(DisplayMessage displayText) {
		Logger.debug("[WisePadController] [onRequestDisplayText] displayText : " + displayText);
		
		mainHandler.post(new RequestDisplayTextTask(this, displayText));
	}
	protected final void onRequestDisplayAsterisk(final int numOfAsterisk) {
		Logger.debug("[WisePadController] [onRequestDisplayAsterisk] numofAsterisk : " + numOfAsterisk);
		
		mainHandler.post(new RequestDisplayAsteriskTask(this, numOfAsterisk));
	}
	protected final void onRequestClearDisplay() {
		Logger.debug("[WisePadController] [onRequestClearDisplay]");
		
		mainHandler.post(new RequestClearDisplayTask(this));
	}
	protected final void onRequestReferProcess(final String pan) {
		Logger.debug("[WisePadController] [onRequestReferProcess]");
		
		mainHandler.post(new RequestReferProcessTask(this, pan));
	}
	
	protected final void onRequestAdviceProcess(final String result) {
		Logger.debug("[WisePadController] [onRequestAdviceProcess] resultTable : " + result);
		
		mainHandler.post(new RequestAdviceProcessTask(this, result));
	}
	
	protected final void onRequestFinalConfirm() {
		Logger.debug("[WisePadController] [onRequestFinalConfirm]");
		
		mainHandler.post(new RequestFinalConfirmTask(this));
	}
	protected final void onRequestVerifyID(final String tlv) {
		Logger.debug("[WisePadController] [onRequestVerifyID] tlv : " + tlv);
		
		mainHandler.post(new RequestVerifyIdTask(this, tlv));
	}
	
	protected final void onWaitingForCard(final CheckCardMode checkCardMode) {
		Logger.debug("[WisePadController] [onWaitingForCard] checkCardMode : " + checkCardMode);
		
		mainHandler.post(new WaitingForCardTask(this, checkCardMode));
	}
	
	protected final void onWaitingReprintOrPrintNext() {
		Logger.debug("[WisePadController] [onWaitingReprintOrPrintNext]");
		
		mainHandler.post(new WaitingReprintOrPrintNextTask(this));
	}
	protected final void onRequestPrintData(final int index, boolean isReprint) {
		Logger.debug("[WisePadController] [onRequestPrintData] index : " + index + ", isReprint : " + isReprint);
		
		mainHandler.post(new RequestPrintDataTask(this, index, isReprint));
	}
	/**
	 * Also reached from onCommandReceived for acknowledgement statuses 0xf5 and 0xf6.
	 */
	protected final void onBatteryLow(BatteryLevel batteryStatus) {
		Logger.debug("[WisePadController] [onBatteryLow] batteryStatus : " + batteryStatus);
		
		mainHandler.post(new BatteryLowTask(this, batteryStatus));
	}
	
	/**
	 * The command methods report this in AUDIO mode when AudioDeviceDetector.plugged is false,
	 * instead of sending anything.
	 */
	private void onAudioDeviceNotFound() {
		Logger.debug("[WisePadController] [onAudioDeviceNotFound]");
		
		mainHandler.post(new AudioDeviceNotFoundTask(this));
	}
	
	protected final void onDevicePlugged() {
		Logger.debug("[WisePadController] [onDevicePlugged]");
		
		mainHandler.post(new DevicePluggedTask(this));
	}
	/**
	 * Clears the audio link's previous command whatever connectionMode is. Dropping
	 * deviceConnected stops later commands from delegating.
	 */
	protected final void onDeviceUnplugged() {
		Logger.debug("[WisePadController] [onDeviceUnplugged]");

		deviceConnected = false;

		AudioController.clearPreviousCommand();
		
		mainHandler.post(new DeviceUnpluggedTask(this));
	}
	
	/**
	 * Before posting, the OTA controller is told through internalFunction1. It gets an empty
	 * message for communication, CRC, busy, invalid-input and unknown errors, a fixed text for
	 * CMD_NOT_AVAILABLE and for TIMEOUT, and nothing for other errors. Throwables from that call
	 * are swallowed, so the ErrorTask is posted in every case.
	 */
	protected final void onError(CommandError errorState, String errorMessage) {
		Logger.debug("[WisePadController] [onError] errorState : " + errorState + ", errorMessage" + errorMessage);
		
		if (errorState == CommandError.COMM_ERROR || errorState == CommandError.CRC_ERROR || errorState == CommandError.DEVICE_BUSY || errorState == CommandError.INPUT_INVALID || errorState == CommandError.UNKNOWN) {
			
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
			} catch (Throwable t) {
				
			}
		}
		
		if (errorState == CommandError.CMD_NOT_AVAILABLE) {
			
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
			} catch (Throwable t) {
				
			}
		}
		
		if (errorState == CommandError.TIMEOUT) {
			
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
			} catch (Throwable t) {
				
			}
		}
		
		mainHandler.post(new ErrorTask(this, errorState, errorMessage));
	}

	protected static void clearState() {
	}
	
	/**
	 * A non-null listener is required on every call, and a context only on the first. Later calls
	 * keep the existing instance and its context and only swap the listener, so the context
	 * argument is then ignored even if it is null.
	 */
	public static CardReaderController getInstance(Context context, CardReaderControllerListener listener) {
		Logger.debug("[WisePadController] [getInstance] context : " + context + ", listener : " + listener);
		
		if (listener == null) {
			throw new IllegalArgumentException("WisePadControllerListener cannot be null");
		}
		
		if (instance == null) {
			if (context == null) {
				throw new IllegalArgumentException("Context cannot be null");
			} else {
				instance = new CardReaderController(context, listener);
			}
		} else {
			CardReaderController.listener = listener;
		}
		
		return instance;
	}

	/**
	 * Without the delegate, the handler is reset and statusRequested cleared first. Then command
	 * 0x08 is sent with modeByte as its only payload byte.
	 */
	public final void getDeviceInfo() {
		Logger.debug("[WisePadController] [getDeviceInfo]");
		
		if (deviceConnected) {
			deviceController.getDeviceInfo();
			return;
		}
		
		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceDetector.plugged) {
			onAudioDeviceNotFound();
		} else {
			responseHandler.reset();
			statusRequested = false;
			sendCommand(new DeviceMessage((byte) 0x08, new byte[] { modeByte }));
		}
	}

	/**
	 * Without the delegate, this checks and stores the amount, then either answers a pending
	 * device request or sends command 0x7c to start the amount exchange. It returns false only
	 * when a check fails. Once the input passes, or when the audio device is missing, it returns
	 * true, even if the send was refused and DEVICE_BUSY was reported. With the delegate, it
	 * returns what deviceController.setAmount returns.
	 */
	public final boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
		Logger.debug("[WisePadController] [setAmount] amount : " + amount + ", cashbackAmount : " + cashbackAmount + ", currencyCode : " + currencyCode + ", transactionType : " + transactionType + ", currencyCharacters : " + currencyCharacters);
		
		boolean result = false;
		
		if (deviceConnected) {
			Hashtable<String, Object> parameters = new Hashtable<String, Object>();
			parameters.put("amount", amount);
			parameters.put("cashbackAmount", cashbackAmount);
			parameters.put("currencyCode", currencyCode);
			
			// A type that cannot be converted is reported as INPUT_INVALID and returns false
			// before the delegate is called.
			DeviceTransactionType transactionTypeValue = ParameterConverter.convertTransactionType(transactionType);

			if (transactionTypeValue == null) {
				onError(CommandError.INPUT_INVALID, "");
				return result;
			}

			parameters.put("transactionType", transactionTypeValue);

			if (currencyCharacters != null) {
				parameters.put("currencyCharacters", ParameterConverter.convertCurrencyCharacters(currencyCharacters));
			}
			
			result = deviceController.setAmount(parameters);
			return result;
		}
		
		if (!(CardReaderController.connectionMode == ConnectionMode.AUDIO && !AudioDeviceDetector.plugged)) {
			// A null or empty amount counts as zero, so an omitted cashback passes the later
			// checks.
			if (amount == null || amount.equals("")) {
				amount = "0";
			}
			if (cashbackAmount == null || cashbackAmount.equals("")) {
				cashbackAmount = "0";
			}
			// accept "," as decimal separator
			amount = amount.replaceAll(",", ".");
			cashbackAmount = cashbackAmount.replaceAll(",", ".");
			
			// prepend 0s to currencyCode, up to 4 digits
			while (currencyCode.length() < 4) {
				currencyCode = "0" + currencyCode;
			}
			
			// The padded code must convert to exactly two bytes. "840" becomes "0840" and passes,
			// while a six-character code such as "123456" gives three bytes and is rejected. A
			// conversion exception is reported the same way.
			try {
				// else an exception will be thrown in conversion
				byte[] bytes = HexUtils.hexToBytes(currencyCode);
				if (bytes.length != 2) {
					onError(CommandError.INPUT_INVALID, "");
					return result;
				}
			} catch (Exception e) {
				onError(CommandError.INPUT_INVALID, "");
				return result;
			}
			
			if (transactionType == null) {
				onError(CommandError.INPUT_INVALID, "");
				return result;
			}
			
			// A code missing from the exponent table is rejected in the else branch below, even if
			// it is valid hex.
			if (currencyExponents.containsKey(currencyCode)) {
				int e = currencyExponents.get(currencyCode);
				
				// When currency characters are given, 1 to 3 are accepted. An empty array is an
				// error rather than meaning none.
				if (currencyCharacters != null && (currencyCharacters.length <= 0 || currencyCharacters.length > 3)) {
					onError(CommandError.INPUT_INVALID, "");
					return result;
				}
				
				String regex;
				// For exponent 2 the pattern is \d{1,10}(\.\d{1,2})?, so "12.5" and "1000" match
				// while "12.345", ".5" and "-1" do not. Exponent 0 allows no decimal point at all,
				// so "12.0" fails. The length limit keeps the digits within the 12 that
				// buildAmountCommand pads to.
				if (e > 0) {
					regex = "\\d{1," + (12 - e) + "}(\\.\\d{1," + e + "})?";
				} else {
					regex = "\\d{1,12}";
				}
				
				double amountVal;
				if (Pattern.matches(regex, amount)) {
					amountVal = Double.parseDouble(amount);
				} else {
					onError(CommandError.INPUT_INVALID_FORMAT, "");
					return result;
				}
				
				double cashbackVal;
				if (Pattern.matches(regex, cashbackAmount)) {
					cashbackVal = Double.parseDouble(cashbackAmount);
				} else {
					onError(CommandError.INPUT_INVALID_FORMAT, "");
					return result;
				}

				// GOODS, SERVICES, TRANSFER, PAYMENT and REFUND need a positive amount and no
				// cashback, and CASHBACK needs a positive cashback. Other types, such as INQUIRY,
				// VOID and REVERSAL, skip these checks.
				if (transactionType == TransactionType.GOODS || transactionType == TransactionType.SERVICES || transactionType == TransactionType.TRANSFER || transactionType == TransactionType.PAYMENT || transactionType == TransactionType.REFUND) {
					if (amountVal <= 0) {
						onError(CommandError.INPUT_INVALID, "");
						return result;
					} else if (cashbackVal > 0) {
						onError(CommandError.CASHBACK_NOT_SUPPORTED, "");
						return result;
					}
				} else if (transactionType == TransactionType.CASHBACK) {
					if (cashbackVal <= 0) {
						onError(CommandError.INPUT_INVALID, "");
						return result;
					}
				}
				
				// A zero value is stored as "0", so "0.00" and "000" become the same string. Other
				// values are kept as typed, after the comma replacement.
				if (amountVal == 0) {
					CardReaderController.amount = "0";
				} else {
					// amount has to be valid to reach here
					CardReaderController.amount = amount;
				}
				if (cashbackVal == 0) {
					CardReaderController.cashbackAmount = "0";
				} else {
					CardReaderController.cashbackAmount = cashbackAmount;
				}
				CardReaderController.currencyCode = currencyCode;
				CardReaderController.transactionType = transactionType;
				CardReaderController.currencyCharacters = currencyCharacters;

				if (amountSetPending) { // the device has already requested the amount
					buildAmountCommand();
				} else {
					// No request is pending, so the handler is reset and 0x7c is sent to start the
					// exchange. The device's later amount request is answered by
					// onRequestSetAmount from the stored fields.
					responseHandler.reset();

					if (!sendCommand(new DeviceMessage((byte) 0x7c, new byte[] { modeByte }))) {
						onError(CommandError.DEVICE_BUSY, "");
					}
				}
			} else {
				onError(CommandError.INPUT_INVALID, "");
				return result;
			}
		} else {
			onAudioDeviceNotFound();
		}

		return true;
	}
	
	/**
	 * The delegate path always uses SWIPE_OR_INSERT. The frame path sends 0x7a with modeByte.
	 */
	public final void checkCard() {
		Logger.debug("[WisePadController] [checkCard]");
		
		if (deviceConnected) {
			Hashtable<String, Object> parameters = new Hashtable<String, Object>();
			parameters.put("checkCardMode", DeviceCheckCardMode.SWIPE_OR_INSERT);
			deviceController.checkCard(parameters);
			return;
		}

		if (!(connectionMode == ConnectionMode.AUDIO && !AudioDeviceDetector.plugged)) {
			responseHandler.reset();
			
			if (!sendCommand(new DeviceMessage((byte) 0x7a, new byte[] { modeByte }))) {
				onError(CommandError.DEVICE_BUSY, "");
			}
		} else {
			onAudioDeviceNotFound();
		}
	}
	
	/**
	 * Sends 0x7e with no payload. The outcome arrives through onCommandReceived, which posts the
	 * cancel result for code 0x7e under the acknowledgement statuses it handles.
	 */
	public final void cancelCheckCard() {
		Logger.debug("[WisePadController] [cancelCheckCard]");

		if (deviceConnected) {
			deviceController.cancelCheckCard();
			return;
		}
		
		if (!(connectionMode == ConnectionMode.AUDIO && !AudioDeviceDetector.plugged)) {
			responseHandler.reset();
			
			if (!sendCommand(new DeviceMessage((byte) 0x7e, null))) {
				onError(CommandError.DEVICE_BUSY, "");
			}
		} else {
			onAudioDeviceNotFound();
		}
	}

	/**
	 * Both paths read the same options from data. The delegate path copies the known keys into a
	 * parameter table, converts the option, transaction type, check card mode and currency
	 * characters, and defaults the mode to INSERT. The frame path encodes the options as TLV hex
	 * for command 0x86, or sends only the option byte when deviceIdBytes is below the threshold. A
	 * conversion failure is reported as INPUT_INVALID and nothing is sent.
	 */
	public final void startEmv(Hashtable<String, Object> data) {
		Logger.debug("[WisePadController] [startEmv] data : " + data);
		
		if (deviceConnected) {
			Hashtable<String, Object> parameters = new Hashtable<String, Object>();
			
			EmvOption emvOption;
			// emvOption may be absent, an EmvOption, or one of the strings "", "START" or
			// "START_WITH_FORCE_ONLINE". Anything else is reported as INPUT_INVALID.
			if (data.get("emvOption") == null) { // if never specified
				emvOption = EmvOption.START;
			} else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					onError(CommandError.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(CommandError.INPUT_INVALID, "");
				return;
			}
			switch (emvOption) {
			case START:
				parameters.put("emvOption", DeviceEmvOption.START);
				break;
			case START_WITH_FORCE_ONLINE:
				parameters.put("emvOption", DeviceEmvOption.START_WITH_FORCE_ONLINE);
				break;
			default:
				onError(CommandError.INPUT_INVALID, "");
				return;
			}

			if (data.containsKey("orderID")) {
				parameters.put("orderID", data.get("orderID"));
			}
			
			if (data.containsKey("randomNumber")) {
				parameters.put("randomNumber", data.get("randomNumber"));
			}
			
			if (data.containsKey("epbRandomNumber")) {
				parameters.put("epbRandomNumber", data.get("epbRandomNumber"));
			}
			
			if (data.containsKey("checkCardTimeout")) {
				parameters.put("checkCardTimeout", data.get("checkCardTimeout"));
			}
			if (data.containsKey("pinEntryTimeout")) {
				parameters.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			}
			if (data.containsKey("selectApplicationTimeout")) {
				parameters.put("selectApplicationTimeout", data.get("selectApplicationTimeout"));
			}
			if (data.containsKey("setAmountTimeout")) {
				parameters.put("setAmountTimeout", data.get("setAmountTimeout"));
			}
			if (data.containsKey("onlineProcessTimeout")) {
				parameters.put("onlineProcessTimeout", data.get("onlineProcessTimeout"));
			}
			if (data.containsKey("finalConfirmTimeout")) {
				parameters.put("finalConfirmTimeout", data.get("finalConfirmTimeout"));
			}
			if (data.containsKey("amount")) {
				parameters.put("amount", data.get("amount"));
			}
			if (data.containsKey("cashbackAmount")) {
				parameters.put("cashbackAmount", data.get("cashbackAmount"));
			}
			if (data.containsKey("currencyCode")) {
				parameters.put("currencyCode", data.get("currencyCode"));
			}
			if (data.containsKey("currencyCharacters")) {
				Object object = data.get("currencyCharacters");

				if (object instanceof CurrencyCharacter[]) {
					parameters.put("currencyCharacters", ParameterConverter.convertCurrencyCharacters((CurrencyCharacter[]) object));
				} else {
					onError(CommandError.INPUT_INVALID, "");
					return;
				}
			}
			
			if (data.containsKey("encPinKey")) {
				parameters.put("encPinKey", data.get("encPinKey"));
			}
			if (data.containsKey("encDataKey")) {
				parameters.put("encDataKey", data.get("encDataKey"));
			}
			if (data.containsKey("encMacKey")) {
				parameters.put("encMacKey", data.get("encMacKey"));
			}
			if (data.containsKey("transactionType")) {
				TransactionType transactionTypeObject;
				// A value of another type fails the cast and is reported as INPUT_INVALID before
				// anything reaches the delegate.
				try {
					transactionTypeObject = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					onError(CommandError.INPUT_INVALID, "");
					return;
				}

				DeviceTransactionType transactionTypeValue = ParameterConverter.convertTransactionType(transactionTypeObject);

				if (transactionTypeValue == null) {
					onError(CommandError.INPUT_INVALID, "");
					return;
				}

				parameters.put("transactionType", transactionTypeValue);
			}
			if (data.containsKey("terminalTime")) {
				parameters.put("terminalTime", data.get("terminalTime"));
			}
			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardModeObject;
				try {
					checkCardModeObject = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					onError(CommandError.INPUT_INVALID, "");
					return;
				}

				DeviceCheckCardMode checkCardModeValue = ParameterConverter.convertCheckCardMode(checkCardModeObject);

				if (checkCardModeValue == null) {
					onError(CommandError.INPUT_INVALID, "");
					return;
				}

				parameters.put("checkCardMode", checkCardModeValue);
			} else {
				parameters.put("checkCardMode", DeviceCheckCardMode.INSERT);
			}
			
			if (data.containsKey("enableDisplayText")) {
				parameters.put("enableDisplayText", data.get("enableDisplayText"));
			}
			
			if (data.containsKey("systemRef")) {
				parameters.put("systemRef", data.get("systemRef"));
			}
			if (data.containsKey("transactionNo")) {
				parameters.put("transactionNo", data.get("transactionNo"));
			}
			if (data.containsKey("transactionDate")) {
				parameters.put("transactionDate", data.get("transactionDate"));
			}
			if (data.containsKey("voidType")) {
				parameters.put("voidType", data.get("voidType"));
			}
			if (data.containsKey("authCode")) {
				parameters.put("authCode", data.get("authCode"));
			}
			
			deviceController.startEmv(parameters);
			return;
		}

		if (!(connectionMode == ConnectionMode.AUDIO && !AudioDeviceDetector.plugged)) {
			responseHandler.reset();
			
			EmvOption emvOption;
			if (data.get("emvOption") == null) { // if never specified
				emvOption = EmvOption.START;
			} else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					onError(CommandError.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(CommandError.INPUT_INVALID, "");
				return;
			}
			
			// If deviceIdBytes is at or above the bytes of "0338", the extended start command
			// with TLV parameters is sent. A lower or null value gets the two-byte form, which
			// drops every option except emvOption.
			int compareResult = compareBytes(deviceIdBytes, HexUtils.hexToBytes("0338"));

			boolean result;
			if (compareResult >= 0) {
				// The TLV string starts with DF39 carrying 100, whatever options are set. Each
				// optional entry is appended only when its key maps to a non-null value, in the
				// order below.
				String tlv = ParameterConverter.encodeTlv(100, "DF39");
				String tlvData = "";
				tlvData += tlv;

				// Inside this try, a null from encodeTlv or any exception ends as INPUT_INVALID
				// with nothing sent. That includes a ClassCastException from the String length
				// checks below.
				try {
					Object object = data.get("checkCardTimeout");
					if (object != null) {
						String tlv1 = ParameterConverter.encodeTlv(object, "DF60");
						if (tlv1 == null) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						tlvData += tlv1;
					}
					
					object = data.get("pinEntryTimeout");
					if (object != null) {
						String tlv1 = ParameterConverter.encodeTlv(object, "DF61");
						if (tlv1 == null) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						tlvData += tlv1;
					}
					
					object = data.get("selectApplicationTimeout");
					if (object != null) {
						String tlv1 = ParameterConverter.encodeTlv(object, "DF64");
						if (tlv1 == null) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						tlvData += tlv1;
					}
					
					object = data.get("setAmountTimeout");
					if (object != null) {
						String tlv1 = ParameterConverter.encodeTlv(object, "DF65");
						if (tlv1 == null) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						tlvData += tlv1;
					}
					
					object = data.get("onlineProcessTimeout");
					if (object != null) {
						String tlv1 = ParameterConverter.encodeTlv(object, "DF67");
						if (tlv1 == null) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						tlvData += tlv1;
					}
					
					object = data.get("finalConfirmTimeout");
					if (object != null) {
						String tlv1 = ParameterConverter.encodeTlv(object, "DF68");
						if (tlv1 == null) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						tlvData += tlv1;
					}
					
					object = data.get("systemRef");
					if (object != null) {
						String tlv1 = ParameterConverter.encodeTlv(object, "DF8236");
						if (tlv1 == null) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						// systemRef must be exactly 24 characters, transactionDate 4 and authCode
						// 12. The length is checked after encoding, and a non-String value fails
						// at the cast.
						if (((String) object).length() != 24) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						tlvData += tlv1;
					}
					
					object = data.get("transactionNo");
					if (object != null) {
						String tlv1 = ParameterConverter.encodeTlv(object, "DF826C");
						if (tlv1 == null) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						tlvData += tlv1;
					}
					
					object = data.get("transactionDate");
					if (object != null) {
						String tlv1 = ParameterConverter.encodeTlv(object, "DF826D");
						if (tlv1 == null) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						if (((String) object).length() != 4) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						tlvData += tlv1;
					}
					
					object = data.get("voidType");
					if (object != null) {
						String tlv1 = ParameterConverter.encodeTlv(object, "DF8234");
						if (tlv1 == null) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						tlvData += tlv1;
					}
					
					object = data.get("authCode");
					if (object != null) {
						String tlv1 = ParameterConverter.encodeTlv(object, "DF8235");
						if (tlv1 == null) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						if (((String) object).length() != 12) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						tlvData += tlv1;
					}
					
					object = data.get("checkCardMode");
					if (object != null) {
						String tlv1 = ParameterConverter.encodeTlv(object, "DF0E"); // check card mode
						if (tlv1 == null) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						tlvData += tlv1;
					}
					
					Object amountValue = data.get("amount");
					Object cashbackValue = data.get("cashbackAmount");
					// When either amount is given, the amount, cashback, currency code and
					// transaction type go into one combined entry. A currency code or type given
					// without an amount adds nothing.
					if (amountValue != null || cashbackValue != null) {
						String amountTlv = ParameterConverter.encodeAmountTlv(amountValue, cashbackValue, data.get("currencyCode"), data.get("transactionType"));
						
						if (amountTlv == null) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						
						tlvData += amountTlv;
					}
					
					object = data.get("currencyCharacters");
					if (object != null) {
						String tlv1 = ParameterConverter.encodeTlv(object, "DF32");
						if (tlv1 == null) {
							onError(CommandError.INPUT_INVALID, "");
							return;
						}
						tlvData += tlv1;
					}
				} catch (Exception e) {
					onError(CommandError.INPUT_INVALID, "");
					return;
				}

				byte[] tlvBytes = HexUtils.hexToBytes(tlvData);
				// The payload is modeByte, then the option byte (0x00 for START, 0x01 for force
				// online), then the TLV bytes. For example, 10 TLV bytes give a 12-byte payload.
				byte[] payload = new byte[tlvBytes.length + 2]; // extra space at beginning
				System.arraycopy(tlvBytes, 0, payload, 2, tlvBytes.length);
				payload[0] = modeByte;
				
				if (emvOption == EmvOption.START) {
					payload[1] = (byte) 0x00;
					result = sendCommand(new DeviceMessage((byte) 0x86, payload));
				} else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
					payload[1] = (byte) 0x01;
					result = sendCommand(new DeviceMessage((byte) 0x86, payload));
				} else {
					onError(CommandError.INPUT_INVALID, "");
					return;
				}
			} else {
				// No option is checked on this path, so a malformed systemRef, for example, raises
				// no error here.
				if (emvOption == EmvOption.START) {
					result = sendCommand(new DeviceMessage((byte) 0x86, new byte[] { modeByte, 0x00 }));
				} else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
					result = sendCommand(new DeviceMessage((byte) 0x86, new byte[] { modeByte, 0x01 }));
				} else {
					onError(CommandError.INPUT_INVALID, "");
					return;
				}
			}
			
			// A refused send becomes DEVICE_BUSY. Validation failures have already returned before
			// this point.
			if (!result) {
				onError(CommandError.DEVICE_BUSY, "");
			}
		} else {
			onAudioDeviceNotFound();
		}
	}

	/**
	 * The zero-based index is sent as index + 1, which leaves 0x00 free for
	 * cancelSelectApplication on the same command code. With three applications, index 2 goes out
	 * as 0x03, while index 3 reports INPUT_OUT_OF_RANGE and then cancels the selection.
	 */
	public final void selectApplication(final int index) {
		Logger.debug("[WisePadController] [selectApplication] index : " + index);
		
		if (deviceConnected) {
			deviceController.selectApplication(index);
			return;
		}
		
		if (!(connectionMode == ConnectionMode.AUDIO && !AudioDeviceDetector.plugged)) {
			if (index >= 0 && index < selectableAppCount) {
				byte[] data = new byte[] { (byte) (index + 1) };
				if (!sendCommand(new DeviceMessage((byte) 0x06, data))) {
					onError(CommandError.DEVICE_BUSY, "");
				}
			} else {
				onError(CommandError.INPUT_OUT_OF_RANGE, "");
				cancelSelectApplication();
			}
		} else {
			onAudioDeviceNotFound();
		}
	}
	
	public final void cancelSelectApplication() {
		Logger.debug("[WisePadController] [cancelSelectApplication]");
		
		if (deviceConnected) {
			deviceController.cancelSelectApplication();
			return;
		}
		
		if (!(connectionMode == ConnectionMode.AUDIO && !AudioDeviceDetector.plugged)) {
			if (!sendCommand(new DeviceMessage((byte) 0x06, new byte[] { 0x00 }))) {
				onError(CommandError.DEVICE_BUSY, "");
			}
		} else {
			onAudioDeviceNotFound();
		}
	}
	
	/**
	 * true is encoded as 0x00 and false as 0x01. The final-confirm and verify-ID replies below use
	 * the same zero-means-positive encoding.
	 */
	public final void sendServerConnectivity(boolean isConnected) {
		Logger.debug("[WisePadController] [sendServerConnectivity] isConnected : " + isConnected);
		
		if (deviceConnected) {
			deviceController.sendServerConnectivity(isConnected);
		} else {
			if (!(connectionMode == ConnectionMode.AUDIO && !AudioDeviceDetector.plugged)) {
				if (!sendCommand(new DeviceMessage((byte) 0x0c, new byte[] { (byte) (isConnected ? 0x00 : 0x01) }))) {
					onError(CommandError.DEVICE_BUSY, "");
				}
			} else {
				onAudioDeviceNotFound();
			}
		}
	}
	
	/**
	 * resultTable is hex text and is sent as raw bytes. A null table sends the command with no
	 * payload.
	 */
	public final void sendOnlineProcessResult(String resultTable) {
		Logger.debug("[WisePadController] [sendOnlineProcessResult] tlv : " + resultTable);
		
		if (deviceConnected) {				
			deviceController.sendOnlineProcessResult(resultTable);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceDetector.plugged) {
			onAudioDeviceNotFound();
		} else {
			if (resultTable == null) {
				if (!sendCommand(new DeviceMessage((byte) 0x12, null))) {
					onError(CommandError.DEVICE_BUSY, "");
				}
			} else {

				if (!sendCommand(new DeviceMessage((byte) 0x12, HexUtils.hexToBytes(resultTable)))) {
					onError(CommandError.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Expects exactly 12 characters. Each pair is parsed as a decimal number and stored as that
	 * byte value, not read as hex: "112233445566" yields 11, 22, 33, 44, 55 and 66, that is 0x0B,
	 * 0x16 and so on. A non-numeric pair makes parseInt throw and is reported as
	 * INPUT_INVALID_FORMAT.
	 */
	public final void sendTerminalTime(String terminalTime) {
		Logger.debug("[WisePadController] [sendTerminalTime] terminalTime : " + terminalTime);

		if (deviceConnected) {
			deviceController.sendTerminalTime(terminalTime);
			return;
		}

		if (connectionMode == ConnectionMode.AUDIO && !AudioDeviceDetector.plugged) {
			onAudioDeviceNotFound();
		} else {
			if (terminalTime.length() != 12) {
				onError(CommandError.INPUT_INVALID_FORMAT, "");
				return;
			}

			byte[] terminalTimeBytes;
			try {
				terminalTimeBytes = new byte[(terminalTime.length() / 2)];

				for (int i = 0; i < (terminalTime.length() - 1); i = i + 2) {
					int value = Integer.parseInt(terminalTime.substring(i, i + 2));
					terminalTimeBytes[(i / 2)] = (byte) value;
				}
			} catch (Exception e) {
				onError(CommandError.INPUT_INVALID_FORMAT, "");
				return;
			}

			if (!sendCommand(new DeviceMessage((byte) 0x80, terminalTimeBytes))) {
				onError(CommandError.DEVICE_BUSY, "");
			}
		}
	}

	public final void sendFinalConfirmResult(boolean isConfirmed) {
		Logger.debug("[WisePadController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed);
		
		if (deviceConnected) {
			deviceController.sendFinalConfirmResult(isConfirmed);
			return;
		}
		
		if (!(connectionMode == ConnectionMode.AUDIO && !AudioDeviceDetector.plugged)) {
			if (isConfirmed) {
				if (!sendCommand(new DeviceMessage((byte) 0x24, new byte[1]))) { // yes
					onError(CommandError.DEVICE_BUSY, "");
				}
			} else {
				if (!sendCommand(new DeviceMessage((byte) 0x24, new byte[] { 0x01 }))) { // no
					onError(CommandError.DEVICE_BUSY, "");
				}
			}
		} else {
			onAudioDeviceNotFound();
		}
	}

	public final void sendVerifyIDResult(boolean isSuccess) {
		Logger.debug("[WisePadController] [sendVerifyIDResult] isSuccess : " + isSuccess);
		
		if (deviceConnected) {				
			deviceController.sendVerifyIDResult(isSuccess);
			return;
		}
		
		if (!(connectionMode == ConnectionMode.AUDIO && !AudioDeviceDetector.plugged)) {
			if (isSuccess) {
				if (!sendCommand(new DeviceMessage((byte) 0x44, new byte[1]))) { // pass
					onError(CommandError.DEVICE_BUSY, "");
				}
			} else {
				if (!sendCommand(new DeviceMessage((byte) 0x44, new byte[] { 0x01 }))) { // fail
					onError(CommandError.DEVICE_BUSY, "");
				}
			}
		} else {
			onAudioDeviceNotFound();
		}

	}

	/**
	 * The request flag is set only when sendCommand accepts 0x2c. After a refused send,
	 * onReturnEmvCardDataResult keeps routing replies as card data.
	 */
	public final void getEmvCardNumber() {
		Logger.debug("[WisePadController] [getEmvCardNumber]");
		
		if (deviceConnected) {				
			deviceController.getEmvCardNumber();
			return;
		}
		
		if (!(connectionMode == ConnectionMode.AUDIO && !AudioDeviceDetector.plugged)) {
			responseHandler.reset();
			
			if (!sendCommand(new DeviceMessage((byte) 0x2c, new byte[] { modeByte }))) {
				onError(CommandError.DEVICE_BUSY, "");
			} else {
				emvCardNumberRequested = true;
			}
		} else {
			onAudioDeviceNotFound();
		}
	}

	/**
	 * data is hex text whose length must be a multiple of 16 characters. An empty string passes
	 * and leaves an empty buffer, for which sendNextDataBlock sends nothing. blockIndex is reset
	 * so the new request starts at block 0. The response handler is reset before the length check,
	 * even when the check then fails.
	 */
	public final void encryptData(String data) {
		Logger.debug("[WisePadController] [encryptData]");

		if (deviceConnected) {				
			Hashtable<String, Object> parameters = new Hashtable<String, Object>();
			parameters.put("data", data);
			deviceController.encryptData(parameters);
			return;
		}
		
		if (!(connectionMode == ConnectionMode.AUDIO && !AudioDeviceDetector.plugged)) {
			responseHandler.reset();
			
			if (data.length() % 16 != 0) {
				onError(CommandError.INPUT_INVALID, "");
				return;
			}
			
			dataToEncrypt = HexUtils.hexToBytes(data);
			blockIndex = 0;
			sendNextDataBlock();
		} else {
			onAudioDeviceNotFound();
		}
	}

	/**
	 * Public static access to connectionMode, the same value getConnectionMode returns.
	 */
	public static ConnectionMode getConnectionModeStatic() {
		return connectionMode;
	}

	/**
	 * Starts only from NONE. The mode becomes BLUETOOTH_2 before connectV2 runs, so from then on
	 * sendCommand and onCommandReceived use the Bluetooth path. From any other mode an error is
	 * reported and the current link is kept.
	 */
	public final void connectBluetoothV2(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
		Logger.trace("[WisePadController] [internalFunction1] bluetoothDevice : " + bluetoothDevice + ", bluetoothSocket : " + bluetoothSocket);
		
		if (connectionMode == ConnectionMode.NONE) {
			connectionMode = ConnectionMode.BLUETOOTH_2;
			bluetoothController.connectV2(bluetoothDevice, bluetoothSocket);
		} else if (connectionMode == ConnectionMode.AUDIO) {
			onError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			onError(CommandError.BTV2_ALREADY_STARTED, "");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			onError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Disconnects the currently connected Bluetooth link.
	 */
	public final void disconnect() {
		Logger.debug("[WisePadController] [disconnect]");
		
		// In Bluetooth classic mode, a connected delegate is disconnected first, then the link,
		// and the mode returns to NONE. Audio and serial modes report
		// INVALID_FUNCTION_IN_CURRENT_MODE, and NONE reports COMM_LINK_UNINITIALIZED.
		if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			if (connectionMode == ConnectionMode.BLUETOOTH_2) {
				if (deviceConnected) {
					deviceController.disconnectBluetoothV2();
				}
				
				bluetoothController.disconnectV2();
				connectionMode = ConnectionMode.NONE;
			} else if (connectionMode == ConnectionMode.AUDIO) {
				onError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
				onError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else if (connectionMode == ConnectionMode.SERIAL) {
				onError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else {
				onError(CommandError.COMM_LINK_UNINITIALIZED, "");
			}
		} else if (connectionMode == ConnectionMode.AUDIO) {
			onError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			// Bluetooth LE needs API level 18 or later and the BLE system feature. If this outer
			// check fails, the call returns without closing the link or posting an error.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				PackageManager packageManager = appContext.getPackageManager();
				if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					if (connectionMode == ConnectionMode.BLUETOOTH_4) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							packageManager = appContext.getPackageManager();
							if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
								if (deviceConnected) {
									deviceController.disconnectBluetoothV4();
								}
								bluetoothController.disconnectV4();
								connectionMode = ConnectionMode.NONE;
							} else {
								onError(CommandError.BTV4_NOT_SUPPORTED, "");
							}
						} else {
							onError(CommandError.BTV4_NOT_SUPPORTED, "");
						}
					} else if (connectionMode == ConnectionMode.AUDIO) {
						onError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
					} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
						onError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
					} else if (connectionMode == ConnectionMode.SERIAL) {
						onError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
					} else {
						onError(CommandError.COMM_LINK_UNINITIALIZED, "");
					}
				}
			}
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else {
			onError(CommandError.COMM_LINK_UNINITIALIZED, "");
		}
	}

	/**
	 * Starts only from NONE, and only on API level 18 or later with the BLE feature. Otherwise
	 * BTV4_NOT_SUPPORTED is reported and the mode stays NONE. The gatt, characteristic, receive
	 * pipe and lock are passed unchanged to connectV4.
	 */
	public final void connectBluetoothV4(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, BleReceivePipe receivePipe, Object lock) {
		Logger.trace("[WisePadController] [internalFunction2] bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " + bluetoothGattCharacteristic + ", receivePipe : " + receivePipe + ", lock : " + lock);
		
		if (connectionMode == ConnectionMode.NONE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				connectionMode = ConnectionMode.BLUETOOTH_4;
				bluetoothController.connectV4(bluetoothGatt, bluetoothGattCharacteristic, receivePipe, lock);
			} else {
				onError(CommandError.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionMode.AUDIO) {
			onError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			onError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			onError(CommandError.BTV4_ALREADY_STARTED, "");
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}
	
	/**
	 * Static helper that needs no instance or connection; TlvParser.decode does the parsing.
	 */
	public static Hashtable<String, String> decodeTlv(String tlvData) {
	    return TlvParser.decode(tlvData);
	}
	
}
