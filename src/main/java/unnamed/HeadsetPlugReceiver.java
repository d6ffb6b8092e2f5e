/*
 * A receiver for the audio-jack broadcast. It keeps the last known plug state and tells the
 * controller only when that state changes. With autoVolumeEnabled set and a microphone present, it
 * applies the volume before announcing the plug.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the audio jack (HEADSET_PLUG, sticky, so the current state arrives on registration) and
 * reports plug and unplug to the controller; with auto volume on, a plug with a microphone sets
 * the volume the reader needs.
 */
final class HeadsetPlugReceiver extends BroadcastReceiver {
	private final PaymentDeviceController controller;
	boolean connected;
	boolean hasMicrophone;

	HeadsetPlugReceiver(PaymentDeviceController controller, PaymentDeviceController owner, byte unused) {
		this.controller = controller;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra defaults to 0, so a broadcast without state counts as unplugged and one
		// without microphone counts as no microphone.
		boolean plugged = intent.getIntExtra("state", 0) == 1;
		hasMicrophone = intent.getIntExtra("microphone", 0) == 1;
		// A repeat of the current state is ignored; for example, the sticky broadcast on
		// registration while unplugged matches the initial false. hasMicrophone is still updated
		// above.
		if (plugged == connected) {
			return;
		}
		connected = plugged;
		if (plugged) {
			// The volume is applied before the plug notification, so the listener hears about the
			// plug only after the volume step has run.
			if (PaymentDeviceController.autoVolumeEnabled && hasMicrophone) {
				controller.applyVolume();
			}
			controller.notifyDevicePlugged();
		} else {
			controller.notifyDeviceUnplugged();
		}
	}
}
