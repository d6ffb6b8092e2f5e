/*
 * Sends JSON requests to a payment API and turns response bodies into error objects. The static
 * environment setting chooses the base and callback URLs, and two public static fields supply them
 * when the environment is CUSTOM. Each of post, get and put packs the URL, the parameters and a
 * method-specific response handler into a map and hands that map to a new request task. Each
 * handler is built with this resource and the caller's listener. The static errorFrom and
 * handleResponse let other classes reach the private parsing methods.
 */
package com.ralnenor.models;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequestTask;
import unnamed.GetRequestTask;
import unnamed.GetResponseHandler;
import unnamed.JsonResponseListener;
import unnamed.Logger;
import unnamed.PostResponseHandler;
import unnamed.PutResponseHandler;

public class APIResource {
    /**
     * Public field names for the bodies of JSON requests.
     */
    public static final String REQUEST_KEY_AMOUNT = "amount";
    public static final String REQUEST_KEY_CHARGE_TOKEN = "token";
    public static final String REQUEST_KEY_CUSTOMER_ID = "customer_id";
    public static final String REQUEST_KEY_ACCOUNT_TOKEN = "account_token";
    public static final String REQUEST_KEY_CURRENCY = "currency";
    public static final String REQUEST_KEY_DESCRIPTION = "description";
    public static final String REQUEST_KEY_META_DATA = "metadata";
    public static final String REQUEST_KEY_CARD = "card";
    public static final String REQUEST_KEY_CALLBACK_URL = "callback_url";

    /**
     * Path suffix for version 2 of the API; this class never joins it to the root URL.
     */
    public static final String API_EXTENSION = "/api/v2";
    /**
     * Built once when the class loads, from the OS release, the device maker and the model,
     * followed by a fixed client tag and build number.
     */
    private static final String USER_AGENT = "Android/" + Build.VERSION.RELEASE
            + " (" + Build.MANUFACTURER + "/" + Build.MODEL + ")"
            + " CardFlight/3.1-1603091133";

    /**
     * getRootApiUrl reads this only while the environment is CUSTOM. If it was never assigned,
     * that method returns null.
     */
    public static String CUSTOM_API_URL;
    /**
     * getCallbackApiUrl reads this only while the environment is CUSTOM, and returns null if it
     * was never assigned.
     */
    public static String CUSTOM_API_CALLBACK_URL;

    /**
     * Lets other classes parse an error body through the private parseError.
     */
    public static CardFlightError errorFrom(APIResource client, JSONObject body) {
        return client.parseError(body);
    }

    public static String userAgent() {
        return USER_AGENT;
    }

    /**
     * Forwards raw response bytes to the private parseResponse, which reports to the listener.
     */
    public static void handleResponse(APIResource client, byte[] responseData, JsonResponseListener responseListener) {
        client.parseResponse(responseData, responseListener);
    }

    /**
     * Maps the current environment to a base URL. Any environment value without a case here gives
     * null.
     */
    public static String getRootApiUrl() {
        String out = null;

        switch (CardFlight.environment) {
            case PRODUCTION:
                out = "https://api.ralnenor.com";
                break;
            case BETA:
                out = "https://beta.api.ralnenor.com";
                break;
            case STAGING:
                out = "https://staging.api.ralnenor.com";
                break;
            case CUSTOM:
                out = CUSTOM_API_URL;
                break;
        }

        return out;
    }

    public static String getCallbackApiUrl() {
        String out = null;

        switch (CardFlight.environment) {
            // Production and beta share one callback host.
            case PRODUCTION:
            case BETA:
                out = "https://swipesimple.com";
                break;
            case STAGING:
                out = "https://staging.swipesimple.com";
                break;
            case CUSTOM:
                out = CUSTOM_API_CALLBACK_URL;
                break;
        }

        return out;
    }

    /**
     * The map holds three entries under url, params and handler. A post response goes to a
     * PostResponseHandler.
     */
    public void post(String url, JSONObject jsonParams, JsonResponseListener responseListener) {
        HashMap<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("url", url);
        requestMap.put("params", jsonParams);
        requestMap.put("handler", new PostResponseHandler(this, responseListener));
        new ApiRequestTask(this, null).execute(requestMap);
    }

    /**
     * Builds the same map as post, but with a GetResponseHandler, and sends it through a separate
     * GetRequestTask.
     */
    public void get(String url, JSONObject jsonParams, JsonResponseListener responseListener) {

        HashMap<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("url", url);
        requestMap.put("params", jsonParams);
        requestMap.put("handler", new GetResponseHandler(this, responseListener));
        new GetRequestTask(this, null).execute(requestMap);
    }

    /**
     * Same as post except for the PutResponseHandler; post and put both go through ApiRequestTask.
     */
    public void put(String url, JSONObject jsonParams, JsonResponseListener responseListener) {
        HashMap<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("url", url);
        requestMap.put("params", jsonParams);
        requestMap.put("handler", new PutResponseHandler(this, responseListener));
        new ApiRequestTask(this, null).execute(requestMap);
    }

    /**
     * Starts from the generic bad-response error and overrides it with the body's message and
     * status. For example, {"message":"Declined","status":402} gives Declined with 402, and an
     * empty object keeps both defaults.
     */
    private CardFlightError parseError(JSONObject responseBody) {
        CardFlightError errorToReport = CardFlightError.BAD_RESPONSE_FROM_SERVER;

        try {
            String errorMessage = responseBody.optString("message", errorToReport.getMessage());
            int errorCode = responseBody.optInt("status", errorToReport.getCode());
            errorToReport = new CardFlightError(errorMessage, errorCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return errorToReport;
    }

    /**
     * The listener always receives an error object built from the body's message and status,
     * together with the JSON. The JSON is null when the body could not be parsed, and the error
     * then has the generic bad-response message and code.
     */
    private void parseResponse(byte[] responseData, JsonResponseListener responseListener) {
        CardFlightError errorToReport = CardFlightError.BAD_RESPONSE_FROM_SERVER;

        // Retrieve the string response body
        String jsonString = null;
        try {
            // Every Java platform must support UTF-8, so this catch is only a formality.
            jsonString = new String(responseData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Convert the response body to a JSON object
        JSONObject jsonResponse = null;
        try {
            // Text that is not a JSON object, such as an array or an HTML page, throws and leaves
            // the object null.
            jsonResponse = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Parse the error if there is a hash
        String errorMessage = errorToReport.getMessage();
        int errorCode = errorToReport.getCode();
        // Without a parsed body the defaults stand. With a body, missing keys also fall back to
        // the defaults.
        if (jsonResponse != null) {
            errorMessage = jsonResponse.optString("message", errorToReport.getMessage());
            errorCode = jsonResponse.optInt("status", errorToReport.getCode());
        }
        CardFlightError responseError = new CardFlightError(errorMessage, errorCode);

        Logger.logDebug(responseError.toString());
        // With no listener, the error is only logged.
        if (responseListener != null)
            responseListener.requestFailed(responseError, jsonResponse);
    }
}
