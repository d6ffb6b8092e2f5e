/*
 * Declares one method per event the decoder reports: device presence, swipe progress, a decoded
 * card, and the error, interrupt and timeout outcomes.
 */
package unnamed;

import java.util.HashMap;

/**
 * Callbacks from the Rambler audio-jack decoder (RamblerController) to RamblerReader.
 */
public interface RamblerListener {

    void onKsnReceived(String ksn);

    void onSwipeDetected();

    // Keys: maskedPAN, expiryDate (YYMM), encTracks, ksn and cardholderName.
    void onDecodeCompleted(HashMap result);

    void onDecodeError(DecodeError error);

    // "record failed" means the decoder could not record from the jack.
    void onReaderError(String error);

    void onInterrupted();

    void onNoDeviceDetected();

    void onTimeout();

    void onWaitingForSwipe();

    void onWaitingForDevice();

    void onDevicePluggedIn();

    void onDeviceUnplugged();
}
