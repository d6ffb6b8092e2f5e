package unnamed;

class PostMessageTask implements Runnable {
	final BluetoothReader2 owner;
	private final int info;
	private final String message;

	PostMessageTask(BluetoothReader2 owner, int info, String message) {
		this.owner = owner;
		this.info = info;
		this.message = message;
	}

	public void run() {
		if (owner.callback != null)
			owner.callback.onConnectedError(info, message);
	}
}
