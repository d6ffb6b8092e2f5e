/*
 * Reports a lost connection to the owning object's callback, doing nothing when none is set.
 */
package unnamed;

class ConnectionLostTask implements Runnable {
	final ConnectedThread thread;

	ConnectionLostTask(ConnectedThread thread) {
		this.thread = thread;
	}

	public void run() {
		if (thread.owner.callback != null)
			thread.owner.callback.onDisconnected();
	}
}
