/*
 * Maps a BluetoothReader's message codes to CardFlightBluetoothHandler calls, fetching the handler
 * from the reader each time, so the one set most recently receives them.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.ralnenor.interfaces.CardFlightBluetoothHandler;
import com.ralnenor.models.BluetoothReader;
import com.ralnenor.models.Card;

/**
 * Turns a BluetoothReader's message codes into calls on its CardFlightBluetoothHandler.
 */
public class ReaderHandler extends Handler {
    final BluetoothReader reader;

    public ReaderHandler(BluetoothReader reader) {
        // The no-argument Handler constructor binds to the Looper of the thread creating this
        // object, so the callbacks run on that thread.
        super();
        this.reader = reader;
    }

    @Override
    public void handleMessage(Message msg) {
        CardFlightBluetoothHandler bluetoothHandler = BluetoothReader.getBluetoothHandler(reader);
        // Codes 1, 2, 4, 5 and 7 mean the same as in ReaderEventHandler; codes with no case, such
        // as 3 or 6, are ignored.
        switch (msg.what) {
            case 1:
                bluetoothHandler.readerIsConnected();
                break;
            case 2:
                bluetoothHandler.readerIsDisconnected();
                break;
            case 4:
                bluetoothHandler.readerCardResponse((Card) msg.obj);
                break;
            case 5:
                bluetoothHandler.readerSwipeFailed();
                break;
            case 7:
                bluetoothHandler.deviceNotSupported();
                break;
            case 12:
                bluetoothHandler.readerConnectFailed();
                break;
            case 13:
                bluetoothHandler.readerNotDetected();
                break;
            case 14:
                bluetoothHandler.readerDefaultSettingsDone();
                break;
        }
    }
}
