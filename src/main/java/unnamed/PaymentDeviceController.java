/*
 * Drives a card-reading payment terminal over an audio link, or through a delegate controller, and
 * reports every outcome to a listener. Each public request first checks the connection mode, the
 * released state, device presence and the busy flag, then hands the work to a new worker thread.
 * Device replies come back through handleResponse() and onCommandReceived(). These route status
 * codes to retries, errors or follow-up chunk sends, and pass message data to the response parser.
 * Results reach the listener through callbacks posted to the handler, which runs them on the
 * thread that built the controller. Nearly all state lives in static fields that the constructor
 * resets, so only the latest controller's state is live.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

class PaymentDeviceController {
	/**
	 * Bytes queued by sendData(). sendDataChunk() copies the window at chunkIndex*240 out of them.
	 */
	static byte[] dataPayload;
	/**
	 * Payload for sendCommandChunk(). handleResponse() calls that method when a command 104 reply
	 * arrives with status -11, or with any status it does not handle earlier.
	 */
	static byte[] commandPayload;
	/**
	 * Sorted keys of the APDU batch table, index-aligned with apduCommands. The response handlers
	 * use them to file each reply under the key its command came from.
	 */
	private static int[] apduKeys;
	static String[] apduCommands;
	/**
	 * Position of the next entry in apduCommands. sendApduBatch() zeroes it and onApduResponse()
	 * advances it once per reply.
	 */
	static int apduIndex;
	static int extraApduIndex;
	/**
	 * Replies of the current batch, keyed by the entries of apduKeys. The whole table goes to the
	 * listener when the batch ends or when a reply does not end in 9000.
	 */
	private static Hashtable apduResponses;
	/**
	 * Chooses which of two ICC result callbacks notifyIccResult() posts.
	 */
	static boolean alternateIccResult;
	protected static DeviceListener listener;
	protected static DelegateController delegate;
	protected static Hashtable apduTable;
	protected static String[] extraApduCommands;
	static Context context;
	static Handler handler;
	static CommandChannel commandChannel;
	static AudioEngine audioEngine;
	static ResponseParser responseParser;
	private static HeadsetPlugReceiver headsetReceiver;
	/**
	 * Monitor shared by ensureHandshake(), which waits on it, and by setHandshakeResponse(),
	 * handleResponse() and notifyError(), which wake it.
	 */
	protected static final Object lock = new Object();
	protected static byte[] configBytes = {67, 66, 47, 78, 111, 80, 97};
	static boolean autoVolumeEnabled = false;
	/**
	 * Null until a handshake reply is known. Once it is set, ensureHandshake() returns true
	 * without sending command 80 again. The constructor clears it, so each new controller
	 * handshakes anew.
	 */
	protected static byte[] handshakeResponse = null;
	/**
	 * When true, entry points skip the local released, presence and busy checks, and several
	 * forward straight to the delegate.
	 */
	protected static boolean useDelegate = false;
	/**
	 * While set, the next calibration result is not reported but starts calibration on the
	 * delegate. stopAudio() and release() also leave a running operation unaborted while it is
	 * set.
	 */
	protected static boolean calibrationPending = false;
	/**
	 * When set, stopAudio() skips the OTA call, and in local mode it leaves connectionMode at
	 * AUDIO after stopping the channel and the audio engine.
	 */
	protected static boolean keepAudioOnStop = false;
	protected static double calibrationProgress = 0.0;
	/**
	 * Music-stream volume read in the constructor before any change, and put back by release().
	 */
	private static int savedVolume = 0;
	/**
	 * Set by cancelCommunication() and cleared by sendCommand(). While it is set, handleResponse()
	 * and onCommandReceived() drop everything the device sends.
	 */
	private static boolean cancelled = false;
	/**
	 * Number of applications last offered through notifySelectApplication(). It stays -1 until
	 * then, so selectApplication() rejects every index before a list arrives.
	 */
	private static int applicationCount = -1;
	/**
	 * Set by requestAmount() when the device asks for an amount that has not been given yet.
	 * setAmount() then sends the amount as soon as it validates.
	 */
	static boolean awaitingAmount = false;
	/**
	 * Amount fields read by buildAmountData(). setAmount() or startEmv() fill them after
	 * validation: digits with an optional '.' fraction, and a 4-hex-digit currency.
	 */
	static String amount = "0";
	static String cashbackAmount = "0";
	static String currencyCode = "";
	static TransactionType transactionType = null;
	/**
	 * Which 240-byte window the chunk senders copy. sendData() resets it to 0.
	 */
	static int chunkIndex = 0;
	protected static boolean stateFlag = false;
	/**
	 * Set when a reply carries status -16 and DeviceSettings.busy is clear. sendCommand() and
	 * every handleResponse() call clear it first.
	 */
	protected static boolean receivedBusy = false;
	protected static final byte[] headerBytes = {-30, -104, -30, 49};
	/**
	 * The only instance field. It is NONE until startAudio() or startAudioWithHandshake() switches
	 * it to AUDIO, and most entry points refuse to run while it is NONE.
	 */
	private ConnectionMode connectionMode = ConnectionMode.NONE;

	static {
		PaymentDeviceController.class.getName();
	}

	/**
	 * Clears the pending-amount flag, so a later setAmount() only stores the amount instead of
	 * also sending it.
	 */
	static void clearAwaitingAmount(boolean value) {
		awaitingAmount = false;
	}

	/**
	 * Forgets the stored transaction type, so the next requestAmount() asks the listener instead
	 * of sending a stored amount.
	 */
	static void clearTransactionType(TransactionType type) {
		transactionType = null;
	}

	static void ignoreData(byte[] data) {}

	/**
	 * Every field set here is static, so building a controller resets the shared state of any
	 * earlier one and points DeviceSettings and HexUtils at this instance. reloadSettings() runs
	 * before this controller's channel and engine are created; on a first controller both are
	 * still null, so nothing is applied.
	 */
	protected PaymentDeviceController(Context ctx, DeviceListener deviceListener) {
		context = ctx.getApplicationContext();
		listener = deviceListener;
		reloadSettings(false);
		Logger.init();
		HexUtils.controller = this;
		// A Handler built without a looper binds to the calling thread's looper, so every notify*
		// callback runs on the thread that constructed the controller.
		handler = new Handler();
		commandChannel = new CommandChannel(this, ctx);
		audioEngine = new AudioEngine(this);
		responseParser = new ResponseParser(this);
		handshakeResponse = null;
		useDelegate = false;
		calibrationPending = false;
		calibrationProgress = 0.0;
		cancelled = false;
		autoVolumeEnabled = false;
		applicationCount = -1;
		awaitingAmount = false;
		amount = "";
		cashbackAmount = "";
		currencyCode = "";
		transactionType = null;
		dataPayload = null;
		chunkIndex = 0;
		stateFlag = false;
		receivedBusy = false;
		apduTable = null;
		extraApduCommands = null;
		apduKeys = null;
		apduCommands = null;
		apduIndex = 0;
		extraApduIndex = 0;
		apduResponses = null;
		alternateIccResult = false;
		DeviceSettings.controller = this;
		DeviceSettings.commandChannel = commandChannel;
		DeviceSettings.audioEngine = audioEngine;
		DeviceSettings.context = ctx;
		// A receiver left by an earlier controller is unregistered before the new one replaces it.
		// The exception is swallowed because unregisterReceiver throws for a receiver that is no
		// longer registered.
		if (headsetReceiver != null) {
			try {
				context.unregisterReceiver(headsetReceiver);
			} catch (Exception e) {
			}
		}
		// Read before any volume change so that release() can restore it.
		savedVolume = ((AudioManager) context.getSystemService("audio")).getStreamVolume(AudioManager.STREAM_MUSIC);
		IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
		headsetReceiver = new HeadsetPlugReceiver(this, this, (byte) 0);
		// Registering the plug receiver also marks the controller as live, because
		// ensureNotDeleted() treats a null receiver as released.
		context.registerReceiver(headsetReceiver, filter);
	}

	/**
	 * Compares the arrays as unsigned values, byte by byte, over the length of first; second must
	 * be at least that long. A null first gives -1. Example: {0x01, 0xFF} against {0x02, 0x00}
	 * returns -1 at the first byte. {0x80} against {0x7F} returns 1, although signed Java bytes
	 * would order them the other way.
	 */
	static int compareUnsigned(byte[] first, byte[] second) {
		int result = 0;
		if (first != null) {
			for (int index = 0; index < first.length; index++) {
				if ((first[index] & 0xff) > (second[index] & 0xff)) {
					return 1;
				}
				if ((first[index] & 0xff) < (second[index] & 0xff)) {
					return -1;
				}
			}
			return result;
		}
		return -1;
	}

	/**
	 * Reloads settings without a full reset, just as the private overload does with false.
	 */
	static void reloadSettings(PaymentDeviceController controller, boolean value) {
		reloadSettings(false);
	}

	/**
	 * Snapshots the output and input settings before DeviceSettings.reload(). It then re-applies
	 * only the setting that changed, and only on an engine or channel that already exists.
	 * resetSettings() is the caller that passes true.
	 */
	private static void reloadSettings(boolean value) {
		int outputSetting = DeviceSettings.outputSetting;
		boolean inputSetting = DeviceSettings.inputSetting;
		DeviceSettings.reload(value);
		if (audioEngine != null && outputSetting != DeviceSettings.outputSetting) {
			audioEngine.applyOutputSetting();
		}
		if (commandChannel != null && inputSetting != DeviceSettings.inputSetting) {
			commandChannel.applyInputSetting();
		}
	}

	/**
	 * Only release() nulls headsetReceiver, so null here means the controller was released. The
	 * mode is reset before the exception, so later calls also see NONE.
	 */
	private void ensureNotDeleted() {
		if (headsetReceiver == null) {
			connectionMode = ConnectionMode.NONE;
			throw new IllegalStateException("EmvSwipeController has been deleted already");
		}
	}

	/**
	 * Sets the music stream for the audio link, and on one device model forces it to 0 first. With
	 * delayVolumeChange set, the change is left to a task that runs 300 ms later. On another model
	 * the stream is muted, and a retry is posted if the mute did not stick. Otherwise it is set to
	 * the maximum minus volumeOffset; for example, max 15 and offset 2 give 13. A retry task is
	 * posted when the read-back differs.
	 */
	final void applyVolume() {
		AudioManager audioManager = (AudioManager) context.getSystemService("audio");
		if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
		if (DeviceSettings.delayVolumeChange) {
			handler.postDelayed(new DelayedVolumeTask(this, audioManager), 300L);
		} else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
				handler.post(new MuteVolumeRetryTask(this, audioManager));
			}
		} else {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - DeviceSettings.volumeOffset, 0);
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - DeviceSettings.volumeOffset) {
				handler.post(new VolumeRetryTask(this, audioManager));
			}
		}
	}

	/**
	 * Creation runs on the handler thread while this thread polls every 10 ms until the delegate
	 * is set and the signal reports ready, then waits a further 500 ms. The handler belongs to the
	 * constructing thread, so a call from that same thread would stop the posted task from ever
	 * running and the loop would never end. An interrupt only prints its trace, and polling
	 * continues.
	 */
	protected final void createDelegate(Hashtable hashtable) {
		delegate = null;
		DelegateReadySignal signal = new DelegateReadySignal(this);
		handler.post(new CreateDelegateTask(this, signal, hashtable));
		// Blocks until the delegate exists and has signalled that it is ready
		while (delegate == null || !signal.ready) {
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the audio error count, the busy flag and the cancelled flag before each send, so
	 * replies to this command are no longer dropped. A false return is reported as DEVICE_BUSY by
	 * the callers shown here.
	 */
	protected static boolean sendCommand(DeviceMessage message) {
		audioEngine.errorCount = 0;
		receivedBusy = false;
		cancelled = false;
		return commandChannel.send(message);
	}

	/**
	 * Queues a synthetic reply for the given command with status 0.
	 */
	protected static void enqueueResponse(byte command) {
		commandChannel.enqueue((DeviceFrame) new DeviceResponse(command, (byte) 0));
	}

	/**
	 * Queues a synthetic reply with status -14, which handleResponse() treats as a request to
	 * retry.
	 */
	protected static void enqueueBusyResponse(byte command) {
		commandChannel.enqueue((DeviceFrame) new DeviceResponse(command, (byte) -14));
	}

	/**
	 * Routes a reply by its status, and does nothing while cancelled is set. While
	 * DeviceSettings.busy is set, only status -12 has an effect: it triggers a retry. Otherwise
	 * -16 only sets receivedBusy, -14 retries, and -12 is dropped. Every other status reaches
	 * commandChannel.handleResponse(); -15 and -13 report an error first.
	 */
	protected final void handleResponse(DeviceResponse response) {
		receivedBusy = false;
		if (!cancelled) {
			if (DeviceSettings.busy) {
				if (response.getStatus() == -12) {
					commandChannel.retry();
				}
			} else if (response.getStatus() == -16) {
				receivedBusy = true;
			} else if (response.getStatus() == -14) {
				commandChannel.retry();
			} else {
				if (response.getStatus() == -15) {
					// A -15 reply that arrives while no handshake is stored completes the
					// handshake. It is passed to the channel, a three-zero-byte value is stored,
					// and the waiter in ensureHandshake() is woken.
					if (handshakeResponse == null) {
						commandChannel.handleResponse(response);
						handshakeResponse = HexUtils.hexToBytes("000000");
						synchronized (lock) {
							lock.notify();
							return;
						}
					}
					// Later -15 replies report CMD_NOT_AVAILABLE only when they answer the command
					// still pending; the rest are ignored.
					if (commandChannel.getPendingCommand() != response.getCommand()) {
						return;
					}
					notifyError(CommandError.CMD_NOT_AVAILABLE, "");
				} else if (response.getStatus() == -13) {
					notifyError(CommandError.TIMEOUT, "");
				} else {
					if (response.getStatus() == -12) {
						return;
					}
					// Status -11 reports a low battery, still passes the reply on, and runs the
					// same per-command follow-up as a normal reply.
					if (response.getStatus() == -11) {
						notifyBatteryLow(BatteryLevel.LOW);
						commandChannel.handleResponse(response);
						if (response.getCommand() == 122) {
							notifyWaitingForCard(CheckCardMode.SWIPE_OR_INSERT);
							return;
						}
						if (response.getCommand() == 126) {
							notifyCardPresence(true);
							return;
						}
						if (response.getCommand() == 104) {
							sendCommandChunk();
						}
						return;
					}
					// Status -10 reports a critically low battery and skips the per-command
					// follow-ups, but the reply still reaches the channel.
					if (response.getStatus() == -10) {
						notifyBatteryLow(BatteryLevel.CRITICALLY_LOW);
					} else if (response.getCommand() == 122) {
						notifyWaitingForCard(CheckCardMode.SWIPE_OR_INSERT);
					} else if (response.getCommand() == 126) {
						notifyCardPresence(true);
					} else if (response.getCommand() == 104) {
						sendCommandChunk();
					}
				}
				commandChannel.handleResponse(response);
			}
		}
	}

	/**
	 * Sends the stored amount on a new thread, after checking that the device is plugged in and
	 * that no operation is running.
	 */
	private void sendAmount() {
		if (!headsetReceiver.connected) {
			notifyNoDevice();
		} else if (DeviceSettings.busy) {
			notifyError(CommandError.DEVICE_BUSY, "");
		} else {
			new Thread(new SendAmountTask(this)).start();
		}
	}

	/**
	 * Encodes amount, cashback amount, currency code and a transaction type byte.
	 * Each amount is padded to 12 digits using the currency's decimal places.
	 */
	protected static byte[] buildAmountData() {
		String amountText = amount;
		String cashbackText = cashbackAmount;
		String currency = currencyCode;
		TransactionType type = transactionType;
		int decimals;
		// Currencies missing from the exponent table default to 2 decimal places.
		if (TypeMapper.currencyExponents.containsKey(currency)) {
			decimals = (Integer) TypeMapper.currencyExponents.get(currency);
		} else {
			decimals = 2;
		}
		int dotIndex = amountText.indexOf(".");
		String amountFraction = "";
		String amountWhole;
		if (dotIndex != -1) {
			amountWhole = amountText.substring(0, dotIndex);
			amountFraction = amountText.substring(dotIndex + 1);
		} else {
			amountWhole = amountText;
		}
		// Example with 2 decimals: "12.5" splits into "12" and "5", which are padded to
		// "0000000012" and "50". The resulting twelve digits are packed by hexToBytes two per byte
		// into 6 bytes: 00 00 00 00 12 50. A fraction longer than the decimal count is not cut
		// here; the validation patterns of setAmount() and startEmv() prevent one.
		for (; amountWhole.length() < 12 - decimals; amountWhole = "0" + amountWhole) {}
		for (; amountFraction.length() < decimals; amountFraction = amountFraction + "0") {}
		byte[] amountBytes = HexUtils.hexToBytes(amountWhole + amountFraction);
		int cashbackDotIndex = cashbackText.indexOf(".");
		String cashbackFraction = "";
		String cashbackWhole;
		if (cashbackDotIndex != -1) {
			cashbackWhole = cashbackText.substring(0, cashbackDotIndex);
			cashbackFraction = cashbackText.substring(cashbackDotIndex + 1);
		} else {
			cashbackWhole = cashbackText;
		}
		for (; cashbackWhole.length() < 12 - decimals; cashbackWhole = "0" + cashbackWhole) {}
		for (; cashbackFraction.length() < decimals; cashbackFraction = cashbackFraction + "0") {}
		byte[] cashbackBytes = HexUtils.hexToBytes(cashbackWhole + cashbackFraction);
		// The layout is 6 amount bytes, 6 cashback bytes, the currency bytes and one type byte.
		// INQUIRY sends zeros for both amounts, and a type outside these branches yields an empty
		// array.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] currencyBytes = HexUtils.hexToBytes(currency);
		if (type == TransactionType.GOODS) {
			stream.write(amountBytes, 0, amountBytes.length);
			stream.write(cashbackBytes, 0, cashbackBytes.length);
			stream.write(currencyBytes, 0, currencyBytes.length);
			stream.write(4);
		} else if (type == TransactionType.SERVICES) {
			stream.write(amountBytes, 0, amountBytes.length);
			stream.write(cashbackBytes, 0, cashbackBytes.length);
			stream.write(currencyBytes, 0, currencyBytes.length);
			stream.write(8);
		} else if (type == TransactionType.CASHBACK) {
			stream.write(amountBytes, 0, amountBytes.length);
			stream.write(cashbackBytes, 0, cashbackBytes.length);
			stream.write(currencyBytes, 0, currencyBytes.length);
			stream.write(2);
		} else if (type == TransactionType.INQUIRY) {
			stream.write(new byte[6], 0, 6);
			stream.write(new byte[6], 0, 6);
			stream.write(currencyBytes, 0, currencyBytes.length);
			stream.write(6);
		} else if (type == TransactionType.TRANSFER) {
			stream.write(amountBytes, 0, amountBytes.length);
			stream.write(cashbackBytes, 0, cashbackBytes.length);
			stream.write(currencyBytes, 0, currencyBytes.length);
			stream.write(16);
		} else if (type == TransactionType.PAYMENT) {
			stream.write(amountBytes, 0, amountBytes.length);
			stream.write(cashbackBytes, 0, cashbackBytes.length);
			stream.write(currencyBytes, 0, currencyBytes.length);
			stream.write(18);
		} else if (type == TransactionType.REFUND) {
			stream.write(amountBytes, 0, amountBytes.length);
			stream.write(cashbackBytes, 0, cashbackBytes.length);
			stream.write(currencyBytes, 0, currencyBytes.length);
			stream.write(20);
		}
		return stream.toByteArray();
	}

	// Sends the current 240-byte chunk of the data payload
	protected final void sendDataChunk(Hashtable hashtable) {
		int length;
		if (chunkIndex * 240 + 240 > dataPayload.length) {
			length = dataPayload.length - chunkIndex * 240;
		} else {
			length = 240;
		}
		if (length > 0) {
			byte[] chunk = new byte[length];
			System.arraycopy(dataPayload, chunkIndex * 240, chunk, 0, length);
			new Thread(new DataChunkTask(this, hashtable, chunk, length)).start();
		}
	}

	// Sends the current 240-byte chunk of the command payload
	protected final void sendCommandChunk() {
		int length;
		if (chunkIndex * 240 + 240 > commandPayload.length) {
			length = commandPayload.length - chunkIndex * 240;
		} else {
			length = 240;
		}
		if (length > 0) {
			byte[] chunk = new byte[length];
			System.arraycopy(commandPayload, chunkIndex * 240, chunk, 0, length);
			new Thread(new CommandChunkTask(this, chunk, length)).start();
		}
	}

	/**
	 * Starts the next step of the APDU batch on a new thread. Delegate mode skips the released,
	 * presence and busy checks.
	 */
	private void sendNextApdu() {
		if (!useDelegate) {
			ensureNotDeleted();
			if (!headsetReceiver.connected) {
				notifyNoDevice();
				return;
			}
			if (DeviceSettings.busy) {
				notifyError(CommandError.DEVICE_BUSY, "");
				return;
			}
		}
		new Thread(new ApduTask(this)).start();
	}

	/**
	 * Once the main commands are done, extra commands run while extraApduIndex is below their
	 * count. When none are left, or none were given, the collected responses go to the listener.
	 */
	private void sendNextExtraApdu() {
		if (apduTable != null && extraApduCommands != null && extraApduIndex < extraApduCommands.length) {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			new Thread(new ExtraApduTask(this)).start();
		} else {
			notifyApduBatchResponse(apduResponses);
		}
	}

	/**
	 * Files the reply under the key of the command just answered, then moves on. After the last
	 * main command, a reply ending in the ISO 7816 success status 9000 leads on to the extra
	 * commands, and any other ending reports the batch as it stands. Example: with keys 3 and 7,
	 * the first reply is stored under 3, the second under 7, and the extras follow.
	 */
	protected final void onApduResponse(String response) {
		apduResponses.put(apduKeys[apduIndex], response);
		if (++apduIndex < apduCommands.length) {
			sendNextApdu();
		}
		if (apduIndex >= apduCommands.length) {
			apduResponses.put(apduKeys[apduIndex - 1], response);
			if (!response.endsWith("9000")) {
				notifyApduBatchResponse(apduResponses);
			} else {
				sendNextExtraApdu();
			}
		}
	}

	/**
	 * Extra-command replies overwrite the entry of the last main key, so the table keeps only the
	 * latest of them. Without extra commands, the reply is sent out alone as a single APDU
	 * response.
	 */
	protected final void onExtraApduResponse(String response) {
		if (extraApduCommands != null) {
			apduResponses.put(apduKeys[apduIndex - 1], response);
			if (!response.endsWith("9000")) {
				notifyApduBatchResponse(apduResponses);
			} else {
				sendNextExtraApdu();
			}
		} else {
			notifyApduResponse(response);
		}
	}

	/**
	 * Sends command 80 with payload {channelId, 0, -6} and, unless the reply is already in, blocks
	 * on lock until a reply or a COMM_ERROR wakes it. Returns true only if handshakeResponse was
	 * set by then. An interrupt ends the wait and the same test decides the result.
	 */
	protected final boolean ensureHandshake() {
		boolean result = false;
		if (handshakeResponse == null) {
			byte[] payload = new byte[3];
			payload[0] = DeviceSettings.channelId;
			payload[2] = -6;
			if (!sendCommand(new DeviceMessage((byte) 80, payload))) {
				notifyError(CommandError.DEVICE_BUSY, "");
				return result;
			}
			synchronized (lock) {
				try {
					// Re-checking inside the lock means a reply that arrived between the send and
					// this point is not waited for. The notifiers hold the same lock, so their
					// wakeup cannot slip in between the check and the wait.
					if (handshakeResponse == null) {
						lock.wait();
					}
				} catch (InterruptedException e) {
				}
			}
		}
		if (handshakeResponse != null) {
			result = true;
		}
		return result;
	}

	/**
	 * Checks only presence, not mode, released state or busy state, and tells the caller whether
	 * the thread was started.
	 */
	protected final boolean requestStatus() {
		boolean started;
		if (!headsetReceiver.connected) {
			notifyNoDevice();
			started = false;
		} else {
			new Thread(new StatusRequestTask(this)).start();
			started = true;
		}
		return started;
	}

	/**
	 * Same presence-only check as requestStatus(); the bytes go to the task as given.
	 */
	protected final boolean sendRawData(byte[] data) {
		boolean started;
		if (!headsetReceiver.connected) {
			notifyNoDevice();
			started = false;
		} else {
			new Thread(new RawDataTask(this, data)).start();
			started = true;
		}
		return started;
	}

	/**
	 * Stores a handshake reply, reloads settings, then wakes any thread waiting in
	 * ensureHandshake().
	 */
	protected final void setHandshakeResponse(byte[] response) {
		handshakeResponse = response;
		reloadSettings(false);
		synchronized (lock) {
			lock.notify();
		}
	}

	/**
	 * Ignores input while cancelled, and ignores command 78 while another command is pending;
	 * getPendingCommand() returns -1 when none is pending. A different command, or index 0 of an
	 * indexed one, clears the channel before the parser sees it, so parts of different messages
	 * are not mixed.
	 */
	protected static void onCommandReceived(DeviceMessage message) {
		if (!cancelled && (message.getCommand() != 78 || commandChannel.getPendingCommand() == -1)) {
			if (responseParser.getLastCommand() != message.getCommand() || message.getIndex() == 0) {
				commandChannel.clear();
			}
			responseParser.handle(message);
		}
	}

	/**
	 * Each notify method posts a callback to the handler, so listener code runs on the handler's
	 * thread rather than on the worker thread that detected the event.
	 */
	protected final void notifyWaitingForCard(CheckCardMode mode) {
		handler.post(new WaitingForCardCallback(this, mode));
	}

	protected final void notifyRequestTerminalTime() {
		handler.post(new TerminalTimeRequestCallback(this));
	}

	protected final void notifyRequestFinalConfirm() {
		handler.post(new FinalConfirmRequestCallback(this));
	}

	protected final void notifyRequestPinEntry() {
		handler.post(new PinEntryRequestCallback(this));
	}

	protected final void notifyReadResult(ReadStatus status) {
		notifyReadResult(status, null);
	}

	protected final void notifyTrackData(Hashtable hashtable) {
		handler.post(new TrackDataCallback(this, hashtable));
	}

	protected final void notifyEmvCardData(boolean success, Hashtable hashtable) {
		handler.post(new EmvCardDataCallback(this, success, hashtable));
	}

	protected final void notifyReadResult(ReadStatus status, Hashtable hashtable) {
		handler.post(new ReadResultCallback(this, status, hashtable));
	}

	protected final void notifyCardPresence(boolean present) {
		handler.post(new CardPresenceCallback(this, present));
	}

	protected final void notifyResult(ResultCode code) {
		notifyResult(code, "");
	}

	protected final void notifyResult(ResultCode code, String message) {
		handler.post(new ResultCallback(this, code, message));
	}

	/**
	 * While DeviceSettings.busy is set, the result ends that operation as successful and is not
	 * passed to the listener.
	 */
	protected final void notifyOperationResult(Hashtable hashtable) {
		if (DeviceSettings.busy) {
			commandChannel.clear();
			DeviceSettings.endOperation(true);
		} else {
			handler.post(new OperationResultCallback(this, hashtable));
		}
	}

	protected final void notifyDeviceList(List list) {
		handler.post(new DeviceListCallback(this, list));
	}

	protected final void notifyEmvRecord(EmvRecord record) {
		handler.post(new EmvRecordCallback(this, record));
	}

	protected final void notifyOnlineRequest(String data) {
		handler.post(new OnlineRequestCallback(this, data));
	}

	protected final void notifyPowerState(boolean on) {
		handler.post(new PowerStateCallback(this, on));
	}

	protected final void notifyDeviceInfo(Hashtable hashtable) {
		handler.post(new DeviceInfoCallback(this, hashtable));
	}

	protected final void notifyTransactionLog(String data) {
		handler.post(new TransactionLogCallback(this, data));
	}

	protected final void notifyEmvOutcome(EmvOutcome outcome, Hashtable hashtable) {
		handler.post(new EmvOutcomeCallback(this, outcome, hashtable));
	}

	protected final void notifyBatchData(String data) {
		Logger.logDebug("onReturnBatchData: " + data);
		handler.post(new BatchDataCallback(this, data));
	}

	protected final void notifyAdviceData(String data) {
		handler.post(new AdviceDataCallback(this, data));
	}

	protected final void notifyReversalData(String data) {
		Logger.logDebug("onReturnReversalData: " + data);
		handler.post(new ReversalDataCallback(this, data));
	}

	protected final void notifyKeyInjectionResult(boolean success, String first, String second, int value) {
		handler.post(new KeyInjectionResultCallback(this, success, first, second, value));
	}

	protected final void notifySettingResult(boolean success) {
		handler.post(new SettingResultCallback(this, success));
	}

	protected final void notifyApduResult(boolean success, String data, int length) {
		handler.post(new ApduResultCallback(this, success, data, length));
	}

	protected final void notifyCommandResult(boolean success, String data) {
		handler.post(new CommandResultCallback(this, success, data));
	}

	protected final void notifyApduResponse(String response) {
		handler.post(new ApduResponseCallback(this, response));
	}

	protected final void notifyApduBatchResponse(Hashtable hashtable) {
		handler.post(new ApduBatchResponseCallback(this, hashtable));
	}

	protected final void notifyEncryptResult(boolean success, String data) {
		handler.post(new EncryptResultCallback(this, success, data));
	}

	/**
	 * alternateIccResult picks which callback carries the ICC result; both receive the same
	 * arguments.
	 */
	protected final void notifyIccResult(boolean success, String data) {
		if (!alternateIccResult) {
			handler.post(new IccResultCallback(this, success, data));
		} else {
			handler.post(new AlternateIccResultCallback(this, success, data));
		}
	}

	protected final void notifyPinData(String data) {
		handler.post(new PinDataCallback(this, data));
	}

	protected final void notifyMenuItems(String[] items) {
		handler.post(new MenuItemsCallback(this, items));
	}

	protected final void notifyDataItems(String[] items) {
		handler.post(new DataItemsCallback(this, items));
	}

	protected final void notifyUpdateResult(boolean success, String data, int value) {
		handler.post(new UpdateResultCallback(this, success, data, value));
	}

	protected final void notifyEnableResult(boolean success) {
		handler.post(new EnableResultCallback(this, success));
	}

	protected final void notifyProgress(PowerStatus type, String data, int value) {
		handler.post(new ProgressCallback(this, type, data, value));
	}

	protected final void notifyCancelled() {
		handler.post(new CancelledCallback(this));
	}

	protected final void notifyTerminalSettings(Hashtable hashtable) {
		handler.post(new TerminalSettingsCallback(this, hashtable));
	}

	protected final void notifyPrompt(TagStatus type) {
		handler.post(new PromptCallback(this, type));
	}

	protected final void notifyPromptText(TagStatus type, String text) {
		handler.post(new PromptTextCallback(this, type, text));
	}

	protected final void notifyRequestOnlineProcess() {
		handler.post(new OnlineProcessRequestCallback(this));
	}

	protected final void notifyRequestReferral() {
		handler.post(new ReferralRequestCallback(this));
	}

	/**
	 * Records how many applications were offered; selectApplication() uses that count as its
	 * bound.
	 */
	protected final void notifySelectApplication(ArrayList list) {
		applicationCount = list.size();
		handler.post(new SelectApplicationCallback(this, list));
	}

	/**
	 * If a type is already stored from setAmount() or startEmv(), the amount goes to the device at
	 * once. Otherwise the listener is asked, and outside delegate mode awaitingAmount makes the
	 * next valid setAmount() send it.
	 */
	protected final void requestAmount() {
		if (transactionType != null) {
			sendAmount();
		} else {
			if (!useDelegate) {
				awaitingAmount = true;
			}
			handler.post(new AmountRequestCallback(this));
		}
	}

	protected final void notifyRequestAdvice() {
		handler.post(new AdviceRequestCallback(this));
	}

	protected final void notifyDisplayText(String text) {
		handler.post(new DisplayTextCallback(this, text));
	}

	protected final void notifyClearDisplay() {
		handler.post(new ClearDisplayCallback(this));
	}

	protected final void notifyReceiptData(String data) {
		handler.post(new ReceiptDataCallback(this, data));
	}

	protected final void notifyPrintRequest() {
		handler.post(new PrintRequestCallback(this));
	}

	/**
	 * Prompts for amount entry and PIN entry are never posted as display messages.
	 */
	protected final void notifyDisplayMessage(DisplayMessage message) {
		if (message != DisplayMessage.ENTER_AMOUNT && message != DisplayMessage.ENTER_PIN) {
			handler.post(new DisplayMessageCallback(this, message));
		}
	}

	protected final void notifyRequestVerifyId() {
		handler.post(new VerifyIdRequestCallback(this));
	}

	protected final void notifyPanData(String data) {
		handler.post(new PanDataCallback(this, data));
	}

	protected final void notifySerialNumber(String data) {
		handler.post(new SerialNumberCallback(this, data));
	}

	protected final void notifyDeviceReset() {
		handler.post(new DeviceResetCallback(this));
	}

	/**
	 * Progress is remembered only outside delegate mode; startCalibration() resets it to 0.
	 */
	protected final void notifyCalibrationProgress(double progress) {
		if (!useDelegate) {
			calibrationProgress = progress;
		}
		handler.post(new CalibrationProgressCallback(this, progress));
	}

	protected final void notifyConfigResult(boolean success, String data) {
		handler.post(new ConfigResultCallback(this, success, data));
	}

	/**
	 * A pending handover makes this result start calibration on the delegate instead of being
	 * reported. The flag is cleared first, so the following result is reported.
	 */
	protected final void notifyCalibrationResult(CalibrationResult result) {
		if (calibrationPending) {
			calibrationPending = false;
			delegate.startCalibration();
		} else {
			handler.post(new CalibrationResultCallback(this, result));
		}
	}

	protected final void notifyBatteryLow(BatteryLevel level) {
		handler.post(new BatteryLowCallback(this, level));
	}

	protected final void notifyNoDevice() {
		handler.post(new NoDeviceCallback(this));
	}

	protected final void notifyDevicePlugged() {
		handler.post(new DevicePluggedCallback(this));
	}

	/**
	 * The OTA controller hears of the unplug first. Any Throwable from that call, including a
	 * missing class, is swallowed so the unplug is still reported. The channel is cleared before
	 * the listener is told.
	 */
	protected final void notifyDeviceUnplugged() {
		try {
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
		} catch (Throwable e) {
		}
		commandChannel.clear();
		handler.post(new DeviceUnpluggedCallback(this));
	}

	protected final void notifyAudioInterrupted(boolean interrupted) {
		handler.post(new AudioInterruptedCallback(this, interrupted));
	}

	/**
	 * COMM_ERROR clears the channel and wakes any thread blocked in ensureHandshake(), which then
	 * returns false if no handshake arrived. Several errors are also passed to the OTA controller,
	 * some with a message, and failures there are swallowed. The listener callback is always
	 * posted last.
	 */
	protected final void notifyError(CommandError error, String message) {
		if (error == CommandError.COMM_ERROR) {
			commandChannel.clear();
			synchronized (lock) {
				lock.notify();
			}
		}
		if (error == CommandError.COMM_ERROR || error == CommandError.CRC_ERROR || error == CommandError.DEVICE_BUSY
				|| error == CommandError.INPUT_INVALID || error == CommandError.UNKNOWN) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
			} catch (Throwable e) {
			}
		}
		if (error == CommandError.CMD_NOT_AVAILABLE) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
			} catch (Throwable e) {
			}
		}
		if (error == CommandError.TIMEOUT) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
			} catch (Throwable e) {
			}
		}
		handler.post(new ErrorCallback(this, error, message));
	}

	/**
	 * Failure counterpart of notifyOperationResult(): while DeviceSettings.busy is set, it ends
	 * that operation as failed instead of telling the listener.
	 */
	protected final void notifyOperationFailed() {
		if (DeviceSettings.busy) {
			DeviceSettings.endOperation(false);
		} else {
			handler.post(new OperationFailedCallback(this));
		}
	}

	protected static void noOperation() {}

	/**
	 * Guard order shared by most entry points. With no link, COMM_LINK_UNINITIALIZED is reported.
	 * Outside delegate mode, a released controller throws, an unplugged device gets the no-device
	 * callback, and a running operation gets DEVICE_BUSY. Only after these checks does a worker
	 * thread start, so the caller does not block on the device.
	 */
	protected final void getDeviceInfo() {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			new Thread(new DeviceInfoTask(this)).start();
		}
	}

	protected final void getKeyInfo() {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			new Thread(new KeyInfoTask(this)).start();
		}
	}

	protected final void runCommand(String command) {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			new Thread(new CommandTask(this, command)).start();
		}
	}

	/**
	 * Validates and stores the amount for buildAmountData(). Blank amounts become "0", commas
	 * become dots, and the currency is left-padded to 4 hex digits, such as "12" to "0012"; it
	 * must then decode to exactly 2 bytes. The currency must be in the exponent table. With 2
	 * decimals the pattern allows 1 to 10 whole digits and 1 or 2 fraction digits, so "12.50"
	 * passes and "12.505" fails with INPUT_INVALID_FORMAT.
	 */
	protected final boolean setAmount(String amountValue, String cashbackValue, String currency, TransactionType type) {
		boolean result;
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
			result = false;
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				String amountText = amountValue == null || amountValue.equals("") ? "0" : amountValue;
				String cashbackText = cashbackValue == null || cashbackValue.equals("") ? "0" : cashbackValue;
				String normalizedAmount = amountText.replaceAll(",", ".");
				String normalizedCashback = cashbackText.replaceAll(",", ".");
				for (; currency.length() < 4; currency = "0" + currency) {}
				try {
					if (HexUtils.hexToBytes(currency).length != 2) {
						notifyError(CommandError.INPUT_INVALID, "");
						return false;
					}
				} catch (Exception e) {
					notifyError(CommandError.INPUT_INVALID, "");
					return false;
				}
				if (type == null) {
					notifyError(CommandError.INPUT_INVALID, "");
					return false;
				}
				if (TypeMapper.currencyExponents.containsKey(currency)) {
					int decimals = (Integer) TypeMapper.currencyExponents.get(currency);
					String pattern;
					if (decimals > 0) {
						pattern = "\\d{1," + (12 - decimals) + "}(\\.\\d{1," + decimals + "})?";
					} else {
						pattern = "\\d{1,12}";
					}
					if (!Pattern.matches(pattern, normalizedAmount)) {
						notifyError(CommandError.INPUT_INVALID_FORMAT, "");
						return false;
					}
					double amountNumber = Double.parseDouble(normalizedAmount);
					if (!Pattern.matches(pattern, normalizedCashback)) {
						notifyError(CommandError.INPUT_INVALID_FORMAT, "");
						return false;
					}
					double cashbackNumber = Double.parseDouble(normalizedCashback);
					// The five listed types need a positive amount and no cashback, CASHBACK needs
					// both values positive, and any other type has no amount rule.
					if (type != TransactionType.GOODS && type != TransactionType.SERVICES
							&& type != TransactionType.TRANSFER && type != TransactionType.PAYMENT
							&& type != TransactionType.REFUND) {
						if (type == TransactionType.CASHBACK && (amountNumber <= 0.0 || cashbackNumber <= 0.0)) {
							notifyError(CommandError.INPUT_INVALID, "");
							return false;
						}
					} else {
						if (amountNumber <= 0.0) {
							notifyError(CommandError.INPUT_INVALID, "");
							return false;
						}
						if (cashbackNumber > 0.0) {
							notifyError(CommandError.CASHBACK_NOT_SUPPORTED, "");
							return false;
						}
					}
					// A value that parses to zero is stored as "0"; for example, "0.00" becomes
					// "0".
					amount = amountNumber == 0.0 ? "0" : normalizedAmount;
					cashbackAmount = cashbackNumber == 0.0 ? "0" : normalizedCashback;
					currencyCode = currency;
					transactionType = type;
					// If the device is already waiting for an amount, it is sent at once.
					if (awaitingAmount) {
						sendAmount();
					}
					return true;
				}
				notifyError(CommandError.INPUT_INVALID, "");
				return false;
			}
			// Delegate mode forwards the raw values without the checks above; only the transaction
			// type must map to a delegate type.
			Hashtable hashtable = new Hashtable<>();
			hashtable.put("amount", amountValue);
			hashtable.put("cashbackAmount", cashbackValue);
			hashtable.put("currencyCode", currency);
			DelegateTransactionType delegateType = TypeMapper.toDelegateTransactionType(type);
			if (delegateType == null) {
				notifyError(CommandError.INPUT_INVALID, "");
				result = false;
			} else {
				hashtable.put("transactionType", delegateType);
				result = delegate.setAmount(hashtable);
			}
		}
		return result;
	}

	protected final void cancelCheckCard() {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			new Thread(new CancelCheckCardTask(this)).start();
		}
	}

	/**
	 * Takes the card mode from an enum or from the strings SWIPE, INSERT, TAP and SWIPE_INSERT,
	 * and defaults to swipe-or-insert when the key is absent. The combined-mode string here is
	 * SWIPE_INSERT, while startEmv() expects SWIPE_OR_INSERT.
	 */
	protected final void checkCard(Hashtable hashtable) {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			DelegateCardMode cardMode;
			if (hashtable.containsKey("checkCardMode")) {
				Object mode = hashtable.get("checkCardMode");
				if (mode instanceof CheckCardMode) {
					cardMode = TypeMapper.toDelegateCardMode((CheckCardMode) mode);
					if (cardMode == null) {
						notifyError(CommandError.INPUT_INVALID, "");
						return;
					}
				} else {
					if (!(mode instanceof String)) {
						notifyError(CommandError.INPUT_INVALID, "");
						return;
					}
					if (((String) mode).equals("SWIPE")) {
						cardMode = DelegateCardMode.SWIPE;
					} else if (((String) mode).equals("INSERT")) {
						cardMode = DelegateCardMode.INSERT;
					} else if (((String) mode).equals("TAP")) {
						cardMode = DelegateCardMode.TAP;
					} else {
						if (!((String) mode).equals("SWIPE_INSERT")) {
							notifyError(CommandError.INPUT_INVALID, "");
							return;
						}
						cardMode = DelegateCardMode.SWIPE_OR_INSERT;
					}
				}
			} else {
				cardMode = DelegateCardMode.SWIPE_OR_INSERT;
			}
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			// checkCardTimeout is required and must lie in 0..65535. A missing or non-numeric
			// value fails in parseInt, and a value of the wrong type fails its cast; both give
			// INPUT_INVALID. A randomNumber without a timeout takes the labeled break to the same
			// error.
			invalidInput: {
				String timeout;
				String orderId;
				String randomNumber;
				String encPinKey;
				String encDataKey;
				String encMacKey;
				String amountValue;
				int timeoutValue;
				try {
					timeout = (String) hashtable.get("checkCardTimeout");
					orderId = (String) hashtable.get("orderID");
					randomNumber = (String) hashtable.get("randomNumber");
					encPinKey = (String) hashtable.get("encPinKey");
					encDataKey = (String) hashtable.get("encDataKey");
					encMacKey = (String) hashtable.get("encMacKey");
					amountValue = (String) hashtable.get("amount");
					if (randomNumber != null && (timeout == null || randomNumber == null)) {
						break invalidInput;
					}
					timeoutValue = Integer.parseInt(timeout);
				} catch (Exception e) {
					notifyError(CommandError.INPUT_INVALID, "");
					return;
				}
				if (timeoutValue >= 0 && timeoutValue <= 65535) {
					new Thread(new CheckCardTask(this, cardMode, timeout, orderId, randomNumber, encPinKey, encDataKey,
							encMacKey, amountValue, timeoutValue)).start();
					return;
				}
				notifyError(CommandError.INPUT_OUT_OF_RANGE, "");
				return;
			}
			notifyError(CommandError.INPUT_INVALID, "");
		}
	}

	protected final void cancel() {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			new Thread(new CancelTask(this)).start();
		}
	}

	/**
	 * The hex string must be a multiple of 16 digits, that is, whole 8-byte blocks; 32 digits give
	 * 16 bytes, sent as one chunk. An empty string passes the check but sends nothing, because the
	 * first window has length 0.
	 */
	protected final void sendData(String hexData) {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			if (hexData.length() % 16 != 0) {
				notifyError(CommandError.INPUT_INVALID, "");
			} else {
				dataPayload = HexUtils.hexToBytes(hexData);
				chunkIndex = 0;
				sendDataChunk((Hashtable) null);
			}
		}
	}

	protected final void startEmvWithOption(EmvOption option) {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			new Thread(new StartEmvOptionTask(this, option)).start();
		}
	}

	/**
	 * Validates the optional amount fields, the EMV option, the card mode, the terminal time and
	 * six timeouts, then starts the transaction on a worker thread. The inputs are checked before
	 * the released, presence and busy checks.
	 */
	protected final void startEmv(Hashtable hashtable) {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			String terminalTime = (String) hashtable.get("terminalTime");
			String checkCardTimeout = (String) hashtable.get("checkCardTimeout");
			String setAmountTimeout = (String) hashtable.get("setAmountTimeout");
			String selectApplicationTimeout = (String) hashtable.get("selectApplicationTimeout");
			String finalConfirmTimeout = (String) hashtable.get("finalConfirmTimeout");
			String onlineProcessTimeout = (String) hashtable.get("onlineProcessTimeout");
			String pinEntryTimeout = (String) hashtable.get("pinEntryTimeout");
			String orderId = (String) hashtable.get("orderID");
			String randomNumber = (String) hashtable.get("randomNumber");
			try {
				// The amount fields are read only when all four keys are present, and kept only when
				// they pass. Otherwise the values from an earlier setAmount() stay in use. The checks
				// match setAmount().
				if (hashtable.containsKey("amount") && hashtable.containsKey("cashbackAmount")
						&& hashtable.containsKey("currencyCode") && hashtable.containsKey("transactionType")) {
					String amount = (String) hashtable.get("amount");
					String cashbackAmount = (String) hashtable.get("cashbackAmount");
					String currencyCode = (String) hashtable.get("currencyCode");
					TransactionType transactionType = (TransactionType) hashtable.get("transactionType");
					if (amount == null || amount.equals("")) {
						amount = "0";
					}
					if (cashbackAmount == null || cashbackAmount.equals("")) {
						cashbackAmount = "0";
					}
					amount = amount.replaceAll(",", ".");
					cashbackAmount = cashbackAmount.replaceAll(",", ".");
					while (currencyCode.length() < 4) {
						currencyCode = "0" + currencyCode;
					}
					try {
						if (HexUtils.hexToBytes(currencyCode).length != 2) {
							notifyError(CommandError.INPUT_INVALID, "");
							return;
						}
					} catch (Exception e) {
						notifyError(CommandError.INPUT_INVALID, "");
						return;
					}
					if (transactionType == null) {
						notifyError(CommandError.INPUT_INVALID, "");
						return;
					}
					if (!TypeMapper.currencyExponents.containsKey(currencyCode)) {
						notifyError(CommandError.INPUT_INVALID, "");
						return;
					}
					int decimals = (Integer) TypeMapper.currencyExponents.get(currencyCode);
					String pattern;
					if (decimals > 0) {
						pattern = "\\d{1," + (12 - decimals) + "}(\\.\\d{1," + decimals + "})?";
					} else {
						pattern = "\\d{1,12}";
					}
					if (!Pattern.matches(pattern, amount)) {
						notifyError(CommandError.INPUT_INVALID_FORMAT, "");
						return;
					}
					double amountNumber = Double.parseDouble(amount);
					if (!Pattern.matches(pattern, cashbackAmount)) {
						notifyError(CommandError.INPUT_INVALID_FORMAT, "");
						return;
					}
					double cashbackNumber = Double.parseDouble(cashbackAmount);
					if (transactionType != TransactionType.GOODS && transactionType != TransactionType.SERVICES
							&& transactionType != TransactionType.TRANSFER && transactionType != TransactionType.PAYMENT
							&& transactionType != TransactionType.REFUND) {
						if (transactionType == TransactionType.CASHBACK && (amountNumber <= 0.0 || cashbackNumber <= 0.0)) {
							notifyError(CommandError.INPUT_INVALID, "");
							return;
						}
					} else {
						if (amountNumber <= 0.0) {
							notifyError(CommandError.INPUT_INVALID, "");
							return;
						}
						if (cashbackNumber > 0.0) {
							notifyError(CommandError.CASHBACK_NOT_SUPPORTED, "");
							return;
						}
					}
					PaymentDeviceController.amount = amount;
					PaymentDeviceController.cashbackAmount = cashbackAmount;
					PaymentDeviceController.currencyCode = currencyCode;
					PaymentDeviceController.transactionType = transactionType;
				}
			} catch (Exception e) {
				amount = "";
				cashbackAmount = "";
				currencyCode = "";
				transactionType = null;
				notifyError(CommandError.INPUT_INVALID, "");
				return;
			}
			// The option defaults to START when absent or empty. Only the enum, "START" and
			// "START_WITH_FORCE_ONLINE" are accepted.
			EmvOption emvOption;
			if (hashtable.get("emvOption") == null) {
				emvOption = EmvOption.START;
			} else if (hashtable.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) hashtable.get("emvOption");
			} else {
				if (!(hashtable.get("emvOption") instanceof String)) {
					notifyError(CommandError.INPUT_INVALID, "");
					return;
				}
				if (!hashtable.get("emvOption").equals("") && !hashtable.get("emvOption").equals("START")) {
					if (!hashtable.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
						notifyError(CommandError.INPUT_INVALID, "");
						return;
					}
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					emvOption = EmvOption.START;
				}
			}
			// The card mode defaults to INSERT when the key is absent, but an empty string yields
			// null, which is passed on as is.
			CheckCardMode cardMode;
			if (hashtable.get("checkCardMode") == null) {
				cardMode = CheckCardMode.INSERT;
			} else if (hashtable.get("checkCardMode") instanceof CheckCardMode) {
				cardMode = (CheckCardMode) hashtable.get("checkCardMode");
			} else {
				if (!(hashtable.get("checkCardMode") instanceof String)) {
					notifyError(CommandError.INPUT_INVALID, "");
					return;
				}
				if (hashtable.get("checkCardMode").equals("SWIPE")) {
					cardMode = CheckCardMode.SWIPE;
				} else if (hashtable.get("checkCardMode").equals("INSERT")) {
					cardMode = CheckCardMode.INSERT;
				} else if (hashtable.get("checkCardMode").equals("TAP")) {
					cardMode = CheckCardMode.TAP;
				} else if (hashtable.get("checkCardMode").equals("SWIPE_OR_INSERT")) {
					cardMode = CheckCardMode.SWIPE_OR_INSERT;
				} else {
					if (!hashtable.get("checkCardMode").equals("")) {
						notifyError(CommandError.INPUT_INVALID, "");
						return;
					}
					cardMode = null;
				}
			}
			Object enableDisplayText = hashtable.get("enableDisplayText");
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			// terminalTime is optional, but when given it must have 12 characters.
			if (terminalTime != null && terminalTime.length() != 12) {
				notifyError(CommandError.INPUT_INVALID_FORMAT, "");
			} else {
				int checkCardTimeoutValue = -1;
				int setAmountTimeoutValue = -1;
				int selectApplicationTimeoutValue = -1;
				int finalConfirmTimeoutValue = -1;
				int onlineProcessTimeoutValue = -1;
				invalidFormat: {
					// The timeouts are all-or-nothing: giving any one requires all six, each in
					// 0..65535. When none is given, the int values stay -1 for the task.
					if (checkCardTimeout != null || setAmountTimeout != null || selectApplicationTimeout != null
							|| onlineProcessTimeout != null || finalConfirmTimeout != null || pinEntryTimeout != null) {
						if (checkCardTimeout == null || setAmountTimeout == null || selectApplicationTimeout == null
								|| onlineProcessTimeout == null || finalConfirmTimeout == null || pinEntryTimeout == null) {
							notifyError(CommandError.INPUT_INVALID, "");
							return;
						}
						int pinEntryTimeoutValue;
						try {
							checkCardTimeoutValue = Integer.parseInt(checkCardTimeout);
							setAmountTimeoutValue = Integer.parseInt(setAmountTimeout);
							selectApplicationTimeoutValue = Integer.parseInt(selectApplicationTimeout);
							finalConfirmTimeoutValue = Integer.parseInt(finalConfirmTimeout);
							onlineProcessTimeoutValue = Integer.parseInt(onlineProcessTimeout);
							pinEntryTimeoutValue = Integer.parseInt(pinEntryTimeout);
						} catch (Exception e) {
							break invalidFormat;
						}
						if (checkCardTimeoutValue < 0 || checkCardTimeoutValue > 65535
								|| setAmountTimeoutValue < 0 || setAmountTimeoutValue > 65535
								|| selectApplicationTimeoutValue < 0 || selectApplicationTimeoutValue > 65535
								|| finalConfirmTimeoutValue < 0 || finalConfirmTimeoutValue > 65535
								|| onlineProcessTimeoutValue < 0 || onlineProcessTimeoutValue > 65535
								|| pinEntryTimeoutValue < 0 || pinEntryTimeoutValue > 65535) {
							notifyError(CommandError.INPUT_OUT_OF_RANGE, "");
							return;
						}
					}
					byte[] timeBytes = null;
					// Example: "123456789012" becomes the bytes 12, 34, 56, 78, 90, 12. A pair
					// that does not parse as a number leads to INPUT_INVALID_FORMAT.
					if (terminalTime != null) {
						try {
							// Each pair of decimal digits becomes one byte
							timeBytes = new byte[terminalTime.length() / 2];
							for (int index = 0; index < terminalTime.length() - 1; index += 2) {
								timeBytes[index / 2] = (byte) Integer.parseInt(terminalTime.substring(index, index + 2));
							}
						} catch (Exception e) {
							break invalidFormat;
						}
					}
					new Thread(new StartEmvTask(this, emvOption, cardMode, terminalTime, checkCardTimeout,
							setAmountTimeout, selectApplicationTimeout, finalConfirmTimeout, onlineProcessTimeout,
							pinEntryTimeout, orderId, randomNumber, enableDisplayText, hashtable, timeBytes,
							setAmountTimeoutValue, checkCardTimeoutValue, selectApplicationTimeoutValue,
							finalConfirmTimeoutValue, onlineProcessTimeoutValue)).start();
					return;
				}
				notifyError(CommandError.INPUT_INVALID_FORMAT, "");
			}
		}
	}

	/**
	 * Accepts only indexes below the count from the last application list, such as 0..2 for three
	 * entries. An out-of-range index is reported, and then a cancel is sent for the selection.
	 * Before any list arrives, applicationCount is -1 and every index fails.
	 */
	protected final void selectApplication(int index) {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			if (index >= 0 && index < applicationCount) {
				new Thread(new SelectApplicationTask(this, index)).start();
			} else {
				notifyError(CommandError.INPUT_OUT_OF_RANGE, "");
				cancelSelectApplication();
			}
		}
	}

	protected final void cancelSelectApplication() {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			new Thread(new CancelSelectApplicationTask(this)).start();
		}
	}

	protected final void sendFinalConfirm(boolean confirmed) {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			new Thread(new FinalConfirmTask(this, confirmed)).start();
		}
	}

	protected final void sendReferralResult(boolean approved) {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			new Thread(new ReferralResultTask(this, approved)).start();
		}
	}

	protected final void sendOnlineResult(String result) {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			new Thread(new OnlineResultTask(this, result)).start();
		}
	}

	@Deprecated
	protected final void runLegacyCommand(LegacyCommand command) {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			new Thread(new LegacyCommandTask(this, command)).start();
		}
	}

	/**
	 * Requires exactly 12 digits and turns them into 6 bytes, one per decimal pair, just as
	 * startEmv() does.
	 */
	protected final void sendTerminalTime(String terminalTime) {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			if (terminalTime.length() != 12) {
				notifyError(CommandError.INPUT_INVALID_FORMAT, "");
			} else {
				byte[] timeBytes;
				try {
					timeBytes = new byte[terminalTime.length() / 2];
					for (int index = 0; index < terminalTime.length() - 1; index += 2) {
						timeBytes[index / 2] = (byte) Integer.parseInt(terminalTime.substring(index, index + 2));
					}
				} catch (Exception e) {
					notifyError(CommandError.INPUT_INVALID_FORMAT, "");
					return;
				}
				new Thread(new TerminalTimeTask(this, terminalTime, timeBytes)).start();
			}
		}
	}

	protected final void sendVerifyIdResult(boolean verified) {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			new Thread(new VerifyIdResultTask(this, verified)).start();
		}
	}

	/**
	 * Validates a table that maps Integer keys to String arrays, then sends the commands in
	 * ascending key order. Each array needs at least 3 non-empty parts: a 2-character first part,
	 * a 14-character second part and an even-length third part, joined into one command. Only a
	 * first part of "15", in any case, may carry more parts; these become extraApduCommands, and
	 * if several entries carry them, the last in key order wins. A null or empty table is
	 * INPUT_INVALID.
	 */
	protected final void sendApduBatch(Hashtable table) {
		int index = 0;
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			apduTable = table;
			extraApduCommands = null;
			if (table != null && table.size() != 0) {
				ArrayList list = new ArrayList<>();
				// Sorting the keys fixes the send order; for example, keys {2, 1} send entry 1
				// first. The keys must be mutually comparable, and the later cast needs them to be
				// Integer.
				Object[] keys = table.keySet().toArray();
				Arrays.sort(keys);
				for (int keyIndex = 0; keyIndex < keys.length; keyIndex++) {
					String[] parts = (String[]) table.get(keys[keyIndex]);
					if (parts == null || parts.length < 3) {
						notifyError(CommandError.INPUT_INVALID, "");
						return;
					}
					if (!parts[0].equalsIgnoreCase("15") && parts.length != 3) {
						notifyError(CommandError.INPUT_INVALID, "");
						return;
					}
					for (int partIndex = 0; partIndex < parts.length; partIndex++) {
						String part = parts[partIndex];
						if (part == null || part.length() == 0) {
							notifyError(CommandError.INPUT_INVALID, "");
							return;
						}
					}
					if (parts[0].length() != 2) {
						notifyError(CommandError.INPUT_INVALID, "");
						return;
					}
					if (parts[1].length() != 14) {
						notifyError(CommandError.INPUT_INVALID, "");
						return;
					}
					if (parts[2].length() % 2 != 0) {
						notifyError(CommandError.INPUT_INVALID, "");
						return;
					}
					if (parts[0].equalsIgnoreCase("15")) {
						extraApduCommands = new String[parts.length - 3];
						for (int partIndex = 0; partIndex < extraApduCommands.length; partIndex++) {
							if (parts[partIndex + 3].length() % 2 != 0) {
								notifyError(CommandError.INPUT_INVALID, "");
								return;
							}
							extraApduCommands[partIndex] = parts[partIndex + 3];
						}
					}
					list.add(parts[0] + parts[1] + parts[2]);
				}
				apduIndex = 0;
				extraApduIndex = 0;
				// apduKeys[i] and apduCommands[i] describe the same entry, because both follow the
				// sorted key order.
				apduKeys = new int[list.size()];
				for (int keyIndex = 0; keyIndex < keys.length; keyIndex++) {
					apduKeys[keyIndex] = (Integer) keys[keyIndex];
				}
				apduCommands = new String[list.size()];
				for (; index < list.size(); index++) {
					apduCommands[index] = (String) list.get(index);
				}
				apduResponses = new Hashtable<>();
				sendNextApdu();
				return;
			}
			notifyError(CommandError.INPUT_INVALID, "");
		}
	}

	protected final void readBatch() {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			new Thread(new BatchReadTask(this)).start();
		}
	}

	protected final void readReversal() {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!useDelegate) {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
					return;
				}
				if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
					return;
				}
			}
			new Thread(new ReversalReadTask(this)).start();
		}
	}

	/**
	 * In delegate mode the delegate answers. Otherwise the answer is the plug receiver's state,
	 * read after the released check.
	 */
	protected final boolean isDevicePresent() {
		boolean present;
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
			present = false;
		} else if (useDelegate) {
			present = delegate.isDevicePresent();
		} else {
			ensureNotDeleted();
			present = headsetReceiver.connected;
		}
		return present;
	}

	/**
	 * Works only on the audio link. In local mode it resets the parser and restarts the channel
	 * before calibrating, so calibration begins on a freshly started channel.
	 */
	protected final void startCalibration() {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else if (connectionMode != ConnectionMode.AUDIO) {
			notifyError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else {
			calibrationProgress = 0.0;
			if (useDelegate) {
				delegate.startCalibration();
			} else {
				ensureNotDeleted();
				if (!headsetReceiver.connected) {
					notifyNoDevice();
				} else if (DeviceSettings.busy) {
					notifyError(CommandError.DEVICE_BUSY, "");
				} else {
					responseParser.reset();
					commandChannel.stop();
					commandChannel.start();
					new Thread(new CalibrationTask(this)).start();
				}
			}
		}
	}

	/**
	 * Does not check that the device is plugged in. The busy check applies in both modes, after
	 * the delegate call in delegate mode.
	 */
	protected final void sendPin(String pin) {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (useDelegate) {
				delegate.sendPin(pin);
			} else {
				ensureNotDeleted();
			}
			if (!DeviceSettings.busy) {
				new Thread(new PinTask(this, pin)).start();
			} else {
				notifyError(CommandError.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Clears the cached device info and reloads settings with true, re-applying any input or
	 * output setting that changes.
	 */
	protected final void resetSettings() {
		if (connectionMode == ConnectionMode.NONE) {
			notifyError(CommandError.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (useDelegate) {
				delegate.resetSettings();
			} else {
				ensureNotDeleted();
			}
			DeviceSettings.cachedDeviceInfo = "";
			reloadSettings(true);
		}
	}

	protected static String getVersion() {
		return "2.11.5";
	}

	protected final ConnectionMode getConnectionMode() {
		return connectionMode;
	}

	protected final void resetConnectionMode() {
		connectionMode = ConnectionMode.NONE;
	}

	/**
	 * Valid only on the audio link. In local mode it stops the channel and the engine, and aborts
	 * a running operation unless a calibration handover is pending. keepAudioOnStop leaves the
	 * mode at AUDIO.
	 */
	protected final void stopAudio() {
		if (connectionMode == ConnectionMode.AUDIO) {
			if (!keepAudioOnStop) {
				try {
					BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
				} catch (Throwable e) {
				}
			}
			if (useDelegate) {
				delegate.stopAudio();
				connectionMode = ConnectionMode.NONE;
			} else {
				ensureNotDeleted();
				commandChannel.stop();
				audioEngine.stop();
				if (DeviceSettings.busy && !calibrationPending) {
					DeviceSettings.abortOperation();
				}
				if (!keepAudioOnStop) {
					connectionMode = ConnectionMode.NONE;
				}
			}
		} else {
			notifyError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * The mode switches to AUDIO before starting. If the audio engine throws, the channel is
	 * stopped, the mode goes back to NONE, and FAIL_TO_START_AUDIO is reported.
	 */
	protected final void startAudio() {
		if (connectionMode == ConnectionMode.NONE) {
			connectionMode = ConnectionMode.AUDIO;
			if (useDelegate) {
				delegate.startAudio();
			} else {
				ensureNotDeleted();
				commandChannel.start();
				try {
					audioEngine.start();
				} catch (Exception e) {
					commandChannel.stop();
					connectionMode = ConnectionMode.NONE;
					notifyError(CommandError.FAIL_TO_START_AUDIO, "");
				}
			}
		} else {
			notifyError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Local-only start that also stores a known handshake reply. ensureHandshake() then returns
	 * true without sending command 80, and any waiter is woken.
	 */
	protected final void startAudioWithHandshake(byte[] response) {
		if (connectionMode == ConnectionMode.NONE) {
			connectionMode = ConnectionMode.AUDIO;
			ensureNotDeleted();
			commandChannel.start();
			try {
				audioEngine.start();
			} catch (Exception e) {
				commandChannel.stop();
				connectionMode = ConnectionMode.NONE;
				notifyError(CommandError.FAIL_TO_START_AUDIO, "");
			}
			setHandshakeResponse(response);
		} else {
			notifyError(CommandError.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Stops the delegate's current link, audio or USB, before releasing it and dropping the
	 * reference.
	 */
	protected final void releaseDelegate() {
		if (delegate != null) {
			if (delegate.getConnectionType() == DelegateConnectionType.AUDIO) {
				delegate.stopAudio();
			} else if (delegate.getConnectionType() == DelegateConnectionType.USB) {
				delegate.stopUsb();
			}
			delegate.release();
			delegate = null;
		}
	}

	/**
	 * Drops all device input from now until the next sendCommand(), and clears the channel.
	 */
	protected final void cancelCommunication() {
		if (!useDelegate) {
			ensureNotDeleted();
		}
		cancelled = true;
		commandChannel.clear();
	}

	/**
	 * Volume is applied only when the flag turns from off to on while a headset with a microphone
	 * is plugged in. The flag itself is stored in every local case.
	 */
	protected final void setAutoVolume(boolean enabled) {
		if (!useDelegate) {
			ensureNotDeleted();
			if (autoVolumeEnabled != enabled && enabled && headsetReceiver.hasMicrophone && headsetReceiver.connected) {
				applyVolume();
			}
			autoVolumeEnabled = enabled;
		} else {
			delegate.setAutoVolume(enabled);
		}
	}

	/**
	 * Stops the channel and the engine, unregisters the plug receiver, restores the saved volume
	 * and nulls the receiver; after that, every call through ensureNotDeleted() throws. A delegate
	 * release failure is rethrown as the released error before any local cleanup runs.
	 */
	protected final void release() {
		if (useDelegate) {
			try {
				delegate.release();
				delegate = null;
			} catch (Exception e) {
				throw new IllegalStateException("EmvSwipeController has been deleted already");
			}
			useDelegate = false;
		} else {
			ensureNotDeleted();
		}
		commandChannel.stop();
		audioEngine.stop();
		try {
			context.unregisterReceiver(headsetReceiver);
		} catch (Exception e) {
		}
		((AudioManager) context.getSystemService("audio")).setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		// Nulling comes after unregistering, because the null receiver also serves as the released
		// marker.
		headsetReceiver = null;
		if (DeviceSettings.busy && !calibrationPending) {
			DeviceSettings.abortOperation();
		}
	}

	/**
	 * When set, a command 121 reply is reported as a command result rather than an APDU result.
	 */
	static boolean isTransEngineUsed = false;

	/**
	 * The body of the *Task threads: sends once the handshake is done; a busy link is reported.
	 */
	final void sendToDevice(byte command, byte[] payload) {
		// The command is sent only after a handshake. A false from ensureHandshake() sends nothing
		// and adds no error here.
		if (ensureHandshake() && !sendCommand(new DeviceMessage(command, payload))) {
			notifyError(CommandError.DEVICE_BUSY, "");
		}
	}

	protected final void notifyDone() {
		handler.post(new ConnectivityRequestCallback(this));
	}

	protected final void notifyKeyValue(String data) {
		handler.post(new KeyValueCallback(this, data));
	}

	protected final void notifyResultData(Hashtable hashtable) {
		handler.post(new ResultDataCallback(this, hashtable));
	}

	protected final void notifyEmvResult(Hashtable hashtable) {
		handler.post(new EmvResultCallback(this, hashtable));
	}

	protected final void notifyAudioState(boolean success) {
		handler.post(new AudioStateCallback(this, success));
	}

	protected final void notifyAbort() {
		handler.post(new AbortCallback(this));
	}

	protected final void notifyMessage(String message) {
		handler.post(new MessageCallback(this, message));
	}

	protected final void notifyTlvData(Hashtable hashtable) {
		handler.post(new TlvDataCallback(this, hashtable));
	}

	protected final void notifyText(String text) {
		handler.post(new TextCallback(this, text));
	}

	protected static Hashtable parseTlv(String data) {
		return TlvParser.decode(data);
	}
}
