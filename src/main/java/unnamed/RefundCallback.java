/*
 * Overrides only ChargeCallback's success path; a failed request keeps the inherited handling.
 */
package unnamed;

import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

import org.json.JSONObject;

/**
 * A refund reply reaches the handler as a charge only when it says "refunded"; otherwise it is
 * reported as CHARGE_NOT_REFUNDED.
 */
public class RefundCallback extends ChargeCallback {

    public RefundCallback(CardFlightPaymentHandler paymentHandler) {
        super(null, paymentHandler);
    }

    @Override
    public void requestSuccessful(JSONObject response) {
        // The whole reply is parsed as a Charge, and its refunded flag alone picks the call, so a
        // well-formed reply not marked refunded still ends in transactionFailed.
        Charge charge = new Charge(response);
        if (charge.isRefunded()) {
            paymentHandler.transactionSuccessful(charge);
        } else {
            paymentHandler.transactionFailed(CardFlightError.CHARGE_NOT_REFUNDED);
        }
    }
}
