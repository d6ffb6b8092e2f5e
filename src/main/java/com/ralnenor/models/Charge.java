package com.ralnenor.models;

import android.content.Context;

import com.ralnenor.interfaces.CardFlightCaptureHandler;
import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightSignatureHandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Amounts;
import unnamed.CaptureCallback;
import unnamed.CashChargeCallback;
import unnamed.ChargeResource;
import unnamed.Logger;
import unnamed.PaymentCallback;
import unnamed.RefundCallback;
import unnamed.SignatureCallback;

/**
 * Represents a charge in your gateway account.
 */
public final class Charge extends ChargeResource {
    protected String token;
    /**
     * Stored in minor units; getAmount converts it to a two-decimal value.
     */
    protected Integer amount;
    protected String currency;
    protected Boolean refunded;
    protected Boolean captured;
    protected Boolean voided;
    protected Integer amountRefunded;
    protected String referenceId;
    protected Date created;
    protected HashMap metadata = new HashMap();

    /**
     * The refunded, captured and voided flags start as null here and metadata as an empty map. The
     * flag getters treat null as false.
     */
    public Charge() {
        super();
        token = "";
        currency = "USD";
        referenceId = "";
        amount = 0;
        amountRefunded = 0;
        created = new Date();
    }

    public Charge(JSONObject json) {
        super();

        try {
            token = json.optString("token");
            currency = json.optString("currency");
            // getInt throws when "amount" is missing or not numeric. The catch then leaves every
            // later field unset: flags, amountRefunded, referenceId and created stay null, and
            // metadata an empty map.
            amount = json.getInt("amount");
            refunded = json.optBoolean("refunded");
            captured = json.optBoolean("captured");
            voided = json.optBoolean("voided");
            amountRefunded = json.optInt("amount_refunded");
            referenceId = json.optString("reference_id");

            // copy the metadata entries into the map
            JSONObject metadataJson = json.optJSONObject("metadata");
            // Copies the metadata entries into the map, or just creates an empty map when the
            // response has no metadata object.
            parseMetadata(metadataJson);

            // The creation time is when this object is built from JSON, not a value read from the
            // response.
            created = new Date();
        } catch (JSONException e) {
            Logger.logDebug("Charge: JSONException caught: " + e.getLocalizedMessage());
        }
    }

