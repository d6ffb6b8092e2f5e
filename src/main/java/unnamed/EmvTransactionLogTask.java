/*
 * Runnable that passes the transaction-log strings to CardReaderController's static listener, read
 * when run() executes.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnEmvTransactionLog.
 */
final class EmvTransactionLogTask implements Runnable {
	private final String[] transactionLogs;

	EmvTransactionLogTask(CardReaderController controller, String[] transactionLogs) {
		this.transactionLogs = transactionLogs;
	}

	public void run() {
		CardReaderController.listener.onReturnEmvTransactionLog(transactionLogs);
	}
}
