/*
 * Declares the events ShuttleController reports, from connection state and swipes through command
 * results, failures and auto-config progress.
 */
package unnamed;

/**
 * Callbacks from the Shuttle audio-jack controller (ShuttleController) to ShuttleReader.
 */
public interface ReaderCallback {

    void onCardData(byte flagOfCardData, byte[] cardData);

    void onCalibrate();

    void onConnected();

    void onDisconnected();

    // The message tells the cause: "Timeout error", "swipe card" or "Auto Config".
    void onTimeout(String error);

    void onConnecting();

    void onSwipeCard();

    /**
     * It is the only callback that returns a value, so the implementation must answer on the
     * caller's thread before the controller can go on.
     */
    boolean getUserGrant(int type, String data);

    void onFailureInfo(int code, String message);

    void onCommandResult(int commandId, byte[] data);

    void onAutoConfigProgress(int progress);

    void onProfileFound(Profile profile);

    void onIdle();
}
