package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnKeyExchangeResult.
 */
final class KeyExchangeResultTask implements Runnable {
	KeyExchangeResultTask(CardReaderController controller) {
	}

	public void run() {
		CardReaderController.listener.onReturnKeyExchangeResult();
	}
}
