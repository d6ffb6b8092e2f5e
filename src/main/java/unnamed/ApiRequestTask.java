/*
 * Runs one HTTP request off the main thread as an AsyncTask. The caller passes a single HashMap
 * holding "url", "params" (a JSONObject body) and "handler" (a JsonResponseListener), and
 * doInBackground hands it to performRequest. The request uses the method field, a JSON body, the
 * API user agent and 60-second connect, read and write timeouts. A successful response is parsed
 * to JSON and given to requestSuccessful. A non-empty error body goes to
 * APIResource.handleResponse with the resource given at construction, and timeouts, I/O errors and
 * unparsable bodies end in requestFailed. All handler calls run on the background thread, not the
 * UI thread.
 */
package unnamed;

import android.os.AsyncTask;

import com.ralnenor.models.APIResource;
import com.ralnenor.models.CardFlightError;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiRequestTask extends AsyncTask<HashMap, Void, Void> {
    /**
     * Passed to APIResource.handleResponse so it can interpret an error body for this resource.
     */
    final APIResource resource;
    /**
     * HTTP verb for the request; "POST" unless changed before execute.
     */
    String method = "POST";

    public ApiRequestTask(APIResource res, PostResponseHandler parentformHandler) {
        super();
        this.resource = res;
    }

    /**
     * Only the first map is read; any further maps passed to execute are ignored.
     */
    protected Void performRequest(HashMap... requestInfo) {
        String url = (String) requestInfo[0].get("url");
        JSONObject params = (JSONObject) requestInfo[0].get("params");
        JsonResponseListener jsonHandler = (JsonResponseListener) requestInfo[0].get("handler");

        Logger.logInfo("APIResource: get: url = " + url);
        if (params != null) try {
            // Credentials are left out of the log.
            JSONObject loggedParams = new JSONObject(params.toString());
            loggedParams.remove("key");
            loggedParams.remove("account_token");
            Logger.logVerbose("APIResource: get: params = " + loggedParams.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        // A JSON body is built only when params were given; otherwise the request carries no body.
        RequestBody body = params == null ? null : RequestBody.create(JSON, params.toString());
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", APIResource.userAgent())
                .method(method, body)
                .build();

        Response response = null;
        try {
            // Synchronous call; it blocks this worker thread for up to the 60-second timeouts.
            response = client.newCall(request).execute();
            if (response.isSuccessful()){
                Logger.logVerbose("APIResource: async okhttp post response successful");
                // A success body that is not a JSON object throws JSONException and is reported as
                // BAD_RESPONSE_FROM_SERVER below.
                JSONObject responseJSON = new JSONObject(response.body().string());
                jsonHandler.requestSuccessful(responseJSON);
            }
            else{
                Logger.logVerbose("APIResource: async okhttp post response unsuccessful");
                String resp = response.body().string();
                // An empty error body becomes BAD_RESPONSE_FROM_SERVER. Only a non-empty one is
                // passed to handleResponse.
                if ( resp.length() > 0){
                    APIResource.handleResponse(resource, resp.getBytes("UTF-8"), jsonHandler);
                }
                else{
                    jsonHandler.requestFailed(CardFlightError.BAD_RESPONSE_FROM_SERVER, null);
                }
            }

        } catch (SocketTimeoutException e) {
            Logger.logDebug("APIResource: timeout error");
            jsonHandler.requestFailed(CardFlightError.COMMUNCATION_ERROR, null);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logVerbose("APIResource: async okhttp post response threw error");
            jsonHandler.requestFailed(CardFlightError.COMMUNCATION_ERROR, null);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonHandler.requestFailed(CardFlightError.BAD_RESPONSE_FROM_SERVER, null);
        }

        return null;
    }

    @Override
    protected Void doInBackground(HashMap... params) {
        // The network work runs here, on the AsyncTask worker thread.
        return performRequest(params);
    }
}
