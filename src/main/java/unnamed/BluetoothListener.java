/*
 * Callbacks that tell the owner of a Bluetooth reader link about connection, disconnection and
 * each reply, which ends in data, a failure code or success.
 */
package unnamed;

/**
 * Events from IdTechHelper to its owner. error is 0 (no Bluetooth), 1 (connect failed) or 2
 * (no device); command is the mode the reply answered.
 */
public interface BluetoothListener {
    void onConnected();

    void onConnectedError(int error, String message);

    void onDisconnected();

    void onReceivedData(int command, byte[] data);

    void onReceivedFailed(int error);

    void onReceivedSuccess(int command);
}
