/*
 * Adapts JSON responses to a CardFlightPaymentHandler. A failure passes the error to
 * transactionFailed. A success builds a Charge for transactionSuccessful only when the response's
 * voided flag is true, and any other successful response reaches no handler method.
 */
package unnamed;

import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

import org.json.JSONObject;

public final class PaymentCallback implements JsonResponseListener {

    final CardFlightPaymentHandler handler;

    public PaymentCallback(CardFlightPaymentHandler aHandler) {

        handler = aHandler;
    }

    @Override
    public void requestSuccessful(JSONObject jsonObject) {

        if (jsonObject.optBoolean("voided")) {
            Charge newCharge = new Charge(jsonObject);
            handler.transactionSuccessful(newCharge);
        }
    }

    @Override
    public void requestFailed(CardFlightError error, JSONObject jsonObject) {

        handler.transactionFailed(error);
    }
}
