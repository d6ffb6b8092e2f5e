/*
 * Runs later to pass the captured bytes and type, unchanged, to owner.handleResponse.
 */
package unnamed;

class PostResponseTask implements Runnable {
	final IdTechHelper owner;
	private final byte[] data;
	private final int type;

	PostResponseTask(IdTechHelper owner, byte[] data, int type) {
		this.owner = owner;
		this.data = data;
		this.type = type;
	}

	public void run() {
		owner.handleResponse(data, type);
	}
}
