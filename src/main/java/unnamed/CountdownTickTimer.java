/*
 * Counts down for the given milliseconds and calls the listener's onTimeout once when time runs
 * out; intermediate ticks do nothing.
 */
package unnamed;

import android.os.CountDownTimer;

class CountdownTickTimer  extends CountDownTimer {
    final TimerOwner owner;
    final TimeoutListener listener;
    CountdownTickTimer(TimerOwner owner, long millisInFuture, long countDownInterval, TimeoutListener listener) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
        this.listener = listener;
    }
    @Override
    public void onTick(long millisUntilFinished)
    {

    }
    @Override
    public void onFinish()
    {
        // This is not reached if the timer is cancelled before it ends.
        this.listener.onTimeout();
    }
}
