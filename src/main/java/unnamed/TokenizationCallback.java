/*
 * Adapts a JSON API response for card tokenization: on success the "token" string is passed to
 * tokenizationSuccessful, and on failure the error code goes to tokenizationFailed. A null handler
 * is allowed, and then the results are simply dropped.
 */
package unnamed;

import com.ralnenor.interfaces.CardFlightTokenizationHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenizationCallback implements JsonResponseListener {
    final Card card;
    final CardFlightTokenizationHandler tokenizationHandler;

    public TokenizationCallback(Card card, CardFlightTokenizationHandler tokenizationHandler) {
        this.card = card;
        this.tokenizationHandler = tokenizationHandler;
    }

    @Override
    public void requestSuccessful(final JSONObject response) {
        Logger.logDebug("Card tokenize successful");
        try {
            // A success response without a string "token" throws JSONException, which turns the
            // result into BAD_RESPONSE_FROM_SERVER.
            final String token = response.getString("token");
            if (tokenizationHandler != null) {
                this.tokenizationHandler.tokenizationSuccessful(token);
            }
        } catch (JSONException e) {
            if (tokenizationHandler != null) {
                this.tokenizationHandler.tokenizationFailed(CardFlightError.BAD_RESPONSE_FROM_SERVER);
            }
        }
    }

    @Override
    public void requestFailed(CardFlightError error, JSONObject response) {
        // The response body is dropped; only the error code is passed on.
        if (tokenizationHandler != null) {
            tokenizationHandler.tokenizationFailed(error);
        }
    }
}
