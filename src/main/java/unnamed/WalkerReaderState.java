/*
 * Set by TransactionSession: CONNECTING on a check, CONNECTED on its answer, DISCONNECTED on
 * unplug.
 */
package unnamed;

/**
 * Connection state of the Walker reader, reported to Reader.walkerUpdateReaderState().
 */
public enum WalkerReaderState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
