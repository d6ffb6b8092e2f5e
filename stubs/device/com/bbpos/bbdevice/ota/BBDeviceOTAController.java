package com.bbpos.bbdevice.ota;

/**
 * Stand-in for the reader maker's firmware-update (OTA) library, which is not served here. The
 * reader controllers only tell it that the link ended; with no firmware update running here,
 * there is nothing to stop.
 */
public class BBDeviceOTAController {
	private static BBDeviceOTAController instance;

	public static synchronized BBDeviceOTAController getInstance(Object context, Object listener) {
		if (instance == null) {
			instance = new BBDeviceOTAController();
		}
		return instance;
	}

	public void internalFunction1(boolean ended, String message) {
	}
}
