package unnamed;

import com.ralnenor.models.Reader;

import java.util.Timer;
import java.util.TimerTask;

public class WalkerCheckTask extends TimerTask {

    final Reader reader;
    final Timer timer;

    public WalkerCheckTask(Reader aReader, Timer aTimer) {
        super();
        reader = aReader;
        timer = aTimer;
    }

    /**
     * The timer is cancelled in both branches, so the check runs only once. A connected walker is
     * checked; otherwise this reader gets deviceTimeout, on the main thread like Reader's other
     * events, since trying the next readers builds Handlers.
     */
    @Override
    public void run() {

        if (Reader.getWalkerReader() != null &&
                Reader.getWalkerReader().isConnected()) {
            Logger.logVerbose("Reader: tryWalkerReader: checking walker...");
            Reader.getWalkerReader().checkReader();
            timer.cancel();
        } else {
            Logger.logVerbose("Reader: tryWalkerReader: walker not connected...");
            timer.cancel();
            Reader.getMainHandler(reader).post(new Runnable() {
                @Override
                public void run() {
                    reader.deviceTimeout();
                }
            });
        }
    }
}
