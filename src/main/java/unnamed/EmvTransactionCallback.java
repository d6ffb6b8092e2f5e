/*
 * Wraps the caller's callback for the EMV charge request. On success it copies the charge token,
 * and the signature requirement when the response asks for one, onto the transaction and builds a
 * Charge from the response, then forwards the same response. Failures are passed through
 * untouched.
 */
package unnamed;

import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

import org.json.JSONException;
import org.json.JSONObject;

class EmvTransactionCallback implements JsonResponseListener {
    final EmvTransaction transaction;
    final JsonResponseListener callback;

    EmvTransactionCallback(EmvTransaction emv, JsonResponseListener callback) {
        this.transaction = emv;
        this.callback = callback;
    }

    @Override
    public void requestSuccessful(JSONObject response) {
        // The token and the signature flag are read only when the response has a "token" key.
        if (response.has("token")) {
            try {
                this.transaction.token = response.getString("token");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // A missing "extra" object or verification method throws JSONException and leaves
                // signatureRequired as it was; "SIGN" matches as well as "sign".
                if (response.getJSONObject("extra").getString("cardholder_verification_method").equalsIgnoreCase("sign")) {
                    this.transaction.signatureRequired = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Parse the charge from the response body.
        this.transaction.charge = new Charge(response);
        this.callback.requestSuccessful(response);
    }

    @Override
    public void requestFailed(CardFlightError error, JSONObject response) {
        // The transaction is left unchanged on failure.
        this.callback.requestFailed(error, response);
    }
}
