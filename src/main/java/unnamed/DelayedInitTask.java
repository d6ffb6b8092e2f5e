/*
 * Connects a reader from the Reader's own startup, so a device that was already plugged in is
 * picked up without waiting for a broadcast.
 */
package unnamed;

import com.ralnenor.models.Reader;

/**
 * Runs shortly after a Reader is built and connects a reader already plugged in, unless the
 * headset broadcast has already connected one or is connecting.
 */
public class DelayedInitTask implements Runnable {

    final Reader reader;

    public DelayedInitTask(Reader aReader) {
        reader = aReader;
    }

    @Override
    public void run() {
        // Both checks keep this late start from opening a second connection while one is made or
        // already in progress.
        if (!Reader.isConnecting(reader) && !reader.hasReaderSelected()) {
            Reader.connectReader(reader);
        }
    }
}
