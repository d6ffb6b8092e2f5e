/*
 * A stateless task that tells CardReaderController's static listener that no audio reader was
 * found.
 */
package unnamed;

/**
 * Posted to the main thread by CardReaderController; calls the listener's onAudioDeviceNotFound.
 */
final class AudioDeviceNotFoundTask implements Runnable {
	AudioDeviceNotFoundTask(CardReaderController controller) {
	}

	public void run() {
		CardReaderController.listener.onAudioDeviceNotFound();
	}
}
