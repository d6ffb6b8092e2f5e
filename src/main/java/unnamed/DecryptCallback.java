/*
 * Adapts a JSON API response for card decryption: on success the response object is flattened by
 * JsonHelper.toMap into a string map for decryptSuccess, and on failure only the error code
 * reaches decryptFailed.
 */
package unnamed;

import com.ralnenor.interfaces.CardFlightDecryptHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DecryptCallback implements JsonResponseListener {
    final Card card;
    final CardFlightDecryptHandler decryptHandler;

    public DecryptCallback(Card card, CardFlightDecryptHandler decryptHandler) {
        this.card = card;
        this.decryptHandler = decryptHandler;
    }

    @Override
    public void requestSuccessful(final JSONObject response) {
        Logger.logDebug("Card decrypt successful");
        try {
            // If the response can't be turned into the map, the request counts as
            // BAD_RESPONSE_FROM_SERVER rather than a success.
            HashMap<String, String> mappedResponse = JsonHelper.toMap(response);
            this.decryptHandler.decryptSuccess(mappedResponse);
        } catch (JSONException e) {
            e.printStackTrace();
            this.decryptHandler.decryptFailed(CardFlightError.BAD_RESPONSE_FROM_SERVER);
        }
    }

    @Override
    public void requestFailed(CardFlightError error, JSONObject response) {
        // The response body is dropped; only the error code is passed on.
        this.decryptHandler.decryptFailed(error);
    }
}
