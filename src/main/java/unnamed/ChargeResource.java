/*
 * Builds charge request data and endpoint URLs on top of APIResource. updateSignature sends the
 * API token and signature data by PUT to a charge's signature URL. The getters read string fields
 * from a loosely typed parameter map and fall back to an empty string. getMetadata turns a nested
 * JSONObject into plain maps and lists. Both URL builders take their root from the "cf_pref"
 * preferences and fall back to getRootApiUrl().
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnenor.models.APIResource;
import com.ralnenor.models.CardFlight;
import com.ralnenor.models.CardFlightError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeResource extends APIResource {

    public ChargeResource() {}

    public void updateSignature(Context context, String chargeId, String signatureData, JsonResponseListener res) {
        // A null chargeId fails through the listener with UNKNOWN_ERROR and makes no network call,
        // so res must not be null.
        if (chargeId == null) {
            res.requestFailed(CardFlightError.UNKNOWN_ERROR, null);
            return;
        }

        JSONObject requestData = new JSONObject();
        // A JSONException here is only printed, so the request still goes out with whatever fields
        // were set before it.
        try {
            requestData.put("key", CardFlight.getInstance().getApiToken());
            requestData.put("signature_data", signatureData);
            requestData.put("charge", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.put(getSignatureUrl(context, chargeId), requestData, res);
    }

    public String getDescription(HashMap params) {

        // A missing key gives ""; a value that is present but not a String throws
        // ClassCastException from the cast.
        String description = (String) params.get("description");
        return description != null ? description : "";
    }

    public String getCustomerId(HashMap params) {

        String customerId = (String) params.get("customer_id");
        return customerId != null ? customerId : "";
    }

    public String getMerchantId(HashMap params) {

        String merchantId = (String) params.get("merchant_id");
        return merchantId != null ? merchantId : "";
    }

    public String getServiceFee(HashMap params) {

        String serviceFee = (String) params.get("service_fee");
        return serviceFee != null ? serviceFee : "";
    }

    public HashMap getMetadata(HashMap params) {

        // A missing key yields an empty map; a value of any type other than JSONObject throws
        // ClassCastException.
        JSONObject jsonData = (JSONObject) params.get("metadata");
        if (jsonData != null) {
            return toMap(jsonData);
        } else {
            return new HashMap();
        }
    }

    /**
     * toMap and toList recurse through unwrapJson, so nested objects become HashMaps and arrays
     * become Lists at any depth; {"a":[1,{"b":null}]} becomes {a=[1,{b=null}]}.
     */
    private HashMap toMap(JSONObject json) {

        HashMap response = new HashMap();
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                Object value = json.get(key);
                response.put(key, unwrapJson(value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    public List toList(JSONArray array) {

        List list = new ArrayList();
        for(int i = 0; i < array.length(); i++) {
            try {
                Object value = array.get(i);
                Object unwrapped = unwrapJson(value);
                list.add(unwrapped);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    private Object unwrapJson(Object object) {

        // JSONObject.NULL becomes a Java null; strings, numbers and booleans are returned
        // unchanged.
        if (object == JSONObject.NULL) {
            object = null;
        } else if (object instanceof JSONObject) {
            object = toMap((JSONObject) object);
        } else if (object instanceof JSONArray) {
            object = toList((JSONArray) object);
        }
        return object;
    }

    public String getCurrency(HashMap params) {

        String currency = (String) params.get("currency");
        return currency != null ? currency : "";
    }

    public String getMerchantIdentifier(HashMap params) {

        String identifier = (String) params.get("merchant_id");
        return identifier != null ? identifier : "";
    }
    public String getTlv(HashMap params) {

        String tlv = (String) params.get("tlv");
        return tlv != null ? tlv : "";
    }

    public String getCallbackUrl(HashMap params) {

        String url = (String) params.get("callback_url");
        return url != null ? url : "";
    }

    protected String getSignatureUrl(Context c, String id) {

        SharedPreferences sp = c.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
        // A stored "_root_api_url" takes precedence over the default root; with root R and id 7
        // the result is R/charges/7/update_signature.
        String rootUrl = sp.getString("_root_api_url", getRootApiUrl());

        return rootUrl + "/charges/" + id + "/update_signature";
    }

    public String getChargesUrl(Context c) {
        SharedPreferences sp = c.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
        String rootUrl = sp.getString("_root_api_url", getRootApiUrl());

        return rootUrl + "/charges";
    }
}
