/*
 * Puts the music stream at max volume minus DeviceSettings.volumeOffset.
 */
package unnamed;

import android.media.AudioManager;

/**
 * Sets the music volume the reader needs, posted 300 ms late on phones that need the pause.
 */
class DelayedVolumeTask implements Runnable {
	private final AudioManager audioManager;

	DelayedVolumeTask(PaymentDeviceController controller, AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	@Override
	public void run() {
		// With a max of 15 and an offset of 2 the stream is set to 13; flags 0 ask for no volume
		// UI or sound.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - DeviceSettings.volumeOffset, 0);
	}
}
