/*
 * Forwards each request outcome to the wrapped listener in the same call. On failure it also
 * writes a debug line with the error text; success passes without logging.
 */
package unnamed;

import com.ralnenor.models.APIResource;
import com.ralnenor.models.CardFlightError;

import org.json.JSONObject;

/**
 * Sits between a request task and the caller's listener and hands each outcome on unchanged.
 */
public class PostResponseHandler implements JsonResponseListener {
    final JsonResponseListener listener;

    public PostResponseHandler(APIResource resource, JsonResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void requestSuccessful(JSONObject response) {
        listener.requestSuccessful(response);
    }

    @Override
    public void requestFailed(CardFlightError error, JSONObject response) {
        // Logged before forwarding, so the line appears even if the listener throws.
        Logger.logDebug("APIResource: request failed: " + error.toString());
        listener.requestFailed(error, response);
    }
}
