/*
 * Maps card brands to display names and two-letter abbreviations, and detects a brand from the
 * leading digits of a number. fromNumber does all of the detection; fromCardNumber, fromPrefix,
 * fromLabel and fromBin only delegate to it, and fromName reverses getName.
 */
package com.ralnenor.util;

/**
 * Card brands. getName is the display and JSON name, and fromName reads it back.
 */
public enum CardType {
    VISA("Visa", "VI"),
    MASTERCARD("MasterCard", "MC"),
    DISCOVER("Discover", "DS"),
    AMERICAN_EXPRESS("American Express", "AX"),
    UNKNOWN_CARD("Unknown", "UN");

    private final String name;
    private final String abbreviation;

    CardType(String name, String abbreviation) {
        this.name = name;
        this.abbreviation = abbreviation;
    }

    public String getName() {
        return name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    /**
     * Inverse of getName; an unknown or null name gives UNKNOWN_CARD.
     */
    public static CardType fromName(String name) {
        for (CardType type : values()) {
            // Case is ignored, so "visa" and "VISA" both give VISA.
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UNKNOWN_CARD;
    }

    /**
     * Detects the brand from the leading digits (IIN); a full number or its first four digits both
     * work. Spaces and hyphens are ignored. Never returns null.
     */
    public static CardType fromNumber(String number) {
        // A null number counts as no digits and matches nothing. Example: "4242-4242 4242" becomes
        // "424242424242".
        String digits = number == null ? "" : number.replaceAll("[\\s-]", "");
        if (digits.matches("4\\d*")) {
            return VISA;
        } else if (digits.matches("(5[1-5]|222[1-9]|22[3-9]\\d|2[3-6]\\d\\d|27[01]\\d|2720)\\d*")) {
            return MASTERCARD;
        } else if (digits.matches("3[47]\\d*")) {
            return AMERICAN_EXPRESS;
        } else if (digits.matches("(6011|65|64[4-9]|622)\\d*")) {
            return DISCOVER;
        }
        return UNKNOWN_CARD;
    }

    public static CardType fromCardNumber(String number) {
        return fromNumber(number);
    }

    public static CardType fromPrefix(String firstFour) {
        return fromNumber(firstFour);
    }

    public static CardType fromLabel(String firstFour) {
        return fromNumber(firstFour);
    }

    public static CardType fromBin(String bin) {
        return fromNumber(bin);
    }
}
