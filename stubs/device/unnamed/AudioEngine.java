package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the audio-jack modem. Instead of sound it carries PaymentDeviceController's frames
 * to the reader on the jack (a SimulatedWalker the host has plugged in) and the reader's frames
 * back, one at a time on its own thread and after the link's delay, as the audio link would.
 * Nothing answers when no Walker is on the jack.
 */
final class AudioEngine {
	static final long LATENCY = 20L;
	private final PaymentDeviceController controller;
	private ScheduledExecutorService line;
	int errorCount;

	AudioEngine(PaymentDeviceController controller) {
		this.controller = controller;
	}

	synchronized void start() {
		if (line == null) {
			line = Executors.newSingleThreadScheduledExecutor();
		}
	}

	synchronized void stop() {
		if (line != null) {
			line.shutdownNow();
			line = null;
		}
	}

	void applyOutputSetting() {
	}

	void transmit(DeviceFrame frame) {
		SimulatedWalker walker = SimulatedWalker.plugged;
		if (walker != null) {
			deliver(() -> walker.receive(frame, this));
		}
	}

	/**
	 * A frame from the reader: an acknowledgement goes to handleResponse, a message to
	 * onCommandReceived.
	 */
	void receive(DeviceFrame frame) {
		deliver(() -> {
			if (frame instanceof DeviceResponse) {
				controller.handleResponse((DeviceResponse) frame);
			} else {
				PaymentDeviceController.onCommandReceived((DeviceMessage) frame);
			}
		});
	}

	private synchronized void deliver(Runnable runnable) {
		if (line != null) {
			line.schedule(runnable, LATENCY, TimeUnit.MILLISECONDS);
		}
	}
}
