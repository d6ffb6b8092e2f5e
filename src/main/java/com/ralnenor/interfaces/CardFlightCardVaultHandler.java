/*
 * Declares the vault callbacks an app implements; success takes no argument, and failure carries a
 * CardFlightError.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;

/**
 * Receives the outcome of a vault request; the token is stored on the card.
 */
public interface CardFlightCardVaultHandler {

    void vaultSuccess();

    void vaultFailed(CardFlightError error);
}
