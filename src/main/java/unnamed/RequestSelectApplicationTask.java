/*
 * Hands the list of application names to the listener current at run time.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onRequestSelectApplication.
 */
final class RequestSelectApplicationTask implements Runnable {
	private final ArrayList<String> appList;

	RequestSelectApplicationTask(CardReaderController controller, ArrayList<String> appList) {
		// The list reference is stored, not copied, so changes made before run executes are what
		// the listener sees.
		this.appList = appList;
	}

	public void run() {
		CardReaderController.listener.onRequestSelectApplication(appList);
	}
}
