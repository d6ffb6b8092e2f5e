package com.bbpos.bbdevice.ota;

/**
 * Stand-in for the reader maker's firmware-update (OTA) library, which is not served here. The
 * reader controllers only tell it of link events; this one keeps the last it was told.
 */
public class BBDeviceOTAController {
	private static BBDeviceOTAController instance;
	private boolean linkEnded;
	private String lastMessage;

	public static synchronized BBDeviceOTAController getInstance(Object context, Object listener) {
		if (instance == null) {
			instance = new BBDeviceOTAController();
		}
		return instance;
	}

	public void internalFunction1(boolean ended, String message) {
		linkEnded = ended;
		lastMessage = message;
	}
}
