/*
 * Turns Reader's message codes into calls on its CardFlightDeviceHandler and
 * CardFlightAutoConfigHandler. Both handlers are fetched again for each message, so the handler
 * set when the message is handled decides where it goes. Delivery is always on the main looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Reader;

/**
 * Hands Reader's event codes to the app's handlers on the main thread: 0 connecting, 1 connected,
 * 2 disconnected, 3 ready to swipe, 4 card, 5 swipe failed, 6 swipe timeout, 7 not supported,
 * 8 not detected, 9-11 auto-config progress, finished and failed.
 */
public class ReaderEventHandler extends Handler {

    final Reader reader;

    public ReaderEventHandler(Reader aReader) {
        // The main looper makes handleMessage, and so every app callback, run on the UI thread
        // even when the reader posts from a worker thread.
        super(Looper.getMainLooper());
        reader = aReader;
    }

    @Override
    public void handleMessage(Message msg) {
        CardFlightDeviceHandler device = Reader.getDeviceHandler(reader);
        CardFlightAutoConfigHandler autoConfig = Reader.getAutoConfigHandler(reader);

        // Codes from 9 up return here, so a missing device handler never blocks them; every code
        // above 10 ends in autoConfigFailed, and code 9 needs msg.obj to be an Integer.
        if (msg.what >= 9) {
            if (autoConfig == null) {
                return;
            }
            if (msg.what == 9) {
                autoConfig.autoConfigUpdate((Integer) msg.obj);
            } else if (msg.what == 10) {
                autoConfig.autoConfigFinished();
            } else {
                autoConfig.autoConfigFailed();
            }
            return;
        }
        // With no device handler the event is dropped, not kept for later.
        if (device == null) {
            return;
        }
        switch (msg.what) {
            case 0:
                device.readerIsConnecting();
                break;
            case 1:
                device.readerIsConnected(true, null);
                break;
            case 2:
                device.readerIsDisconnected();
                break;
            case 3:
                device.deviceBeginSwipe();
                break;
            // A card message makes two calls in order: swipe detected, then the Card from msg.obj
            // with a null error.
            case 4:
                device.readerSwipeDetected();
                device.readerCardResponse((Card) msg.obj, null);
                break;
            case 5:
                device.readerCardResponse(null, CardFlightError.SWIPE_ERROR);
                break;
            case 6:
                device.readerSwipeDidCancel();
                break;
            case 7:
                device.readerIsConnected(false, CardFlightError.DEVICE_NOT_SUPPORTED);
                break;
            case 8:
                device.readerNotDetected();
                break;
            default:
                break;
        }
    }
}
