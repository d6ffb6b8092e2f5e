package unnamed;

import java.io.PipedInputStream;

/**
 * Receive pipe of a BLE link: the app's GATT callback writes the reader's notifications into the
 * connected PipedOutputStream, and BluetoothController reads its frames from here.
 */
public class BleReceivePipe extends PipedInputStream {
}
