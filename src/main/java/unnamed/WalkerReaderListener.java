/*
 * Callback contract from TransactionSession to the Reader: connection changes, swipe and dip
 * events, EMV prompts and results, CAPK lists and errors. Each call is a one-way notice except
 * walkerAutoConfigPresent, which answers a question.
 */
package unnamed;

import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.CFEMVTransactionState;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

import java.util.ArrayList;
import java.util.List;

/**
 * What a TransactionSession reports about the Walker reader (Reader implements it). Calls arrive
 * on the main thread.
 */
public interface WalkerReaderListener {
	void walkerDisconnected();

	void walkerCard(Card card);

	void walkerEMVError(CardFlightError error);

	void walkerEMVRequestAmount();

	/**
	 * The app answers with an index through TransactionSession.selectApplication.
	 */
	void walkerEMVRequestSelectAID(ArrayList aidList);

	/**
	 * TransactionSession passes the PROCESSING message text and the value of tag C0, which may be
	 * null.
	 */
	void walkerEMVCard(String statusMessage, String ksn);

	boolean walkerAutoConfigPresent();

	void walkerReadyToSwipe();

	void walkerAutoConfigUpdate(int percentage);

	void walkerAutoConfigFinished();

	void walkerAutoConfigFailed();

	void walkerSerialNumber(String serialNumber);

	void walkerSwipeDetected();

	void walkerSwipeFailed();

	void walkerSwipeTimeout();

	void walkerBatteryLow();

	void walkerConnected();

	void walkerEMVDisplayMessage(CFEMVMessage message);

	void walkerUpdateReaderState(WalkerReaderState state);

	void walkerCAPKList(List capkList);

	void walkerEMVCardRemoved();

	void walkerDipDetected();

	void walkerEMVCardRequireDip();

	/**
	 * charge is null and signatureRequired is false when no charge was made.
	 */
	void walkerTransactionResult(CFEMVMessage result, Charge charge, Boolean signatureRequired);

	void walkerOnPowerDown(CFEMVTransactionState state);
}
