package unnamed;

import com.ralnenor.models.BluetoothReader;

import java.util.TimerTask;

/**
 * On each tick, compares the reader's settings counter with the value seen on the previous tick.
 */
public class ConnectionWatchdogTask extends TimerTask {
    final BluetoothReader reader;
    /**
     * Starting at 0, a counter still at 0 on the first tick runs the default steps at once.
     */
    int lastCount = 0;

    public ConnectionWatchdogTask(BluetoothReader parentReader) {
        reader = parentReader;
    }

    @Override
    public void run() {
        // Run the default steps again when the counter did not change since the last run.
        if (lastCount == BluetoothReader.getSettingsCounter(reader)) {
            // lastCount is left unchanged here, so the default steps repeat every tick until the
            // counter moves.
            BluetoothReader.continueDefaultSettings(reader);
        } else {
            lastCount = BluetoothReader.getSettingsCounter(reader);
        }
    }
}
