/*
 * The two faces of the card icon the form switches between.
 */
package unnamed;

/**
 * The side of the card icon shown: the brand on the front, the security code on the back.
 */
public enum CardSide {
    FRONT,
    BACK
}
