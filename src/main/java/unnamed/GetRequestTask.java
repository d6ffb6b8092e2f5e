/*
 * An ApiRequestTask with no params whose method is set to GET after the parent constructor runs,
 * replacing whatever that constructor set.
 */
package unnamed;

import com.ralnenor.models.APIResource;

/**
 * ApiRequestTask sending a GET with no body; its "params" may be null.
 */
public class GetRequestTask extends ApiRequestTask {

    public GetRequestTask(APIResource res, GetResponseHandler parentformHandler) {
        super(res, null);
        this.method = "GET";
    }
}
