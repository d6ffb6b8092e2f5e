/*
 * Only the type differs from PostResponseHandler: the constructor passes both arguments straight
 * through, and no behaviour is overridden.
 */
package unnamed;

import com.ralnenor.models.APIResource;

/**
 * The handler for put requests; it hands results on like PostResponseHandler.
 */
public class PutResponseHandler extends PostResponseHandler {

    public PutResponseHandler(APIResource resource, JsonResponseListener listener) {
        super(resource, listener);
    }
}
