/*
 * Adds no behaviour of its own; the resource and listener pass straight to PostResponseHandler.
 */
package unnamed;

import com.ralnenor.models.APIResource;

/**
 * The handler for get requests; it hands results on like PostResponseHandler.
 */
public class GetResponseHandler extends PostResponseHandler {

    public GetResponseHandler(APIResource resource, JsonResponseListener listener) {
        super(resource, listener);
    }
}
