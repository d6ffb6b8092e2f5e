/*
 * Stores on MerchantAccountUpdater whether the account answered as EMV-enabled and logs either
 * outcome. A failure sets the flag to false, so no earlier true survives it.
 */
package unnamed;

import com.ralnenor.models.CardFlightError;

import org.json.JSONObject;

/**
 * Reads the merchant account info reply: its "emv_enabled" flag marks the account ready for EMV.
 */
public class MerchantAccountInfoHandler implements JsonResponseListener {
    final MerchantAccountUpdater updater;

    public MerchantAccountInfoHandler(MerchantAccountUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void requestSuccessful(JSONObject response) {
        // optBoolean gives false when the key is absent.
        updater.ready = response.optBoolean("emv_enabled");
        Logger.logDebug("UpdateMerchantAccount: emv ready = " + updater.ready);
    }

    @Override
    public void requestFailed(CardFlightError error, JSONObject response) {
        updater.ready = false;
        Logger.logDebug("UpdateMerchantAccount: failed: " + error.toString());
    }
}
