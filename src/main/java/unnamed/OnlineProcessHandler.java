/*
 * Handles the server reply to an online processing request. It unwraps the payload, then sends its
 * response TLV, or null when that is absent or unreadable, to the current transaction session.
 * With no current session, it resets the owning session and reports a device error with no charge.
 * On failure it sends a null TLV and passes the error to the reader.
 */
package unnamed;

import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

import org.json.JSONException;
import org.json.JSONObject;

class OnlineProcessHandler implements JsonResponseListener {
    final TransactionSession owner;

    OnlineProcessHandler(TransactionSession session)
    {
        this.owner = session;
    }

    @Override
    public void requestSuccessful(JSONObject json) {
        try {
            // Pretty-prints with an indent of four; a JSONException here only skips the log line.
            Logger.logDebug(this.owner.logPrefix + "onlineProcessTLV: Response = " + json.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Without a string status the payload is nested under "options"
            if(!json.has("status") || !(json.get("status") instanceof String)) {
                // A string status means the reply already is the payload; otherwise the nested
                // object replaces json for every later step.
                json = (JSONObject)json.get("options");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // If "options" is missing, the reply is handled as a failed request.
            Logger.logDebug(this.owner.logPrefix + "onRequestOnlineProcess: Invalid Response");
            requestFailed(CardFlightError.BAD_RESPONSE_FROM_SERVER, json);
            return;
        }

        // The TLV goes to the static current session, which need not be owner; owner supplies the
        // log prefix and handles the no-session path.
        if(TransactionSession.current != null) {
            if(json.has("response_tlv")) {
                try {
                    TransactionSession.current.sendResponseTlv(json.getString("response_tlv"));
                } catch (JSONException e) {
                    // An unreadable response_tlv falls back to null, just as in the missing-key
                    // branch below.
                    TransactionSession.current.sendResponseTlv((String)null);
                    e.printStackTrace();
                }
            } else {
                Logger.logDebug(this.owner.logPrefix + "onRequestOnlineProcess: Invalid Response");
                TransactionSession.current.sendResponseTlv((String)null);
            }
        } else {
            this.owner.reset();
            this.owner.reader.walkerTransactionResult(CFEMVMessage.DEVICE_ERROR, (Charge)null, Boolean.valueOf(false));
        }

    }

    @Override
    public void requestFailed(CardFlightError error, JSONObject response) {
        try {
            // Logs the response body when there is one, else the error text.
            Logger.logDebug(this.owner.logPrefix + "onRequestOnlineProcess: onlineProcessTLV: fail: " + (response != null ? response.toString(4) : error.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logDebug(this.owner.logPrefix + "onRequestOnlineProcess: onlineProcessTLV: fail: " + error.toString());
        }
        // A null TLV is sent to the current session, if any, before the error reaches the reader.
        if(TransactionSession.current != null) {
            TransactionSession.current.sendResponseTlv((String)null);
        }
        this.owner.reader.walkerEMVError(error);
    }
}
