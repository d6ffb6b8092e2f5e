/*
 * Reports the owner's connected flag as read at run time, not at construction; without a callback
 * it does nothing.
 */
package unnamed;

class NotifyStateTask implements Runnable {
	final IdTechHelper owner;

	NotifyStateTask(IdTechHelper owner) {
		this.owner = owner;
	}

	public void run() {
		if (owner.callback == null)
			return;
		if (owner.connected)
			owner.callback.onConnected();
		else
			owner.callback.onDisconnected();
	}
}
