/*
 * Declares the plain steps of an EMV transaction; the constants carry no data.
 */
package com.ralnenor.models;

/**
 * Steps of an EMV transaction on the Walker reader.
 */
public enum CFEMVTransactionState {
    NEW,
    FALLBACK,
    WAITING_FOR_SWIPE,
    WAITING_FOR_DIP
}
