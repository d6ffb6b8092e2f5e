package unnamed;

import java.util.Hashtable;

/**
 * Stand-in for the other device SDK that CardReaderController hands its calls to while
 * deviceConnected is set (nothing sets it): the members CardReaderController calls.
 */
interface DeviceController {
	void getDeviceInfo();

	boolean setAmount(Hashtable<String, Object> parameters);

	void checkCard(Hashtable<String, Object> parameters);

	void cancelCheckCard();

	void startEmv(Hashtable<String, Object> parameters);

	void selectApplication(int index);

	void cancelSelectApplication();

	void sendOnlineProcessResult(String tlv);

	void sendServerConnectivity(boolean isConnected);

	void sendTerminalTime(String terminalTime);

	void sendFinalConfirmResult(boolean isConfirmed);

	void sendVerifyIDResult(boolean isSuccess);

	void getEmvCardNumber();

	void encryptData(Hashtable<String, Object> parameters);

	void disconnectBluetoothV2();

	void disconnectBluetoothV4();
}
