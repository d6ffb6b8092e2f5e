/*
 * Reuses ChargeCallback's reply handling for cash charges by passing null as the card.
 */
package unnamed;

import com.ralnenor.interfaces.CardFlightPaymentHandler;

/**
 * A cash charge reply reaches the payment handler as a card charge reply does, with no card.
 */
public class CashChargeCallback extends ChargeCallback {

    public CashChargeCallback(CardFlightPaymentHandler paymentHandler) {
        super(null, paymentHandler);
    }
}