    public JSONObject toJson() {
        final JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("token", token);
            jsonObj.put("currency", currency);
            jsonObj.put("amount", amount);
            jsonObj.put("refunded", refunded);
            jsonObj.put("captured", captured);
            jsonObj.put("voided", voided);
            jsonObj.put("amount_refunded", amountRefunded);
            jsonObj.put("reference_id", referenceId);
            jsonObj.put("metadata", new JSONObject(metadata));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Processes a refund for an existing charge.
     *
     * @param token
     *            The token of the charge you wish to refund.
     * @param amount
     *            The amount you would like to be refunded.
     * @param handler
     *            Callback handler that receives the response from the gateway
     */
    public static void processRefund(String token, double amount, CardFlightPaymentHandler handler) {
        Logger.logDebug("Charge refund");

        CardFlightError error = CardFlight.getInstance().ValidateApiAccess();
        // On a failed access check, only the handler is told and no refund request is posted.
        if (error != null) {
            handler.transactionFailed(error);
        }
        else {
            JSONObject json = new JSONObject();
            try {
                json.put("key", CardFlight.getInstance().getApiToken());
                json.put("amount", Amounts.fromDouble(amount).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            APIResource api = new APIResource();
            api.post(getRefundUrl(token), json, new RefundCallback(handler));
        }
    }

    /**
     * Processes a void of a charge.
     *
     * @param chargeToken
     *            The token of the charge you wish to void.
     * @param handler
     *            Callback handler that receives the response from the gateway
     */
    public static void processVoid(String chargeToken, CardFlightPaymentHandler handler) {
        Logger.logDebug("Charge void");

        JSONObject json = new JSONObject();
        try {
            json.put("key", CardFlight.getInstance().getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        APIResource api = new APIResource();
        api.post(getVoidUrl(chargeToken), json, new PaymentCallback(handler));
    }

    /**
     * Processes the capture of pre-authorized charge.
     *
     * @param chargeToken
     *            The token or id for the charge received when it was pre-authorized.
     * @param amount
     *            The amount of the transaction to capture.
     * @param handler
     *            Callback Handler for the Capture Response.
     */
    public static void processCapture(String chargeToken, double amount, CardFlightCaptureHandler handler) {
        Logger.logDebug("Charge capture");

        CardFlightError error = CardFlight.getInstance().ValidateApiAccess();

        // On a failed access check, the handler gets captureFailed and no capture request is
        // posted.
        if(error != null){
            handler.captureFailed(error);
        }else{
            JSONObject json = new JSONObject();

            try {
                json.put("key", CardFlight.getInstance().getApiToken());
                json.put("amount", Amounts.fromDouble(amount).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            APIResource api = new APIResource();
            api.post(getCaptureUrl(chargeToken), json, new CaptureCallback(handler));
        }
    }

    /**
     * Sends the signature to the gateway associated with the charge.
     *
     * @param context
     *            <code>Context</code> of the caller.
     * @param token
     *            <code>String</code> containing the charge ID.
     * @param bitmap
     *            <code>String</code> signature data.
     * @param handler
     *            <code>CardFlightSignatureHandler</code>
     *            Callback Handler for the Signature Response.
     */
    public static void sendSignatureData(Context context, String token, String bitmap,
                                         CardFlightSignatureHandler handler) {
        ChargeResource resource = new ChargeResource();
        resource.updateSignature(context, token, bitmap, new SignatureCallback(handler));
    }

    /**
     * Makes a new cash charge payment directly to the gateway. This method should
     * be called after all validation on the client has been complete.
     *
     * @param context
     *            <code>Context</code> of the caller.
     * @param options
     *            <code>HashMap</code> populated with data needed for a successful
     *            transaction.
     * @param handler
     *            <code>CardFlightPaymentHandler</code> Callback Handler for the
     *            Payment Response.
     */
    public static void cashCharge(Context context, HashMap options,
                                  CardFlightPaymentHandler handler) {
        Logger.logDebug("cashCharge");

        ChargeResource resource = new ChargeResource();
        CardFlightError error = CardFlight.getInstance().ValidateApiAccess();

        // Checks run in order: API access, then missing options, then a zero amount. Only the
        // first failure reaches the handler, and no request is sent in any of these cases.
        if (error != null) {
            handler.transactionFailed(error);
        } else if (options == null) {
            handler.transactionFailed(CardFlightError.AMOUNT_NOT_INCLUDED);
        } else if (Amounts.fromOptions(options).intValue() == 0) {
            handler.transactionFailed(CardFlightError.TRANSACTION_AMOUNT_CANNOT_BE_ZERO);
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("account_token", CardFlight.getInstance().getAccountToken());
                json.put("key", CardFlight.getInstance().getApiToken());
                json.put("amount", Amounts.fromOptions(options).toString());
                json.put("description", resource.getDescription(options));
                json.put("currency", resource.getCurrency(options));
                json.put("customer_id", resource.getCustomerId(options));
                json.put("callback_url", resource.getCallbackUrl(options));
                json.put("merchant_id", resource.getMerchantId(options));
                json.put("service_fee", resource.getServiceFee(options));
                json.put("sub_merchant_id", resource.getMerchantIdentifier(options));
                // Cash charges are always sent as not manually entered and not a fallback, with
                // transaction_method fixed to "cash".
                json.put("encrypted_manual_entry", false);
                json.put("transaction_method", "cash");
                json.put("fallback", false);
                // A missing "metadata" entry is left out of the request.
                json.put("metadata", options.get("metadata") != null ? options.get("metadata").toString() : null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Perform the charge
            resource.post(resource.getChargesUrl(context), json, new CashChargeCallback(handler));
        }
    }

    /**
     * @return the token
     */
    public String getToken() {
        return token;
    }

    /**
     * @return the amount
     */
    public BigDecimal getAmount() {
        // amount is held in minor units. For example, 1999 becomes 19.99 and 5 becomes 0.05. The
        // scale of 2 with HALF_EVEN rounds away any double artefact from the division.
        return BigDecimal.valueOf(amount / 100.00).setScale(2, RoundingMode.HALF_EVEN);
    }

    /**
     * @return the amountRefunded
     */
    public BigDecimal getAmountRefunded() {
        return BigDecimal.valueOf(amountRefunded / 100.00).setScale(2, RoundingMode.HALF_EVEN);
    }

    /**
     * @return the refunded
     */
    public boolean isRefunded() {
        // A null flag is replaced with false and stored, so later calls return the same value.
        if (refunded == null) {
            refunded = false;
        }
        return refunded;
    }

    /**
     * Kept as an alias that delegates to getCaptured, so both names return the same value.
     */
    @Deprecated
    public boolean isCaputred() {
        return getCaptured();
    }

    public boolean getCaptured() {
        if (captured == null) {
            captured = false;
        }
        return captured;
    }

    public boolean isVoided() {
        if (voided == null) {
            voided = false;
        }
        return voided;
    }

    /**
     * @return the referenceId
     */
    public String getReferenceId() {
        return referenceId;
    }

    /**
     * @return the created
     */
    public Date getCreated() {
        return created;
    }

    /**
     * Always leaves metadata non-null, even when metadataJson is null. Each value is stored as its
     * string form from optString. A key seen again overwrites the earlier entry.
     */
    private void parseMetadata(JSONObject metadataJson) {
        if (metadata == null) {
            metadata = new HashMap();
        }

        if (metadataJson != null) {

            Iterator keys = metadataJson.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = metadataJson.optString(key);
                metadata.put(key, value);
            }

        }
    }

    public HashMap getMetadata() {
        return metadata;
    }

    /**
     * This no-argument form builds refund, void and capture URLs. cashCharge uses the
     * ChargeResource form that takes a Context instead.
     */
    private static String getChargesUrl() {
        return APIResource.getRootApiUrl() + "/charges";
    }

    /**
     * The token is appended to the path as given. For example, "abc" gives the root URL +
     * "/charges/abc/refund".
     */
    private static String getRefundUrl(String token) {
        return getChargesUrl() + "/" + token + "/refund";
    }

    private static String getVoidUrl(String token) {
        return getChargesUrl() + "/" + token + "/void";
    }

    private static String getCaptureUrl(String token) {
        return getChargesUrl() + "/" + token + "/capture";
    }
}
