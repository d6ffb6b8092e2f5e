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
        super();
        this.reader = reader;
    }

    @Override
    public void handleMessage(Message msg) {
        CardFlightBluetoothHandler h = BluetoothReader.getBluetoothHandler(reader);
        switch (msg.what) {
            case 1:
                h.readerIsConnected();
                break;
            case 2:
                h.readerIsDisconnected();
                break;
            case 4:
                h.readerCardResponse((Card) msg.obj);
                break;
            case 5:
                h.readerSwipeFailed();
                break;
            case 7:
                h.deviceNotSupported();
                break;
            case 12:
                h.readerConnectFailed();
                break;
            case 13:
                h.readerNotDetected();
                break;
            case 14:
                h.readerDefaultSettingsDone();
                break;
        }
    }
}
