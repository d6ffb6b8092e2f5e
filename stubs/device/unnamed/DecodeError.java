package unnamed;

/**
 * Stand-in for the Rambler reader maker's decode error (part of RamblerController's library).
 */
public enum DecodeError {
    DECODE_SWIPE_FAIL
}
