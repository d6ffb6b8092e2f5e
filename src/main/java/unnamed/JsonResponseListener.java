/*
 * Implemented by MerchantAccountInfoHandler and PostResponseHandler, which either read the reply
 * themselves or pass it on to another listener.
 */
package unnamed;

import com.ralnenor.models.CardFlightError;

import org.json.JSONObject;

/**
 * Receives the outcome of one API request: the reply body on success, otherwise the error and the
 * parsed error body (null when it was not JSON).
 */
public interface JsonResponseListener {

    void requestSuccessful(JSONObject response);

    void requestFailed(CardFlightError error, JSONObject response);
}
