/*
 * Immutable value holder that pairs a card type with a minimum and a maximum length, all set once
 * in the constructor.
 */
package unnamed;

import com.ralnenor.util.CardType;

final class CardInfo {
    public final long minLength;
    public final long maxLength;
    public final CardType cardType;
    public CardInfo(long minLength, long maxLength, CardType cardType) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.cardType = cardType;
    }
}
