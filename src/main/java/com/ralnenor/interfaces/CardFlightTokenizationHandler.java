/*
 * Declares the tokenization callbacks an app implements; success delivers the token as a String,
 * and failure delivers a CardFlightError.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;

/**
 * Receives the outcome of a tokenize request: the card token, otherwise an error.
 */
public interface CardFlightTokenizationHandler {

    void tokenizationSuccessful(String token);

    void tokenizationFailed(CardFlightError error);
}
