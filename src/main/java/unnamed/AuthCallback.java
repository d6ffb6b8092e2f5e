/*
 * Adapts a JSON API response to a CardFlightAuthHandler: a successful response is turned into a
 * Charge and passed to authValid, and a failure passes only the error code to authFailed.
 */
package unnamed;

import com.ralnenor.interfaces.CardFlightAuthHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

import org.json.JSONObject;

public class AuthCallback implements JsonResponseListener {
    final Card card;
    final CardFlightAuthHandler authHandler;

    public AuthCallback(Card card, CardFlightAuthHandler authHandler) {
        this.card = card;
        this.authHandler = authHandler;
    }

    @Override
    public void requestSuccessful(JSONObject response) {
        Logger.logDebug("Card auth successful");
        Charge charge = new Charge(response);
        authHandler.authValid(charge);
    }

    @Override
    public void requestFailed(CardFlightError error, JSONObject response) {
        // Only the error code reaches the handler; the response body is dropped.
        authHandler.authFailed(error);
    }
}
