/*
 * Callback pair that reports a decryption result: either a map of decrypted data or an error.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;

import java.util.HashMap;

public interface CardFlightDecryptHandler {

    void decryptSuccess(HashMap decryptedData);

    void decryptFailed(CardFlightError error);
}
