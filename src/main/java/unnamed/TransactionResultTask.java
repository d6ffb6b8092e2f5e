/*
 * Holds an EmvOutcome and its data table and, when run, hands both unchanged to
 * CardReaderController's static listener; it does not keep the controller argument.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnTransactionResult.
 */
final class TransactionResultTask implements Runnable {
	private final EmvOutcome transactionResult;
	/**
	 * This is the caller's own table instance, not a copy.
	 */
	private final Hashtable<String, Object> data;

	TransactionResultTask(CardReaderController controller, EmvOutcome transactionResult, Hashtable<String, Object> data) {
		this.transactionResult = transactionResult;
		this.data = data;
	}

	public void run() {
		CardReaderController.listener.onReturnTransactionResult(transactionResult, data);
	}
}
