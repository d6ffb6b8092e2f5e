/*
 * Adapts a JSON API response to a CardFlightPaymentHandler: a successful response is turned into a
 * Charge and reported as transactionSuccessful, and a failure is logged and reported as
 * transactionFailed with its error code.
 */
package unnamed;

import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

import org.json.JSONObject;

public class ChargeCallback implements JsonResponseListener {
    final Card card;
    final CardFlightPaymentHandler paymentHandler;


    public ChargeCallback(Card card, CardFlightPaymentHandler paymentHandler) {
        this.card = card;
        this.paymentHandler = paymentHandler;
    }


    @Override
    public void requestSuccessful(final JSONObject response) {
        Logger.logDebug("Card: chargeCard: requestSuccessful");
        // The whole response object is handed to Charge to parse.
        final Charge charge = new Charge(response);
        paymentHandler.transactionSuccessful(charge);
    }

    @Override
    public void requestFailed(CardFlightError error, JSONObject response) {
        Logger.logInfo("Card: chargeCard: requestFailed: Error: " + error.toString());
        // Only the error code is passed on; the response body is dropped.
        paymentHandler.transactionFailed(error);
    }
}
