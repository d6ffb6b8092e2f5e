/*
 * Adapts a JSON API response for card vaulting: on success the "vault" value is stored as the
 * card's token and the vault handler is told, and on failure the handler gets the error code. A
 * null handler is allowed; the card is still updated.
 */
package unnamed;

import com.ralnenor.interfaces.CardFlightCardVaultHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;

import org.json.JSONException;
import org.json.JSONObject;

public class CardVaultCallback implements JsonResponseListener {
    final Card card;
    final CardFlightCardVaultHandler vaultHandler;

    public CardVaultCallback(Card card, CardFlightCardVaultHandler vaultHandler) {
        this.card = card;
        this.vaultHandler = vaultHandler;
    }

    @Override
    public void requestSuccessful(final JSONObject response) {
        Logger.logDebug("Card vault successful");
        // A success response without a "vault" key counts as BAD_RESPONSE_FROM_SERVER and leaves
        // cardToken unchanged.
        if (response.has("vault")) {
            try {
                this.card.cardToken = response.getString("vault");
            } catch (JSONException e) {
                Logger.logDebug("Card: vault: requestSuccessful: Error: " + e.getLocalizedMessage());
            }
            if (vaultHandler != null) {
                vaultHandler.vaultSuccess();
            }
        } else {
            if (vaultHandler != null) {
                vaultHandler.vaultFailed(CardFlightError.BAD_RESPONSE_FROM_SERVER);
            }
        }
    }

    @Override
    public void requestFailed(CardFlightError error, JSONObject response) {
        // Without a handler the failure is dropped.
        if (vaultHandler != null) {
            vaultHandler.vaultFailed(error);
        }
    }
}
