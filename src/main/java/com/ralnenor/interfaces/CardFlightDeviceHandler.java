/*
 * Callback contract for card reader events. It covers connection state, swipes, chip card
 * insertion and removal, application selection, amount requests, transaction results, errors and a
 * low battery. Two of the methods are marked deprecated.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

import java.util.ArrayList;

public interface CardFlightDeviceHandler {
    @Deprecated
    void deviceBeginSwipe();

    void emvCardResponse(String statusMessage, String ksn);

    void emvMessage(CFEMVMessage message);

    void emvAmountRequested();

    void emvCardDipped();

    void emvCardRemoved();

    /**
     * cardNames is a raw ArrayList, so the signature does not fix its element type.
     */
    void emvRequestApplicationSelection(ArrayList cardNames);

    void emvTransactionResult(Charge charge, boolean signatureRequired, CFEMVMessage result);

    void emvErrorResponse(CardFlightError error);

    void readerBatteryLow();

    void readerCardResponse(Card card, CardFlightError error);

    @Deprecated
    void readerFail(String reason, int code);

    void readerIsAttached();

    void readerIsConnected(boolean connected, CardFlightError error);

    void readerIsConnecting();

    void readerIsDisconnected();

    void readerNotDetected();

    void readerSwipeDetected();

    void readerSwipeDidCancel();
}
