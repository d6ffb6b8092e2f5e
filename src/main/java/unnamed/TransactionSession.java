/*
 * Bridges one Walker reader on the audio jack to the app's WalkerReaderListener. App calls become
 * PaymentDeviceController commands, and the controller's DeviceListener callbacks become walker
 * reports. The EMV flow needs this order: beginEMVTransaction, optional amount and application
 * answers, onRequestOnline, processTransaction, then batch data and the outcome. The fields carry
 * the state between those steps, and the static current points at the newest session.
 */
package unnamed;

import android.content.Context;

import com.ralnenor.interfaces.CardFlightReaderRequestHandler;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * A session with the Walker reader on the audio jack: drives PaymentDeviceController as its
 * DeviceListener and reports what the reader does to a WalkerReaderListener (the Reader). The
 * controller must be built on a thread with a Looper; its callbacks arrive there.
 */
public class TransactionSession implements DeviceListener {
	/**
	 * Every constructor sets this to the newest session. destroy clears it only while it still
	 * points at that session, so destroying an older session leaves a newer one reachable.
	 */
	public static TransactionSession current;
	final String logPrefix = "TransactionSession: ";
	final WalkerReaderListener reader;
	private final PaymentDeviceController controller;
	private final boolean autoConfig;
	/**
	 * True from checkReader until the first device-info answer or any error, so only an answered
	 * check reports the connection.
	 */
	private boolean checking;
	/**
	 * Seconds, sent by beginSwipe as the check-card timeout string: 20 becomes "20".
	 */
	private int swipeTimeout = 20;
	/**
	 * Both handlers are one-shot: each is answered once and then cleared, and a second request
	 * before the answer replaces the first.
	 */
	private CardFlightReaderRequestHandler infoHandler;
	private CardFlightReaderRequestHandler capkHandler;
	private double amount;
	private HashMap emvData;
	/**
	 * The online-request TLV from the reader, which processTransaction needs; a new transaction, a
	 * sent response or reset clears it.
	 */
	private String onlineTlv;
	private final Context context;
	/**
	 * Created by processTransaction and taken by onReturnEmvOutcome; a token on it means a charge
	 * was made.
	 */
	private EmvTransaction emvTransaction;
	/**
	 * The last batch TLV from the reader; it is sent to the API with a made charge when the
	 * outcome arrives.
	 */
	private String batchTlv;

	public TransactionSession(Context context, boolean autoConfig, WalkerReaderListener listener) {
		this.context = context;
		this.autoConfig = autoConfig;
		this.reader = listener;
		controller = new PaymentDeviceController(context, this);
		current = this;
	}

	public void start() {
		Logger.logDebug(logPrefix + "start");
		controller.startAudio();
	}

	public void destroy() {
		Logger.logDebug(logPrefix + "destroy");
		// Audio is stopped only in audio mode; release runs either way.
		if (controller.getConnectionMode() == ConnectionMode.AUDIO) {
			controller.stopAudio();
		}
		controller.release();
		if (current == this) {
			current = null;
		}
	}

	public boolean isConnected() {
		// Requires both audio mode and a detected device.
		return controller.getConnectionMode() == ConnectionMode.AUDIO && controller.isDevicePresent();
	}

	/**
	 * Asks the reader for its device info: the answer reports its serial number and the
	 * connection, silence reports DEVICE_TIMEOUT.
	 */
	public void checkReader() {
		checking = true;
		reader.walkerUpdateReaderState(WalkerReaderState.CONNECTING);
		controller.getDeviceInfo();
	}

	public void getReaderInfo(CardFlightReaderRequestHandler handler) {
		infoHandler = handler;
		controller.getDeviceInfo();
	}

	public void getCapkList(CardFlightReaderRequestHandler handler) {
		capkHandler = handler;
		controller.getKeyInfo();
	}

	public void setSwipeTimeout(int seconds) {
		swipeTimeout = seconds;
	}

	public void beginSwipe() {
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("checkCardMode", CheckCardMode.SWIPE);
		settings.put("checkCardTimeout", String.valueOf(swipeTimeout));
		controller.checkCard(settings);
	}

	public void stopSwipe() {
		controller.cancelCheckCard();
	}

