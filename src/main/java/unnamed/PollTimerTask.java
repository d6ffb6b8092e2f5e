/*
 * Connection is tested before thread state, so a thread that connected and then ended still
 * notifies once. Cancelling on either branch stops repeated notifications.
 */
package unnamed;

import java.util.TimerTask;

// Tells the owner once the link is up, then stops its timer; it also stops if the thread ended
// without connecting.
class PollTimerTask extends TimerTask {
	final ConnectedThread thread;

	PollTimerTask(ConnectedThread thread) {
		this.thread = thread;
	}

	public void run() {
		if (thread.owner.connected) {
			thread.owner.notifyStateChanged();
			thread.timer.cancel();
		} else if (thread.getState() == Thread.State.TERMINATED) {
			thread.timer.cancel();
		}
	}
}
