package unnamed;

import android.content.Context;

import java.util.Hashtable;

/**
 * Stand-in for a second, Hashtable-driven reader SDK that PaymentDeviceController can hand its work
 * to (nothing in the app turns that on). It keeps whether its audio link is started.
 */
class DelegateController {
	private boolean audioStarted;

	DelegateController(Context context, Hashtable settings) {
	}

	void startCalibration() {
	}

	boolean setAmount(Hashtable hashtable) {
		return true;
	}

	boolean isDevicePresent() {
		return audioStarted;
	}

	void sendPin(String value) {
	}

	void resetSettings() {
	}

	void startAudio() {
		audioStarted = true;
	}

	void stopAudio() {
		audioStarted = false;
	}

	void stopUsb() {
	}

	void release() {
		audioStarted = false;
	}

	void setAutoVolume(boolean enabled) {
	}

	DelegateConnectionType getConnectionType() {
		return DelegateConnectionType.AUDIO;
	}
}
