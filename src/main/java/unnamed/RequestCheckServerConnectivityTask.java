/*
 * Carries no data; it triggers the listener's connectivity check when run.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onRequestCheckServerConnectivity.
 */
final class RequestCheckServerConnectivityTask implements Runnable {
	RequestCheckServerConnectivityTask(CardReaderController controller) {
	}

	public void run() {
		CardReaderController.listener.onRequestCheckServerConnectivity();
	}
}
