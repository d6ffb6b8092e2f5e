/*
 * Holds one EMV (chip) transaction and sends its two API calls. First, processOnlineTlv posts the
 * card TLV data with amount, currency and other options to the charges endpoint. Its response
 * passes through EmvTransactionCallback, which stores the charge token, the signature flag and the
 * Charge on this object. Only after that can sendBatchTlv post the final TLV to that charge's
 * confirmation endpoint, since it needs the token. Both calls first check the API credentials and
 * report any error straight to the callback without a request. The root URL comes from the
 * "cf_pref" preferences when set.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnenor.models.CFEMVTransactionState;
import com.ralnenor.models.CardFlight;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EmvTransaction extends ChargeResource {
    /**
     * Charge token, written by EmvTransactionCallback from a successful charge response; needed by
     * sendBatchTlv and buildConfirmationUrl.
     */
    String token;
    private Context context;
    private Double amount;
    private String reference = null;
    /**
     * Every new transaction, including one made by copy, starts in NEW.
     */
    private CFEMVTransactionState state = CFEMVTransactionState.NEW;

    private int retryCount = 0;
    /**
     * Set to true by EmvTransactionCallback when the charge response asks for a signature.
     */
    Boolean signatureRequired = false;

    private String tag;
    private String track;
    private HashMap extras;
    Charge charge;

    public EmvTransaction(Context context) {
        this.context = context;
        this.retryCount = 0;
        // A transaction made this way has no amount, so isFallbackReady stays false for it.
        this.amount = null;
        state = CFEMVTransactionState.NEW;
    }

    public EmvTransaction(Context context, Double amount, HashMap extras) {
        this.context = context;
        this.retryCount = 0;
        this.amount = amount;
        this.state = CFEMVTransactionState.NEW;
        this.extras = extras;
    }

    public Double getAmount() {
        return this.amount;
    }

    public CFEMVTransactionState getState() {
        return this.state;
    }

    public void setState(CFEMVTransactionState state) {
        Logger.logDebug("CFEMVTransaction: setCurrentState: " + state.toString());
        this.state = state;
    }

    public String getToken() {
        return this.token;
    }

    public boolean isFallbackReady() {
        // Fallback needs both a fallback or swipe-waiting state and an amount; for example, state
        // FALLBACK with amount 10.0 gives true, but the same state with a null amount gives false.
        return ((this.state == CFEMVTransactionState.FALLBACK || this.state == CFEMVTransactionState.WAITING_FOR_SWIPE) && this.amount != null);
    }

    public EmvTransaction copy() {
        // The copy keeps context, amount and extras only; token, charge, tag, track and the
        // signature flag start empty and the state is NEW again.
        return new EmvTransaction(this.context, this.amount, this.extras);
    }

    /**
     * The amount sent is computed from the extras argument by Amounts.fromOptions, not taken from
     * the amount field.
     */
    public void processOnlineTlv(String tlv, HashMap extras, JsonResponseListener callback) {
        CardFlightError credentialsError = CardFlight.getInstance().ValidateApiAccess();
        if (credentialsError != null) {
            callback.requestFailed(credentialsError, null);
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("account_token", CardFlight.getInstance().getAccountToken());
            params.put("key", CardFlight.getInstance().getApiToken());
            // Marks the request as chip data rather than manual entry; the card field is sent as
            // an empty string because the card data travels in the TLV.
            params.put("encrypted_manual_entry", false);
            params.put("amount", Amounts.fromOptions(extras).toString());
            params.put("card", "");
            params.put("description", getDescription(extras));
            params.put("currency", getCurrency(extras));
            params.put("customer_id", getCustomerId(extras));
            params.put("callback_url", getCallbackUrl(extras));
            params.put("merchant_id", getMerchantId(extras));
            params.put("service_fee", getServiceFee(extras));

            params.put("fallback", false);
            // A null TLV is sent as an empty string.
            params.put("tlv", tlv != null ? tlv : "");

            // Logic to make sure dipped is set for metadata
            JSONObject metadata = (JSONObject) extras.get("metadata");
            if(metadata == null) {
                metadata = new JSONObject();
            }
            metadata.put("transaction_method", "dipped");
            params.put("metadata", metadata);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Credentials are left out of the log.
            JSONObject loggedParams = new JSONObject(params.toString());
            loggedParams.remove("key");
            loggedParams.remove("account_token");
            Logger.logVerbose("CFEMVTransaction: onlineProcessTLV: " + loggedParams.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The wrapper callback records the token, signature flag and charge on this transaction
        // before the caller's callback runs.
        super.post(buildChargesUrl(this.context), params, new EmvTransactionCallback(this, callback));

    }

    public void sendBatchTlv(String tlv, JsonResponseListener callback) {
        CardFlightError credentialsError = CardFlight.getInstance().ValidateApiAccess();
        if (credentialsError != null) {
            callback.requestFailed(credentialsError, null);
            return;
        }

        // A confirmation can only be sent for a charge that processOnlineTlv has already created.
        if (token==null) {
            callback.requestFailed(CardFlightError.CHARGE_TOKEN_MISSING, null);
            return;
        }

        JSONObject params = new JSONObject();
        try {
            // Only the API key and the TLV are sent; the charge is named by the token in the URL.
            params.put("key", CardFlight.getInstance().getApiToken());
            params.put("tlv", tlv != null ? tlv : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The API key is left out of the log.
            JSONObject loggedParams = new JSONObject(params.toString());
            loggedParams.remove("key");
            Logger.logVerbose("CFEMVTransaction: sendBatchTLV: " + loggedParams.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.post(buildConfirmationUrl(this.context), params, callback);
    }

    public Charge getCharge() {
        return this.charge;
    }

    public Boolean getSignatureRequired() {
        return this.signatureRequired;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public String getTag() {
        return this.tag;
    }

    public String getTrack() {
        return this.track;
    }

    public void setCharge(Charge charge) {
        this.charge = charge;
    }

    private String buildChargesUrl(Context context) {
        // Root URL from the "cf_pref" preferences, falling back to the
        // built-in root. For example, root R gives R/charges.
        SharedPreferences prefs = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
        String rootApiUrl = prefs.getString("_root_api_url", super.getRootApiUrl());
        return  rootApiUrl + "/charges";
    }

    private String buildConfirmationUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
        String rootApiUrl = prefs.getString("_root_api_url", super.getRootApiUrl());
        // For example, root R and token T give R/charges/T/confirmation.
        return  rootApiUrl + "/charges" + "/" + this.token + "/confirmation";
    }
}
