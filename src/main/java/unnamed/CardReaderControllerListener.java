/*
 * Callbacks invoked by small Runnable tasks: each task captures its arguments, is posted to the
 * main thread, and reads the static CardReaderController.listener only when it runs. Events arrive
 * bare, with a success flag, with a result enum, or with string or Hashtable payloads.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Receives every result and request of the card reader, always on the main thread.
 */
public interface CardReaderControllerListener {
	/**
	 * Called by ControllerResetTask, which carries no data.
	 */
	void onDeviceReset();
	/**
	 * Called by BtV2DisconnectedTask, with no data.
	 */
	void onBTv2Disconnected();
	void onSerialConnected();
	void onSerialDisconnected();
	void onPrintDataCancelled();
	void onPrintDataEnd();
	void onReturnKeyExchangeResult(boolean isSuccess, Hashtable<String, String> data);
	void onRequestSetAmount();
	void onRequestCheckServerConnectivity();
	void onRequestTerminalTime();
	void onRequestClearDisplay();
	void onRequestFinalConfirm();
	void onWaitingReprintOrPrintNext();
	void onAudioDeviceNotFound();
	void onDevicePlugged();
	void onDeviceUnplugged();
	/**
	 * Called by BtV2ConnectedTask with the device it captured when it was built.
	 */
	void onBTv2Connected(BluetoothDevice bluetoothDevice);
	/**
	 * Called by BtV4ConnectedTask in the same way as onBTv2Connected.
	 */
	void onBTv4Connected(BluetoothDevice bluetoothDevice);
	/**
	 * CancelCheckCardResultTask passes its stored flag through unchanged.
	 */
	void onReturnCancelCheckCardResult(boolean isSuccess);
	void onReturnAmountConfirmResult(boolean isConfirmed);
	void onReturnPowerOffIccResult(boolean isSuccess);
	void onReturnEnableInputAmountResult(boolean isSuccess);
	void onReturnDisableInputAmountResult(boolean isSuccess);
	void onReturnDisableInjectMasterKey(boolean isSuccess);
	void onReturnBatchData(String tlv);
	void onReturnReversalData(String tlv);
	/**
	 * Overloaded by the boolean-and-string form further down; an implementer has to provide both
	 * methods.
	 */
	void onReturnEmvCardNumber(String cardNumber);
	void onReturnViposExchangeApduResult(String apdu);
	void onRequestOnlineProcess(String tlv);
	void onRequestReferProcess(String pan);
	void onRequestAdviceProcess(String tlv);
	void onRequestVerifyID(String tlv);
	void onReturnEmvTransactionLog(String[] transactionLogs);
	void onReturnEmvLoadLog(String[] loadLogs);
	void onReturnEmvCardBalance(boolean isSuccess, String tlv);
	void onReturnEmvCardDataResult(boolean isSuccess, String tlv);
	void onReturnEmvCardNumber(boolean isSuccess, String tlv);
	void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data);
	void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data);
	void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable<String, String> data);
	void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);
	void onReturnEncryptPinResult(Hashtable<String, String> data);
	void onReturnAmount(Hashtable<String, String> data);
	/**
	 * CheckCardResultTask hands over its decodeData table by reference, so the listener gets the
	 * same map the task was given; the values are Objects, unlike the String-valued tables of the
	 * other results.
	 */
	void onReturnCheckCardResult(ReadStatus checkCardResult, Hashtable<String, Object> decodeData);
	void onReturnStartEmvResult(ResultCode result, String ksn);
	void onReturnTransactionResult(EmvOutcome transactionResult, Hashtable<String, Object> data);
	void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> data);
	void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber);
	void onReturnMagStripeCardNumber(ReadStatus checkCardResult, String cardNumber);
	void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data);
	void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);
	void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);
	void onReturnPrintResult(PrintResult printResult);
	void onReturnUpdateTerminalSettingResult(TagStatus status);
	void onReturnReadTerminalSettingResult(TagStatus status, String value);
	void onRequestSelectApplication(ArrayList<String> appList);
	void onRequestPinEntry(PinEntrySource pinEntrySource);
	void onRequestDisplayText(DisplayMessage displayText);
	void onRequestDisplayAsterisk(int numOfAsterisk);
	void onWaitingForCard(CheckCardMode checkCardMode);
	void onRequestPrintData(int index, boolean isReprint);
	void onBatteryLow(BatteryLevel batteryStatus);
	void onError(CommandError errorState, String errorMessage);
}
