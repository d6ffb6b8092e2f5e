/*
 * Adapts a JsonResponseListener to a CardFlightSignatureHandler. Success logs and calls
 * signatureSuccess without reading the response body; failure passes the CardFlightError to
 * signatureFailed and drops the response JSON.
 */
package unnamed;

import com.ralnenor.interfaces.CardFlightSignatureHandler;
import com.ralnenor.models.CardFlightError;

import org.json.JSONObject;

/**
 * Any successful reply to a signature upload counts as stored.
 */
public class SignatureCallback implements JsonResponseListener {
    final CardFlightSignatureHandler signatureHandler;

    public SignatureCallback(CardFlightSignatureHandler signatureHandler) {
        this.signatureHandler = signatureHandler;
    }

    @Override
    public void requestSuccessful(JSONObject response) {
        Logger.logDebug("Charge: signature sent");
        signatureHandler.signatureSuccess();
    }

    @Override
    public void requestFailed(CardFlightError error, JSONObject response) {
        signatureHandler.signatureFailed(error);
    }
}
