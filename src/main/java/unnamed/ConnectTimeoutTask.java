/*
 * The timer thread only posts the work to the Reader's main handler; timeout then decides whether
 * the connect cycle goes on.
 */
package unnamed;

import com.ralnenor.models.Reader;
import com.ralnenor.models.ReaderType;

/**
 * Runs when a connection has taken too long. Unless a reader was adopted meanwhile, it counts one
 * attempt and moves on to the next reader; while attempts remain it arms the next timeout. The
 * work is done on the main thread, where Reader's other events run, not on the timer's thread.
 */
public class ConnectTimeoutTask extends java.util.TimerTask {

    final Reader reader;

    public ConnectTimeoutTask(Reader aReader) {
        reader = aReader;
    }

    @Override
    public void run() {
        Reader.getMainHandler(reader).post(new Runnable() {
            @Override
            public void run() {
                timeout();
            }
        });
    }

    void timeout() {
        if (reader.hasReaderSelected()) {
            return;
        }
        Logger.logDebug("Reader: connection timeout");
        // The attempt count after incrementing is compared with the number of reader types: with 3
        // types, attempts 1 and 2 keep connecting, and attempt 3 gives 3 < 3, false, so connecting
        // ends and readerConnecting is skipped. deviceTimeout runs either way.
        if (Reader.setConnecting(reader, Reader.incrementConnectAttempts(reader) < ReaderType.values().length)) {
            reader.readerConnecting();
        }
        reader.deviceTimeout();
    }
}
