/*
 * Declares the callback through which a PaymentView hands over the keyed Card.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.Card;

/**
 * Gets the card typed into a PaymentView once it is complete.
 */
public interface OnCardKeyedListener {
    void onCardKeyed(Card card);
}
