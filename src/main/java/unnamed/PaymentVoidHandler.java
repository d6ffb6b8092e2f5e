/*
 * Receives the outcome of a void request and only logs it, tagged with the owning session's log
 * prefix; neither success nor failure changes state or notifies anyone else.
 */
package unnamed;

import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

class PaymentVoidHandler implements CardFlightPaymentHandler {
    final TransactionSession owner;

    PaymentVoidHandler(TransactionSession session)
    {
        this.owner = session;
    }
    @Override
    public void transactionSuccessful(Charge charge) {
        Logger.logDebug(this.owner.logPrefix + "onReturnTransactionResult - ICC_CARD_REMOVED: void successful");
    }

    @Override
    public void transactionFailed(CardFlightError error) {
        Logger.logDebug(this.owner.logPrefix + "onReturnTransactionResult - ICC_CARD_REMOVED: void failed - " + error.toString());

    }
}
