/*
 * Posts the device's manufacturer and model to the root API's /config_profile endpoint. The reply
 * goes to a ProfileFetchListener that holds this resource. onFetchFinished is an empty hook that
 * subclasses can override.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import com.ralnenor.models.APIResource;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigProfileResource {

    /**
     * Fixed when the object is built, from getRootApiUrl() alone; ChargeResource's URLs check the
     * cf_pref override first.
     */
    private final String profileUrl = APIResource.getRootApiUrl() +
        "/config_profile";
    Context context;

    public ConfigProfileResource(Context aContext) {
        context = aContext;
    }

    public void fetchProfiles() {

        Logger.logDebug("ProfileResource fetching profiles");
        String osVersion = String.valueOf(Build.VERSION.RELEASE);

        String deviceModel = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("device_model", deviceModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        APIResource rs = new APIResource();
        rs.post(profileUrl, requestData, new ProfileFetchListener(this));
    }

    protected void onFetchFinished() {}
}
