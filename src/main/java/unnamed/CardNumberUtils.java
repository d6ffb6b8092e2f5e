/*
 * Decides a card's brand and whether a whole number is valid, checking the brand first, then the
 * length window from CARD_INFOS, then Card's check digit.
 */
package unnamed;

import com.ralnenor.models.Card;
import com.ralnenor.util.CardType;

/**
 * Brand and validity of a card number. The brand comes from the leading digits, the lengths a
 * brand takes from the table below, and the check digit from Card's own rule.
 */
public class CardNumberUtils {
    /**
     * Only these four brands can pass isValid; a number of any other brand finds no row and
     * returns false.
     */
    private static final CardInfo[] CARD_INFOS = {
            new CardInfo(16, 16, CardType.VISA),
            new CardInfo(16, 16, CardType.MASTERCARD),
            new CardInfo(16, 16, CardType.DISCOVER),
            new CardInfo(15, 15, CardType.AMERICAN_EXPRESS)
    };

    /**
     * Works on partly typed numbers too; spaces are ignored.
     */
    public static CardType getCardType(String number) {
        return CardType.fromNumber(number);
    }

    public static CardType getCardType(long number) {
        return getCardType(String.valueOf(number));
    }

    /**
     * The first row whose brand matches decides. A 15-digit AMERICAN_EXPRESS number fits 15..15
     * and goes on to Card's check, while a 16-digit one fails the window and returns false. The
     * Card is built with the number only.
     */
    public static boolean isValid(long number) {
        String digits = String.valueOf(number);
        for (CardInfo cardInfo : CARD_INFOS) {
            if (cardInfo.cardType == getCardType(digits)
                    && digits.length() >= cardInfo.minLength && digits.length() <= cardInfo.maxLength) {
                return new Card(digits, null, null, null, null).validateNumber();
            }
        }
        return false;
    }
}
