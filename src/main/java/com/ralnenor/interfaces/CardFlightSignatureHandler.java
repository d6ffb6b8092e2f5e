/*
 * Declares the signature upload callbacks; success takes no argument, and failure carries a
 * CardFlightError.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;

/**
 * Receives the outcome of a signature upload.
 */
public interface CardFlightSignatureHandler {

    void signatureSuccess();

    void signatureFailed(CardFlightError error);
}
