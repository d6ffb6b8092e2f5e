/*
 * Builds and sends the start-EMV frame from values fixed at construction. The constructor keeps
 * the option, the mode, six time bytes and the five integer timeouts in wire order. run packs them
 * into an eighteen-byte payload (2 + 6 + 5×2) and hands it to
 * PaymentDeviceController.sendToDevice.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Starts an EMV transaction (command 0x86): option, card mode (0xFF for none), the six terminal
 * time bytes (zeros when not given), then the check-card, amount, application, final-confirm and
 * online timeouts as two bytes each (0xFFFF when not given).
 */
final class StartEmvTask implements Runnable {
	private final PaymentDeviceController controller;
	private final EmvOption option;
	private final CheckCardMode mode;
	private final byte[] timeBytes;
	private final int[] timeouts;

	StartEmvTask(PaymentDeviceController controller, EmvOption option, CheckCardMode mode, String terminalTime,
			String checkCardTimeout, String setAmountTimeout, String selectApplicationTimeout,
			String finalConfirmTimeout, String onlineProcessTimeout, String pinEntryTimeout, String orderId,
			String randomNumber, Object enableDisplayText, Hashtable settings, byte[] timeBytes,
			int setAmountTimeoutValue, int checkCardTimeoutValue, int selectApplicationTimeoutValue,
			int finalConfirmTimeoutValue, int onlineProcessTimeoutValue) {
		this.controller = controller;
		this.option = option;
		this.mode = mode;
		// A null time array becomes six zero bytes. A non-null one needs at least six bytes, or
		// the arraycopy in run throws IndexOutOfBoundsException.
		this.timeBytes = timeBytes == null ? new byte[6] : timeBytes;
		this.timeouts = new int[] { checkCardTimeoutValue, setAmountTimeoutValue, selectApplicationTimeoutValue,
				finalConfirmTimeoutValue, onlineProcessTimeoutValue };
	}

	@Override
	public void run() {
		byte[] payload = new byte[8 + timeouts.length * 2];
		payload[0] = (byte) option.ordinal();
		// (byte) -1 is 0xFF, the no-mode marker.
		payload[1] = (byte) (mode == null ? -1 : mode.ordinal());
		System.arraycopy(timeBytes, 0, payload, 2, 6);
		for (int index = 0; index < timeouts.length; index++) {
			// Each timeout is written big-endian: 60 gives 0x00 0x3C and -1 gives 0xFF 0xFF. Only
			// the low sixteen bits of each value reach the payload.
			payload[8 + index * 2] = (byte) (timeouts[index] >> 8);
			payload[9 + index * 2] = (byte) timeouts[index];
		}
		controller.sendToDevice((byte) -122, payload);
	}
}
