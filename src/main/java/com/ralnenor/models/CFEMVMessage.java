/*
 * Pairs each EMV prompt or transaction result with a fixed English display text, which getMessage
 * returns unchanged.
 */
package com.ralnenor.models;

/**
 * Messages the EMV reader asks the app to show, and the result it reports for a transaction.
 */
public enum CFEMVMessage {

    PROCESSING("Processing..."),
    USE_CHIP_READER("Please use chip reader"),
    DEVICE_ERROR("Device error"),
    APPROVED("Approved"),
    DECLINED("Declined");

    /**
     * The text is fixed per constant, so callers that show text to the card holder use it rather
     * than name().
     */
    private final String message;

    CFEMVMessage(String message) {
        this.message = message;
    }

    /**
     * Text to show to the card holder.
     * @return the display text.
     */
    public String getMessage() {
        return message;
    }
}
