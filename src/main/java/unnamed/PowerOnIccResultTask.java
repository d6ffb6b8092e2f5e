/*
 * Captures the power-on outcome, the KSN, the ATR and its length, and hands all four unchanged to
 * the listener current at run time.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onReturnPowerOnIccResult.
 */
final class PowerOnIccResultTask implements Runnable {
	private final boolean isSuccess;
	private final String ksn;
	private final String atr;
	/**
	 * Passed exactly as given; it is not recomputed from the atr string.
	 */
	private final int atrLength;

	PowerOnIccResultTask(CardReaderController controller, boolean isSuccess, String ksn, String atr, int atrLength) {
		this.isSuccess = isSuccess;
		this.ksn = ksn;
		this.atr = atr;
		this.atrLength = atrLength;
	}

	public void run() {
		CardReaderController.listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
	}
}
