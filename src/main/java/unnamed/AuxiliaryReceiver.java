/*
 * Reacts to an intent's integer "state" extra. A value of 1 counts as the audio jack connecting:
 * it raises the volume, marks the reader as connecting, and starts a connection unless one is
 * already under way. Any other value, including a missing extra, reports a disconnection and
 * releases the readers.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnenor.models.Reader;

public class AuxiliaryReceiver extends BroadcastReceiver {

    final Reader reader;

    public AuxiliaryReceiver(Reader aReader) {
        super();
        reader = aReader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean isConnected = intent.getIntExtra("state", 0) == 1;
        if (isConnected) {
            Logger.logDebug("Rader: getBroadcastReceiver: onAuxiliaryConnected");
            Reader.maximizeAudioVolume(reader);
            reader.readerConnecting();
            if (!Reader.isConnecting(reader)) {
                Reader.connectReader(reader);
            }
        } else {
            Logger.logDebug("Rader: getBroadcastReceiver: onAuxiliaryDisconnected");
            reader.readerDisconnected();
            Reader.releaseReaders(reader);
        }
    }
}
