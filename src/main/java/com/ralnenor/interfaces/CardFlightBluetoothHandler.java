/*
 * Holds the event callbacks an app implements for a Bluetooth reader: connection and
 * disconnection, card reads, swipe and connection failures, and the end of the default settings.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.Card;

/**
 * Callbacks from a BluetoothReader, one per message its handler delivers, on the thread that
 * built the reader.
 */
public interface CardFlightBluetoothHandler {
    void readerIsConnected();

    void readerIsDisconnected();

    void readerCardResponse(Card card);

    void readerSwipeFailed();

    void deviceNotSupported();

    void readerConnectFailed();

    void readerNotDetected();

    void readerDefaultSettingsDone();
}
