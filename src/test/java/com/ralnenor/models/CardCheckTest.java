/*
 * Exercises Card validation and CardType lookup under Robolectric, which is what lets
 * android.os.Parcel work in a plain JVM test. Each test builds cards through the card helper and
 * asserts one group of rules. The groups are the number checksum and length, CVC length by card
 * type, the expiry window, and whether checks survive a Parcel or JSON round trip. CardType is
 * checked across its several lookup methods, which must agree on the same leading digits, and
 * across the round trip between name and constant.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.ralnenor.util.CardType;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The keyed card checks and the card-type rule the readers share. */
@RunWith(RobolectricTestRunner.class)
public class CardCheckTest {
    /**
     * The postal code is fixed, so only number, expiry and CVC differ between cases. Month and
     * year are boxed Integers so that a null expiry can be passed.
     */
    static Card card(String number, Integer month, Integer year, String cvv) {
        return new Card(number, month, year, cvv, "94110");
    }

    @Test
    public void keyedCardIsCheckedAndDescribed() {
        // The year is two-digit, as expiryRules shows by comparing against Calendar.YEAR % 100.
        Card card = card("4242 4242 4242 4242", 12, 30, "123");
        assertTrue(card.validateCard());
        assertSame(CardType.VISA, card.getCardType());
        assertEquals("Visa", card.getType());
        assertEquals("4242", card.getLast4());
        // The masked form keeps the groups of four and reveals only the last four digits.
        assertEquals("**** **** **** 4242", card.getCardNumber());
    }

    @Test
    public void numberRules() {
        // These are the digits of the valid card with the final digit changed, so only the
        // checksum fails.
        assertFalse(card("4242 4242 4242 4241", 12, 30, "123").validateNumber());
        // Fourteen digits: rejected on length.
        assertFalse(card("4242 4242 4242 42", 12, 30, "123").validateNumber());
        assertFalse(card("", 12, 30, "123").validateNumber());
        // The 15-digit number passes as a whole card with a four-digit CVC. The same leading
        // digits regrouped and padded to 16 on the next line fail validateNumber.
        assertTrue(card("3782 822463 10005", 12, 30, "1234").validateCard());
        assertFalse(card("3782 8224 6310 0050", 12, 30, "1234").validateNumber());
    }

    @Test
    public void cvcRules() {
        // CVC length follows the number: three digits fail for the 15-digit number that accepts
        // four, and four digits fail for the 5555 number.
        assertFalse(card("3782 822463 10005", 12, 30, "123").validateCVC());
        assertFalse(card("5555 5555 5555 4444", 12, 30, "1234").validateCVC());
        // A non-digit character fails even at an accepted length.
        assertFalse(card("5555 5555 5555 4444", 12, 30, "12a").validateCVC());
        // With a number of only four digits, a four-digit CVC still passes.
        assertTrue(card("1234", 12, 30, "1234").validateCVC());
        // An empty CVC does not stop validateCard from passing.
        assertTrue(card("5555 5555 5555 4444", 12, 30, "").validateCard());
    }

    @Test
    public void expiryRules() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1. The year is cut to two digits to match
        // the Card's form, so March 2025 gives month 3 and year 25.
        int month = now.get(Calendar.MONTH) + 1, year = now.get(Calendar.YEAR) % 100;
        // The current month counts as not yet expired.
        assertTrue(card("4242424242424242", month, year, "123").validateExpiryDate());
        // This is the month before now, wrapping January back to December of the previous year. In
        // January 2025 it passes 12 and 24.
        assertFalse(card("4242424242424242", month == 1 ? 12 : month - 1, month == 1 ? year - 1 : year, "123").validateExpiryDate());
        assertFalse(card("4242424242424242", 13, 30, "123").validateExpiryDate());
        // Twenty-one years ahead is rejected, so the check has an upper bound as well as a lower
        // one.
        assertFalse(card("4242424242424242", 12, year + 21, "123").validateExpiryDate());
        // A null month makes the check return false rather than throw.
        assertFalse(card("4242424242424242", null, 30, "123").validateExpiryDate());
    }

    /**
     * Writes the card, then rewinds to position 0 so CREATOR reads from the start. Without
     * setDataPosition the read would begin after the written data.
     */
    static Card parcelled(Card card) {
        Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return (Card) Card.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void restoredCardsKeepTheirFieldsAndChecks() {
        // A card built only from a last-four string and a type keeps that type across the parcel.
        assertSame(CardType.VISA, parcelled(new Card("1234", CardType.VISA)).getCardType());
        Card invalid = card("4242 4242 4242 4241", 12, 30, "123");
        assertFalse(parcelled(invalid).validateNumber());
        // Neither the parcel nor the toJson round trip turns the failing number into a passing
        // one.
        assertFalse(new Card(invalid.toJson()).validateNumber());
    }

    @Test
    public void cardTypeFromDigitsAndName() {
        // The five lookup methods are expected to agree on the type from leading digits, whether
        // or not the number has spaces.
        assertSame(CardType.MASTERCARD, CardType.fromNumber("5105105105105100"));
        assertSame(CardType.MASTERCARD, CardType.fromBin("2221"));
        assertSame(CardType.AMERICAN_EXPRESS, CardType.fromPrefix("3714"));
        assertSame(CardType.DISCOVER, CardType.fromLabel("6011"));
        assertSame(CardType.DISCOVER, CardType.fromCardNumber("6500 0000 0000 0002"));
        // Empty, null and masked input all fall back to UNKNOWN_CARD; for the masked number the
        // leading characters are asterisks.
        assertSame(CardType.UNKNOWN_CARD, CardType.fromNumber(""));
        assertSame(CardType.UNKNOWN_CARD, CardType.fromNumber(null));
        assertSame(CardType.UNKNOWN_CARD, CardType.fromNumber("**** **** ****4242"));
        // Every constant, UNKNOWN_CARD included, must come back from fromName given its own
        // getName.
        for (CardType type : CardType.values()) {
            assertSame(type, CardType.fromName(type.getName()));
        }
        assertEquals("American Express", CardType.AMERICAN_EXPRESS.getName());
    }
}
