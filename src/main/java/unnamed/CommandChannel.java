/*
 * Keeps at most one DeviceMessage outstanding and hands frames to the controller's shared audio
 * engine. send claims the slot and transmits, arming a one-shot timer. handleResponse frees the
 * slot when the reader acknowledges the same command; if the timer fires first, it calls retry.
 * Nothing is sent until start; stop frees the slot.
 */
package unnamed;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The reader link's command side: one command in flight at a time, sent again when the reader has
 * not acknowledged it within RESPONSE_TIMEOUT ms or asks for a retry, up to MAX_RETRIES times;
 * then the link has failed (COMM_ERROR). Acknowledgements to the reader go out at once.
 */
final class CommandChannel {
	static final long RESPONSE_TIMEOUT = 500L;
	static final int MAX_RETRIES = 2;
	private final PaymentDeviceController controller;
	private DeviceMessage current;
	private Timer timer;
	private boolean running;

	CommandChannel(PaymentDeviceController controller, Context context) {
		this.controller = controller;
	}

	/**
	 * Returns false without sending while the channel is stopped or a command is still
	 * unacknowledged; the caller must handle the refusal.
	 */
	synchronized boolean send(DeviceMessage message) {
		if (!running || current != null) {
			return false;
		}
		current = message;
		transmit();
		return true;
	}

	/**
	 * Sent at once, outside the one-in-flight slot and with no timer, so an acknowledgement never
	 * waits behind a pending command.
	 */
	void enqueue(DeviceFrame frame) {
		if (running) {
			PaymentDeviceController.audioEngine.transmit(frame);
		}
	}

	synchronized void retry() {
		if (current != null) {
			// errorCount is read, then incremented: from 0 the message is resent twice, and the
			// timeout that finds 2 gives up. The count lives on the audio engine and is not reset
			// here.
			if (PaymentDeviceController.audioEngine.errorCount++ >= MAX_RETRIES) {
				clear();
				controller.notifyError(CommandError.COMM_ERROR, "");
				return;
			}
			current.flags = 1;
			transmit();
		}
	}

	private void transmit() {
		final DeviceMessage message = current;
		cancelTimer();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The lock and identity check make a timer that fires after its message was
				// acknowledged or replaced do nothing.
				synchronized (CommandChannel.this) {
					if (current == message) {
						retry();
					}
				}
			}
		}, RESPONSE_TIMEOUT);
		// The timer is armed before the frame leaves, and the caller holds the lock, so a reply
		// cannot be handled before the timer it must cancel exists.
		PaymentDeviceController.audioEngine.transmit(message);
	}

	/**
	 * The reader's acknowledgement ends the command in flight.
	 */
	synchronized void handleResponse(DeviceResponse response) {
		// A reply for a different command leaves the pending one waiting for its own reply or its
		// timeout.
		if (current != null && current.getCommand() == response.getCommand()) {
			clear();
		}
	}

	synchronized byte getPendingCommand() {
		return current == null ? -1 : current.getCommand();
	}

	synchronized void clear() {
		current = null;
		cancelTimer();
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	synchronized void start() {
		running = true;
	}

	synchronized void stop() {
		running = false;
		clear();
	}

	/**
	 * The input polarity is the audio engine's; the channel only sees whole frames.
	 */
	void applyInputSetting() {
	}
}
