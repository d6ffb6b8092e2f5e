/*
 * Declares the argument-free callback a PaymentView fires after resetting its fields.
 */
package com.ralnenor.interfaces;

/**
 * Told when a PaymentView has cleared its fields.
 */
public interface OnFieldResetListener {
    void onFieldReset();
}
