/*
 * Listener for the confirmation request of an EMV transaction. When the request succeeds, it
 * passes the EMV result it was built with, together with the transaction's charge and signature
 * flag, to the session's reader. When the request fails, it passes the error to the reader
 * instead.
 */
package unnamed;

import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.CardFlightError;

import org.json.JSONObject;

/**
 * Receives the API's answer to the transaction's confirmation: the reader then gets the result
 * with the transaction's charge, or the error.
 */
class EmvConfirmHandler implements JsonResponseListener {
    final TransactionSession owner;
    final EmvTransaction transaction;
    final CFEMVMessage result;

    /**
     * All three references are captured at construction; the transaction is queried only when the
     * answer arrives, so its charge and signature flag are read at that moment.
     */
    EmvConfirmHandler(TransactionSession session, EmvTransaction transaction, CFEMVMessage result) {
        this.owner = session;
        this.transaction = transaction;
        this.result = result;
    }

    @Override
    public void requestSuccessful(JSONObject response) {
        // The log uses the session's logPrefix, so lines from different sessions can be told
        // apart.
        Logger.logDebug(this.owner.logPrefix + "sendBatchTLV: confirmed");
        this.owner.reader.walkerTransactionResult(this.result, this.transaction.getCharge(), this.transaction.getSignatureRequired());
    }

    @Override
    public void requestFailed(CardFlightError error, JSONObject response) {
        // error is dereferenced for the log before it reaches the reader, so it must not be null.
        Logger.logDebug(this.owner.logPrefix + "sendBatchTLV: fail: " + error.toString());
        this.owner.reader.walkerEMVError(error);
    }
}
