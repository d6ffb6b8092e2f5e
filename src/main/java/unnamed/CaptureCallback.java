/*
 * Turns one capture reply into exactly one handler call: success with the parsed Charge, or
 * failure with an error.
 */
package unnamed;

import com.ralnenor.interfaces.CardFlightCaptureHandler;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

import org.json.JSONObject;

/**
 * A capture reply reaches the handler as a charge only when it says "captured"; otherwise it is
 * reported as CHARGE_NOT_CAPTURED.
 */
public class CaptureCallback implements JsonResponseListener {
    final CardFlightCaptureHandler captureHandler;

    public CaptureCallback(CardFlightCaptureHandler captureHandler) {
        this.captureHandler = captureHandler;
    }

    @Override
    public void requestSuccessful(JSONObject response) {
        // The Charge is parsed before the decision, so a reply that parses but is not captured
        // still ends as a failure.
        Charge charge = new Charge(response);
        if (charge.getCaptured()) {
            captureHandler.captureSuccessful(charge);
        } else {
            captureHandler.captureFailed(CardFlightError.CHARGE_NOT_CAPTURED);
        }
    }

    @Override
    public void requestFailed(CardFlightError error, JSONObject response) {
        captureHandler.captureFailed(error);
    }
}
