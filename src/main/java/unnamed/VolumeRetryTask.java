/*
 * Adds no behaviour of its own: all its work comes from DelayedVolumeTask, built with the same
 * controller and AudioManager.
 */
package unnamed;

import android.media.AudioManager;

/**
 * Sets the music volume the reader needs once more, after the phone did not take it.
 */
final class VolumeRetryTask extends DelayedVolumeTask {
	VolumeRetryTask(PaymentDeviceController controller, AudioManager audioManager) {
		super(controller, audioManager);
	}
}
