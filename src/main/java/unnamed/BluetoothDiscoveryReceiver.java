/*
 * Drives the Bluetooth reader linking flow from system broadcasts. A found device whose name
 * contains "BT MAG" is recorded once, by name, in the reader's discovered-devices map, and is then
 * either connected at once if already bonded or sent to pairing. A later bond change to
 * BOND_BONDED for a recorded device connects it. The end of a discovery run restarts discovery.
 * Progress is shared through the list, which gets 1 when pairing starts or a bonded device is
 * found and 2 when linking starts, and through the status text.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ralnenor.models.BluetoothReader;

import java.util.List;

public class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    final BluetoothReader reader;
    /**
     * Progress markers read by the wizard: 1 for the pairing step and 2 for the linking step;
     * cleared when the flow starts over.
     */
    final List list;
    final TextView statusView;

    public BluetoothDiscoveryReceiver(BluetoothReader reader, List list, TextView statusView) {
        super();
        this.reader = reader;
        this.list = list;
        this.statusView = statusView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {

            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger.logDebug("BT Device found: " + device.getAddress() + " | " + device.getName() + "| bond state: " + device.getBondState());
            //   Look for a device whose name contains the reader type name
            //    and that hasn't been handled yet.
            if (device.getName() != null && device.getName().contains("BT MAG")) {
                // The map is keyed by device name, so a second device with the same name is
                // ignored until the map is cleared.
                if (!BluetoothReader.getDiscoveredDevices(this.reader).containsKey(device.getName())) {
                    // Collect the discovered device set
                    BluetoothReader.getDiscoveredDevices(this.reader).put(device.getName(), device);

                    // A device that is already bonded skips pairing, so both steps are counted at
                    // once before connecting by MAC address.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        //   Count out a full step and display so the user knows we are aware...
                        list.add(Integer.valueOf(1));
                        this.statusView.setText("Linking Bluetooth Reader with your device...");
                        list.add(Integer.valueOf(2));

                            reader.connectToBluetoothReader(device.getAddress());

                    } else {
                        // When pairing can't start, the markers and the discovered map are cleared
                        // so that the same device can be found and tried again on the next
                        // discovery run.
                        if (BluetoothReader.pairDevice(this.reader, device)) {
                            this.statusView.setText("Pairing with Bluetooth Reader...");
                            list.add(Integer.valueOf(1));
                        } else {
                            this.statusView.setText("Searching for Bluetooth Reader...");
                            // Since we aren't moving to the next step, back up and do this one again.
                            list.clear();
                            BluetoothReader.getDiscoveredDevices(this.reader).clear();
                            BluetoothReader.restartDiscovery(this.reader);
                        }
                    }
                }
            }
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            Logger.logDebug("Bluetooth bond change detected: " + state);
            // Only BOND_BONDED of a reader found above acts; other states and devices are just
            // logged.
            if (state == BluetoothDevice.BOND_BONDED && BluetoothReader.getDiscoveredDevices(this.reader).containsValue(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                this.statusView.setText("Linking Bluetooth Reader with your device...");
                list.add(Integer.valueOf(2));
                final BluetoothDevice deviceBond = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                reader.connectToBluetoothReader(deviceBond.getAddress());
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            Logger.logDebug("Bluetooth discovery has finished ");
            // Discovery is restarted each time it ends, so scanning continues until linking moves
            // on.
            BluetoothReader.restartDiscovery(this.reader);
        }
    }
}
