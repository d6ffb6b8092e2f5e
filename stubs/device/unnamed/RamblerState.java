package unnamed;

/**
 * Stand-in for the Rambler reader maker's decoder state (part of RamblerController's library).
 */
public enum RamblerState {
    STATE_IDLE,
    STATE_WAITING_FOR_SWIPE
}
