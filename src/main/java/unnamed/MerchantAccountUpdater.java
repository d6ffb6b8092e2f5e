/*
 * Fetches merchant account information once both an API key and a merchant ID are known. Setting
 * the credentials immediately starts a GET to the merchant_account info endpoint, and the response
 * is handled by MerchantAccountInfoHandler, which is given this object.
 */
package unnamed;

import com.ralnenor.models.APIResource;

public class MerchantAccountUpdater extends APIResource {

    private String apiKey;
    private String merchantId;
    boolean ready;

    public String getApiKey() {
        return apiKey;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setCredentials(String apiKey, String merchantId) {
        this.apiKey = apiKey;
        this.merchantId = merchantId;
        // Each call issues a new request, so setting credentials twice fetches twice.
        requestAccountInfo();
    }

    private void requestAccountInfo() {
        // With either value missing, no request is made and the credentials are only stored.
        if (merchantId == null || apiKey == null) {
            return;
        }
        // The key travels in the query string, which is why the logged URL below is built without
        // it.
        String query = "/merchant_account/" + merchantId + "/info?key=" + apiKey;
        String url = this.getRootApiUrl() + query;
        // The API key is left out of the log.
        Logger.logDebug("UpdateMerchantAccount: " + this.getRootApiUrl() + "/merchant_account/" + merchantId + "/info");
        super.get(url, null, new MerchantAccountInfoHandler(this));
    }

    public boolean isReady() {
        return ready;
    }
}
