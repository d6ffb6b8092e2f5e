/*
 * Holds the callback pair an app implements to learn whether a capture produced a captured Charge
 * or failed.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

/**
 * Receives the outcome of a capture: the captured charge, otherwise an error.
 */
public interface CardFlightCaptureHandler {

    void captureSuccessful(Charge charge);

    void captureFailed(CardFlightError error);
}
