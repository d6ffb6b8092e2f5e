/*
 * Shared by charges, refunds and voids, so one implementation, such as the example's Outcome, can
 * serve several requests.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

/**
 * Receives the outcome of a charge, refund or void: the charge on success, otherwise an error.
 */
public interface CardFlightPaymentHandler {

    void transactionSuccessful(Charge charge);

    void transactionFailed(CardFlightError error);
}
