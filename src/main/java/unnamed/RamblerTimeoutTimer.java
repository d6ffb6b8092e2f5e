/*
 * Counts down a RamblerReader's custom swipe timeout. Each tick lowers the reader's
 * remainingSeconds. When it expires, it stops any running swipe and reports swipeTimeout to the
 * shared Reader, if one is set.
 */
package unnamed;

import android.os.CountDownTimer;

class RamblerTimeoutTimer extends CountDownTimer {

    final RamblerReader reader;

    RamblerTimeoutTimer(RamblerReader aReader, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        reader = aReader;
    }

    @Override
    public void onTick(long millisUntilFinished) {

        reader.remainingSeconds--;
    }

    @Override
    public void onFinish() {

        Logger.logDebug("RamblerReader custom timeout");
        reader.cancelOperation();
        if (reader.reader == null) {
            Logger.logDebug("RamblerReader mReader is null");
        } else {
            reader.reader.swipeTimeout();
        }
    }
}
