/*
 * Forwards a PrintResult to the listener; since that enum declares no constants, the only value it
 * can carry is null.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnPrintResult.
 */
final class PrintResultTask implements Runnable {
	private final PrintResult printResult;

	PrintResultTask(CardReaderController controller, PrintResult printResult) {
		this.printResult = printResult;
	}

	public void run() {
		CardReaderController.listener.onReturnPrintResult(printResult);
	}
}
