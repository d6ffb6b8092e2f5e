/*
 * Declares the contract an app implements for authorizations, with one callback for success and
 * one for failure.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

/**
 * Receives the outcome of an authorization: the authorized charge, otherwise an error.
 */
public interface CardFlightAuthHandler {

    void authValid(Charge charge);

    void authFailed(CardFlightError error);
}
