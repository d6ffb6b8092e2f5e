/*
 * Passes the stored info code and message to the owner's callback when run, and does nothing when
 * no callback is set at that moment.
 */
package unnamed;

class PostMessageTask implements Runnable {
	final IdTechHelper owner;
	private final int info;
	private final String message;

	PostMessageTask(IdTechHelper owner, int info, String message) {
		this.owner = owner;
		this.info = info;
		this.message = message;
	}

	public void run() {
		if (owner.callback != null)
			owner.callback.onConnectedError(info, message);
	}
}
