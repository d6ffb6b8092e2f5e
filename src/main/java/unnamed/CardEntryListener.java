/*
 * Callbacks through which the payment view's fields drive the form as the user moves between card
 * number, expiry, security code and zip code.
 */
package unnamed;

/**
 * Events the payment view's fields send to the form, which moves focus, flips the card icon and
 * reports the card.
 */
public interface CardEntryListener {
    void onCvvFocused();

    void onExpirationFocused();

    void onCardNumberComplete();

    void onCardNumberChanged();

    void onReset(boolean resetCard);

    void onCardFieldShown();

    void onZipCodeEntry();

    void onCardKeyedDone();

    void onBackFromCvv();

    void onCardEntryStarted();
}
