/*
 * Callback surface of PaymentDeviceController. Every method has an empty default body, so an
 * implementer overrides only what it uses and the rest do nothing. Each *Callback runnable reads
 * the static PaymentDeviceController.listener at the moment it runs and calls one method here with
 * the values it captured when built. A new method should keep an empty default, because an
 * abstract one would break every existing implementer.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * What PaymentDeviceController reports, one method per *Callback it posts; each runs on the thread
 * that built the controller. A listener overrides the ones it needs.
 */
interface DeviceListener {
	default void onRequestTerminalTime() {
	}

	default void onRequestFinalConfirm() {
	}

	default void onRequestPinEntry() {
	}

	default void onCancelled() {
	}

	default void onRequestOnlineProcess() {
	}

	default void onRequestReferral() {
	}

	default void onRequestSetAmount() {
	}

	default void onRequestAdvice() {
	}

	default void onRequestClearDisplay() {
	}

	default void onRequestPrint() {
	}

	default void onRequestVerifyId() {
	}

	default void onDeviceReset() {
	}

	default void onNoDeviceDetected() {
	}

	/**
	 * HeadsetPlugReceiver calls the controller's plug and unplug notifications only when the jack
	 * state actually changes, so repeated broadcasts do not repeat these calls.
	 */
	default void onDevicePlugged() {
	}

	default void onDeviceUnplugged() {
	}

	default void onOperationFailed() {
	}

	default void onRequestServerConnectivity() {
	}

	default void onAbort() {
	}

	default void onReturnCardPresence(boolean present) {
	}

	default void onReturnPowerState(boolean on) {
	}

	default void onReturnSettingResult(boolean success) {
	}

	default void onReturnEnableResult(boolean success) {
	}

	default void onAudioInterrupted(boolean interrupted) {
	}

	default void onReturnAudioState(boolean success) {
	}

	default void onRequestOnline(String tlv) {
	}

	default void onReturnTransactionLog(String data) {
	}

	default void onReturnBatchData(String data) {
	}

	default void onReturnAdviceData(String data) {
	}

	default void onReturnReversalData(String data) {
	}

	default void onReturnApduResponse(String response) {
	}

	default void onReturnPinData(String data) {
	}

	default void onRequestDisplayText(String text) {
	}

	default void onReturnReceiptData(String data) {
	}

	default void onReturnPanData(String data) {
	}

	default void onReturnSerialNumber(String serialNumber) {
	}

	default void onReturnKeyValue(String data) {
	}

	default void onReturnMessage(String message) {
	}

	default void onReturnText(String text) {
	}

	default void onReturnTrackData(Hashtable data) {
	}

	default void onReturnOperationResult(Hashtable data) {
	}

	/**
	 * DeviceInfoCallback passes the table it was built with, handed over as is.
	 */
	default void onReturnDeviceInfo(Hashtable info) {
	}

	default void onReturnApduBatchResponse(Hashtable responses) {
	}

	default void onReturnTerminalSettings(Hashtable settings) {
	}

	default void onReturnResultData(Hashtable data) {
	}

	default void onReturnEmvResult(Hashtable data) {
	}

	default void onReturnTlvData(Hashtable data) {
	}

	default void onReturnCommandResult(boolean success, String data) {
	}

	default void onReturnEncryptResult(boolean success, String data) {
	}

	default void onReturnIccResult(boolean success, String data) {
	}

	default void onReturnAlternateIccResult(boolean success, String data) {
	}

	default void onReturnConfigResult(boolean success, String data) {
	}

	default void onReturnApduResult(boolean success, String data, int length) {
	}

	default void onReturnUpdateResult(boolean success, String data, int value) {
	}

	default void onWaitingForCard(CheckCardMode mode) {
	}

	default void onReturnEmvCardData(boolean success, Hashtable data) {
	}

	default void onReturnReadResult(ReadStatus status, Hashtable data) {
	}

	default void onReturnResult(ResultCode code, String message) {
	}

	default void onReturnDeviceList(List list) {
	}

	/**
	 * EmvRecordCallback passes the EmvRecord it was built with; its fields are hex strings, and
	 * any field no parser set is null.
	 */
	default void onReturnEmvRecord(EmvRecord record) {
	}

	default void onReturnEmvOutcome(EmvOutcome outcome, Hashtable data) {
	}

	default void onReturnKeyInjectionResult(boolean success, String first, String second, int value) {
	}

	default void onRequestMenuItems(String[] items) {
	}

	default void onReturnDataItems(String[] items) {
	}

	default void onReturnProgress(PowerStatus status, String data, int length) {
	}

	default void onReturnPrompt(TagStatus status) {
	}

	default void onReturnPromptText(TagStatus status, String text) {
	}

	default void onRequestSelectApplication(ArrayList applications) {
	}

	default void onRequestDisplayMessage(DisplayMessage message) {
	}

	default void onCalibrationProgress(double progress) {
	}

	/**
	 * SUCCESS and FAIL are the two values DeviceSettings.endOperation hands to
	 * controller.notifyCalibrationResult when a busy operation ends.
	 */
	default void onReturnCalibrationResult(CalibrationResult result) {
	}

	default void onBatteryLow(BatteryLevel level) {
	}

	/**
	 * ErrorCallback delivers the CommandError and message it captured, unchanged.
	 */
	default void onError(CommandError error, String message) {
	}
}
