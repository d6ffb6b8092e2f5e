/*
 * Sets the music stream to index 0 with flags 0, so no volume panel or sound goes with the change.
 */
package unnamed;

import android.media.AudioManager;

/**
 * Mutes the music stream once more, after the phone did not take it.
 */
final class MuteVolumeRetryTask implements Runnable {
	private final AudioManager audioManager;

	MuteVolumeRetryTask(PaymentDeviceController controller, AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	@Override
	public void run() {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	}
}