	/**
	 * Starts an EMV transaction for a chip card or a swipe; an amount above zero goes with it,
	 * otherwise the reader asks for it (walkerEMVRequestAmount).
	 */
	public void beginEMVTransaction(double amount, HashMap emvData) {
		this.amount = amount;
		this.emvData = emvData;
		// Leftovers from an earlier run are dropped before the new start.
		onlineTlv = null;
		emvTransaction = null;
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
		// Twelve digits, two each for year, month, day, hour, minute and second.
		settings.put("terminalTime", new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date()));
		// Without a positive amount the amount keys are left out. The reader then asks through
		// onRequestSetAmount, and the app answers with setTransactionAmount.
		if (amount > 0) {
			settings.put("amount", formatAmount(amount));
			settings.put("cashbackAmount", "0");
			// setTransactionAmount sends the same currency code and type, with cashback fixed at
			// "0".
			settings.put("currencyCode", "840");
			settings.put("transactionType", TransactionType.GOODS);
		}
		controller.startEmv(settings);
	}

	public void setTransactionAmount(double amount) {
		this.amount = amount;
		controller.setAmount(formatAmount(amount), "0", "840", TransactionType.GOODS);
	}

	private static String formatAmount(double amount) {
		// Locale.US keeps a dot as the separator whatever the device locale: 5 gives "5.00" and
		// 12.5 gives "12.50".
		return String.format(Locale.US, "%.2f", amount);
	}

	public void selectApplication(int index) {
		controller.selectApplication(index);
	}

	/**
	 * The app's answer to the card's online request: a decline sends the reader no host response,
	 * otherwise the request goes to the API, whose response TLV OnlineProcessHandler hands back.
	 */
	public void processTransaction(boolean decline) {
		if (decline) {
			// A decline skips the API: sendOnlineResult gets null.
			sendResponseTlv(null);
		} else {
			// Built from the amount and emvData kept by beginEMVTransaction and the TLV kept by
			// onRequestOnline, so this call must follow onRequestOnline.
			emvTransaction = new EmvTransaction(context, amount, emvData);
			emvTransaction.processOnlineTlv(onlineTlv, emvData, new OnlineProcessHandler(this));
		}
	}

	public void sendResponseTlv(String tlv) {
		onlineTlv = null;
		controller.sendOnlineResult(tlv);
	}

	public void reset() {
		onlineTlv = null;
		amount = 0;
		emvData = null;
	}

	@Override
	public void onReturnDeviceInfo(Hashtable info) {
		// The serial is read from the "csn" entry and reported on every answer, whether or not a
		// check is pending.
		reader.walkerSerialNumber((String) info.get("csn"));
		if (checking) {
			checking = false;
			reader.walkerUpdateReaderState(WalkerReaderState.CONNECTED);
			reader.walkerConnected();
			// With autoConfig on and the Reader reporting auto-config present, auto-config is
			// reported finished straight away.
			if (autoConfig && reader.walkerAutoConfigPresent()) {
				reader.walkerAutoConfigFinished();
			}
		}
		if (infoHandler != null) {
			// The handler gets a HashMap copy of the table.
			infoHandler.readerInfoResponse(new HashMap(info));
			infoHandler = null;
		}
	}

	/**
	 * Each CAPK record as a map: rid, index, modulus, exponent, checksum, expiryDate.
	 */
	@Override
	public void onReturnDeviceList(List records) {
		List<HashMap<String, String>> capks = new ArrayList<>();
		for (Object item : records) {
			EmvRecord record = (EmvRecord) item;
			HashMap<String, String> capk = new HashMap<>();
			capk.put("rid", record.df824a);
			capk.put("index", record.capkIndex);
			capk.put("modulus", record.df824b);
			capk.put("exponent", record.df824d);
			capk.put("checksum", record.df824e);
			capk.put("expiryDate", record.df824f);
			capks.add(capk);
		}
		reader.walkerCAPKList(capks);
		if (capkHandler != null) {
			capkHandler.capkListResponse(capks);
			capkHandler = null;
		}
	}

	@Override
	public void onWaitingForCard(CheckCardMode mode) {
		reader.walkerReadyToSwipe();
	}

	@Override
	public void onReturnReadResult(ReadStatus status, Hashtable data) {
		Logger.logDebug(logPrefix + "onReturnCheckCardResult: " + status);
		if (status == ReadStatus.MCR || status == ReadStatus.TRACK2_ONLY) {
			reader.walkerSwipeDetected();
			// The swipe data is copied into a HashMap for RamblerReader.buildCard.
			reader.walkerCard(RamblerReader.buildCard(new HashMap(data)));
		} else if (status == ReadStatus.NONE) {
			reader.walkerSwipeTimeout();
		} else if (status == ReadStatus.ICC) {
			reader.walkerDipDetected();
		} else if (status == ReadStatus.USE_ICC_CARD) {
			reader.walkerEMVCardRequireDip();
		} else {
			// Any status not handled above counts as a failed swipe.
			reader.walkerSwipeFailed();
		}
	}

	@Override
	public void onRequestSetAmount() {
		reader.walkerEMVRequestAmount();
	}

	@Override
	public void onRequestSelectApplication(ArrayList applications) {
		reader.walkerEMVRequestSelectAID(applications);
	}

	@Override
	public void onRequestTerminalTime() {
		controller.sendTerminalTime(new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date()));
	}

	@Override
	public void onRequestFinalConfirm() {
		// Final confirmation is always given at once, without asking the app.
		controller.sendFinalConfirm(true);
	}

	@Override
	public void onRequestOnline(String tlv) {
		onlineTlv = tlv;
		// Tells the Reader processing has begun and passes the value of tag C0, or null when the
		// TLV has none.
		reader.walkerEMVCard(CFEMVMessage.PROCESSING.getMessage(), (String) TlvParser.decode(tlv).get("C0"));
	}

	@Override
	public void onRequestDisplayMessage(DisplayMessage message) {
		// Display messages other than these two are dropped.
		if (message == DisplayMessage.PROCESSING) {
			reader.walkerEMVDisplayMessage(CFEMVMessage.PROCESSING);
		} else if (message == DisplayMessage.USE_CHIP_READER) {
			reader.walkerEMVDisplayMessage(CFEMVMessage.USE_CHIP_READER);
		}
	}

	@Override
	public void onReturnBatchData(String tlv) {
		batchTlv = tlv;
	}

	/**
	 * A card pulled voids the charge already made. Otherwise the outcome is the result: with a
	 * charge made, once the reader's batch data has confirmed it to the API.
	 */
	@Override
	public void onReturnEmvOutcome(EmvOutcome outcome, Hashtable data) {
		Logger.logDebug(logPrefix + "onReturnTransactionResult: " + outcome);
		EmvTransaction transaction = emvTransaction;
		// The transaction is taken and cleared first, so a repeated outcome cannot void or confirm
		// the same charge twice.
		emvTransaction = null;
		boolean charged = transaction != null && transaction.getToken() != null;
		if (outcome == EmvOutcome.ICC_CARD_REMOVED) {
			reader.walkerEMVCardRemoved();
			if (charged) {
				// Removing the card after a charge voids that charge through its token.
				Charge.processVoid(transaction.getToken(), new PaymentVoidHandler(this));
			}
		} else {
			// Every outcome other than APPROVED and card removal is reported as DECLINED.
			CFEMVMessage result = outcome == EmvOutcome.APPROVED ? CFEMVMessage.APPROVED : CFEMVMessage.DECLINED;
			if (charged) {
				transaction.sendBatchTlv(batchTlv, new EmvConfirmHandler(this, transaction, result));
			} else {
				// Without a charge the result goes out at once, with no charge and no signature
				// required.
				reader.walkerTransactionResult(result, null, false);
			}
		}
	}

	@Override
	public void onBatteryLow(BatteryLevel level) {
		reader.walkerBatteryLow();
	}

	@Override
	public void onDeviceUnplugged() {
		reader.walkerUpdateReaderState(WalkerReaderState.DISCONNECTED);
		reader.walkerDisconnected();
	}

	/**
	 * A reader that stays silent or a broken link is DEVICE_TIMEOUT, which moves the Reader's
	 * search on while it looks for a reader.
	 */
	@Override
	public void onError(CommandError error, String message) {
		Logger.logDebug(logPrefix + "onError: " + error + " " + message);
		// Any error ends a pending check, so a late device-info answer is not taken as a
		// connection.
		checking = false;
		CardFlightError cardFlightError;
		// TIMEOUT and COMM_ERROR both become DEVICE_TIMEOUT, and any error not listed becomes
		// READER_ERROR.
		if (error == CommandError.TIMEOUT || error == CommandError.COMM_ERROR) {
			cardFlightError = CardFlightError.DEVICE_TIMEOUT;
		} else if (error == CommandError.DEVICE_BUSY) {
			cardFlightError = CardFlightError.READER_BUSY;
		} else if (error == CommandError.CRC_ERROR) {
			cardFlightError = CardFlightError.CRC_ERROR;
		} else {
			cardFlightError = CardFlightError.READER_ERROR;
		}
		reader.walkerEMVError(cardFlightError);
	}
}
