/*
 * Turns a successful server reply into ConfigProfile and saves its profiles through the resource's
 * context, then tells the resource the fetch is done.
 */
package unnamed;

import com.ralnenor.models.CardFlightError;

import org.json.JSONObject;

/**
 * Saves the reader profiles the server sends for this device model.
 */
class ProfileFetchListener implements JsonResponseListener {

    final ConfigProfileResource owner;

    ProfileFetchListener(ConfigProfileResource resource) {
        owner = resource;
    }

    @Override
    public void requestSuccessful(JSONObject response) {
        new ConfigProfile(response).saveProfiles(owner.context);
        owner.onFetchFinished();
    }

    @Override
    public void requestFailed(CardFlightError error, JSONObject response) {
        // On failure onFetchFinished is not called and nothing is saved.
        Logger.logDebug("ProfileResource fetching profiles failed: " + error.toString());
    }
}
