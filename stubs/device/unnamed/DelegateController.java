package unnamed;

import android.content.Context;

import java.util.Hashtable;

/**
 * Stand-in for a second, Hashtable-driven reader SDK that PaymentDeviceController can hand its work
 * to (nothing in the app turns that on). It keeps the state its callers set and reads back.
 */
class DelegateController {
	private boolean audioStarted;
	private boolean autoVolume;
	private Hashtable amount;
	private String pin;

	DelegateController(Context context, Hashtable settings) {
	}

	void startCalibration() {
	}

	boolean setAmount(Hashtable hashtable) {
		amount = hashtable;
		return true;
	}

	boolean isDevicePresent() {
		return audioStarted;
	}

	void sendPin(String value) {
		pin = value;
	}

	void resetSettings() {
		autoVolume = false;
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
		autoVolume = enabled;
	}

	DelegateConnectionType getConnectionType() {
		return DelegateConnectionType.AUDIO;
	}
}
