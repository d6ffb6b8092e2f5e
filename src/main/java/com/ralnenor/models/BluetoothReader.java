/*
 * Links to and talks with a Bluetooth card reader through a helper object, and runs a two-page
 * linking wizard dialog. The wizard's listeners, receiver and timer tasks reach this reader's
 * private state through static accessors, and between them they discover, pair and connect a
 * device. Helper callbacks arrive through the listener methods, which turn connection events,
 * errors and swipe data into numbered messages on a ReaderHandler. If a connection arrives while
 * the wizard is open, a seven-step settings chain configures the reader. Each success callback
 * advances the chain one step, and a repeating timer task watches it.
 */
package com.ralnenor.models;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnenor.interfaces.CardFlightBluetoothHandler;
import com.ralnenor.util.CardType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.BluetoothDiscoveryReceiver;
import unnamed.BluetoothListener;
import unnamed.IdTechHelper;
import unnamed.ByteUtil;
import unnamed.ConnectionWatchdogTask;
import unnamed.LinkingWizardTimer;
import unnamed.Logger;
import unnamed.ReaderHandler;
import unnamed.ResourceLookup;
import unnamed.TouchConsumer;
import unnamed.WizardBackKeyListener;
import unnamed.WizardNextClickListener;
import unnamed.WizardPageListener;
import unnamed.WizardPagerAdapter;

/**
 * Manage connection and operations with Bluetooth readers
 */

public final class BluetoothReader implements BluetoothListener {

    /**
     * Static, so every instance shares it. Command 18 data in onReceivedData sets it; until then
     * it stays empty.
     */
    public static String serialNumber = "";
    //region Internal variables
    private final ReaderHandler handler = new ReaderHandler(BluetoothReader.this);
    /**
     * Created and registered each time the wizard is shown, and unregistered in
     * closeBluetoothPrompt.
     */
    BroadcastReceiver discoveryReceiver;
    private CardFlightBluetoothHandler bluetoothHandler;
    /**
     * Replaced only in initializeReader, and every use checks it for null first.
     */
    private IdTechHelper idTechHelper = null;
    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    /**
     * connectToBluetoothReader stores the requested address here even when no device object was
     * found, and clears it when a request is rejected.
     */
    private String connectedAddress;
    /**
     * Taken from the device object, so it is null when no device was found; the getter reports
     * null as an empty string.
     */
    private String connectedName;
    /**
     * Current step of the settings chain: -1 before any chain, 1 to 7 while it runs, and 8 when
     * done. stepDefaultSettings does nothing outside 1 to 7. It is volatile so that reads on other
     * threads, such as a Timer thread, see the latest value.
     */
    private volatile int btSettingsCounter = -1;
    /**
     * True from showBluetoothConnectPrompt until closeBluetoothPrompt. onConnected uses it to
     * decide whether the settings chain runs first.
     */
    private boolean promptShowing = false;
    /**
     * Raw map that this class never fills; other classes reach it through getDiscoveredDevices. It
     * is cleared each time the wizard opens, and while it is non-empty startDiscovery does not
     * begin a new scan.
     */
    private HashMap discoveredDevices = new HashMap();
    /**
     * Watchdog timer started with the settings chain and cancelled when a new chain starts or in
     * closeBluetoothPrompt.
     */
    private Timer timer;
    /**
     * Set only when the Activity was not finishing at the moment the wizard was shown.
     */
    private Dialog promptDialog;

    // Static accessors for the helper classes
    public static CardFlightBluetoothHandler getBluetoothHandler(BluetoothReader reader) {
        return reader.bluetoothHandler;
    }

    /**
     * Pairing runs under this reader's lock; see pairDevice.
     */
    public static boolean pairDevice(BluetoothReader reader, BluetoothDevice device) {
        return reader.pairDevice(device);
    }

    public static HashMap getDiscoveredDevices(BluetoothReader reader) {
        return reader.discoveredDevices;
    }

    public static void restartDiscovery(BluetoothReader reader) {
        reader.startDiscovery();
    }

    public static Context getContext(BluetoothReader reader) {
        return reader.context;
    }

    public static int getSettingsCounter(BluetoothReader reader) {
        return reader.btSettingsCounter;
    }

    /**
     * Advances the settings chain one step from the counter's current value, without waiting for a
     * success callback.
     */
    public static void continueDefaultSettings(BluetoothReader reader) {
        reader.stepDefaultSettings();
    }

    /**
     * The wizard later casts the context to Activity, so showBluetoothConnectPrompt needs an
     * Activity context.
     */
    public BluetoothReader(Context context, CardFlightBluetoothHandler bluetoothHandler) {
        this.context = context;
        this.bluetoothHandler = bluetoothHandler;


        // API 18 and later fetch the adapter from the system BluetoothManager; older versions use
        // the static default adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Creates the helper and registers this reader as its callback, so the listener methods
        // can fire from here on.
        initializeReader();

    }

    /**
     * False while no helper exists; otherwise the result comes from the helper.
     */
    public boolean isBluetoothConnected() {
        return idTechHelper == null ? false : idTechHelper.isConnected();
    }

    /**
     * A null address is reported as an empty string, as in getConnectedBluetoothName.
     */
    public String getConnectedBluetoothAddress() {
        return connectedAddress == null ? "" : connectedAddress;
    }

    public String getConnectedBluetoothName() {
        return connectedName == null ? "" : connectedName;
    }

    /**
     * Show the linking prompt
     */
    public void showBluetoothConnectPrompt() {
        // The next-button and back-key listeners both receive this one object, so they share a
        // single mutable flag.
        final AtomicBoolean bluetoothRestartNeeded = new AtomicBoolean();
        //*****Variable Area*********
        bluetoothRestartNeeded.set(false);
        // Set before the dialog exists, so a connection that arrives in the meantime already takes
        // the settings-chain path in onConnected. Clearing the device map right after this lets
        // startDiscovery scan again.
        promptShowing = true;
        //End*****Variable Area*****

        //Clear our devices map
        discoveredDevices.clear();
        final WizardPagerAdapter adapter = new WizardPagerAdapter(BluetoothReader.this);
        final Button nextButton = new Button(context);
		/*
		*	Other Variables 
		*/
        final LinkedList deviceList = new LinkedList();
        //Setup AlertDailog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so the back key does not dismiss the dialog; the key listener set below
        // handles it.
        builder.setCancelable(false);
        builder.setTitle("Bluetooth Linking Wizard");
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout containerLayout = new RelativeLayout(context);
        containerLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final ViewPager viewPager = new ViewPager(context);
        viewPager.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Create pages
        View page1 = inflater.inflate(ResourceLookup.getResourceId(context, "layout", "bt_prompt_turn_on"), null);
        View page2 = inflater.inflate(ResourceLookup.getResourceId(context, "layout", "bt_prompt_connect"), null);
        final ImageView holderOnImage = (ImageView) page2.findViewById(ResourceLookup.getResourceId(context, "id", "bt_reader_holder_on"));
        final ImageView holderOffImage = (ImageView) page2.findViewById(ResourceLookup.getResourceId(context, "id", "bt_reader_holder_off"));
        final TextView statusTextView = (TextView) page2.findViewById(ResourceLookup.getResourceId(context, "id", "wizard_status"));
        // The second page starts in the searching state.
        statusTextView.setText("Searching for Bluetooth Reader...");
        final LinearLayout connectHelper = (LinearLayout) page2.findViewById(ResourceLookup.getResourceId(context, "id", "wizard_helper"));
        // The helper section starts hidden.
        connectHelper.setVisibility(View.GONE);

        // Created on the calling thread. It goes to the timer task together with the views, the
        // adapter and the device list that the discovery receiver also receives.
        Handler viewHandler = new Handler();
        Timer holderTimer = new Timer();
        LinkingWizardTimer holderTask = new LinkingWizardTimer(this, viewHandler, holderOffImage, holderOnImage,
                adapter, deviceList, connectHelper, statusTextView);
        // The first run comes after 400 ms, then one every 800 ms on the timer's own thread.
        holderTimer.schedule(holderTask, 400, 800);
        // The turn-on page comes first, then the connect page with the status text.
        adapter.addPage(page1);
        adapter.addPage(page2);
        //Setup view pager
        viewPager.setAdapter(adapter);
        viewPager.setOnTouchListener(new TouchConsumer(BluetoothReader.this));
        viewPager.setOnPageChangeListener(new WizardPageListener(BluetoothReader.this, adapter, nextButton));
        // Create button
        nextButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        nextButton.setText("Next");
        nextButton.setOnClickListener(new WizardNextClickListener(BluetoothReader.this, adapter, viewPager, bluetoothRestartNeeded));
        nextButton.setBackgroundResource(ResourceLookup.getResourceId(context, "drawable", "button_selector"));
        // Reads back the params set just above so that bottom alignment can be added.
        RelativeLayout.LayoutParams nextParams = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
        nextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nextButton.setLayoutParams(nextParams);

        //Attach all views
        containerLayout.addView(viewPager);
        containerLayout.addView(nextButton);

        builder.setView(containerLayout);

        //Handle back key
        builder.setOnKeyListener(new WizardBackKeyListener(BluetoothReader.this, bluetoothRestartNeeded));

        //Setup receiver for discovery
        IntentFilter filter = new IntentFilter();
        // Found devices, bond-state changes and the end of discovery all go to one receiver, which
        // also holds the shared device list and status text.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        discoveryReceiver = new BluetoothDiscoveryReceiver(BluetoothReader.this, deviceList, statusTextView);
        // Registration happens before the dialog is created; closeBluetoothPrompt removes the
        // receiver.
        context.registerReceiver(discoveryReceiver, filter);

        //Show dialog
        if (!((Activity) context).isFinishing()) {
            promptDialog = builder.show();
        }

    }

    /**
     * Close the linking prompt if open.
     */
    public void closeBluetoothPrompt() {
        // A later connection reports itself at once instead of running the settings chain.
        promptShowing = false;
        // The rest acts only once a dialog has been shown.
        if (promptDialog != null) {
            promptDialog.dismiss();

            //Stop timer
            if (this.timer != null) {
                this.timer.cancel();
            }

            //Unregister receiver
            try {
                // Unregistering a receiver that is not registered throws, so the failure is
                // swallowed.
                context.unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                //Ignore
            }

        }
    }

    /**
     * Synchronized, so two pairing requests on the same reader run one after the other.
     */
    private synchronized boolean pairDevice(BluetoothDevice device) {
        boolean result = false;

        Toast.makeText(context, "Pairing Bluetooth Reader...", Toast.LENGTH_LONG).show();

        try {
            // Any running discovery is stopped before bonding starts.
            bluetoothAdapter.cancelDiscovery();
            Logger.logDebug("pairDevice(): Start Pairing...");
            // createBond is reached by reflection and only starts bonding. A true result means the
            // call returned, not that the devices are bonded; progress arrives as bond-state
            // broadcasts.
            device.getClass().getMethod("createBond").invoke(device);

            Logger.logDebug("pairDevice(): Pairing finished.");
            result = true;
        } catch (Exception e) {
            Logger.logDebug("pairDevice(): " + e.getMessage());
            Toast.makeText(context, "Unable to communicate with reader. Please try again.", Toast.LENGTH_SHORT).show();
        }
        return result;

    }

    private void startDiscovery() {
        boolean discoveryStarted = false;

        // A running scan is cancelled first, so every call starts from a stopped adapter.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        //Start discovery is we have not found any devices
        if (discoveredDevices.size() == 0) {
            // The adapter returns false when the scan could not start; the result is only logged.
            discoveryStarted = bluetoothAdapter.startDiscovery();
        }

        Logger.logDebug("Bluetooth discovery starting: " + discoveryStarted);
    }

    /**
     * Connect to Bluetooth Reader.
     *
     * @param address Bluetooth Card Reader address
     * @return true if a connection was requested
     */
    public boolean connectToBluetoothReader(String address) {
        boolean connected = false;

        String blueToothAddress;

        // True means only that connect was called. The helper is asked to connect even when the
        // device is null.
        if (idTechHelper != null && address != null && !address.isEmpty()) {
            // No adapter or a malformed address gives no device; the helper reports that.
            BluetoothDevice device = bluetoothAdapter != null && BluetoothAdapter.checkBluetoothAddress(address) ? bluetoothAdapter.getRemoteDevice(address) : null;
            idTechHelper.connect(device);
            blueToothAddress = device == null ? null : device.getAddress();
            // The requested address is stored as given, even when no device object was found.
            connectedAddress = address;
            connectedName = device == null ? null : device.getName();
            connected = true;

            Logger.logDebug("Bluetooth address: " + blueToothAddress + " | " + connectedAddress);
        } else {
            // A null or empty address, or a missing helper, clears the stored address and name.
            connectedAddress = null;
            connectedName = null;

            Logger.logDebug("Bluetooth address null error");
        }

        return connected;
    }

    /**
     * Set the default settings for BT MAG Readers
     */
    public void setDefaultBTMagSettings() {
        Logger.logDebug("Setting default BT Mag settings...");
        // The counter must be set before the first step because stepDefaultSettings reads it. The
        // success call runs step 1 at once and leaves the counter at 2; its command value is only
        // logged.
        this.btSettingsCounter = 1;
        onReceivedSuccess(0x05);

        //Timers
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new Timer();
        // The watchdog runs at once, then every 8 s until a new chain or closeBluetoothPrompt
        // cancels it.
        this.timer.schedule(new ConnectionWatchdogTask(BluetoothReader.this), 0, 8000);
    }
	/*		 
	 * 	Internal Methods 	
	 */

    //Setup and create Bluetooth Helper
    private void initializeReader() {
        Logger.logDebug("initializeBluetoothReader");
        // The constructor calls this while the field is still null, so the old-helper branch does
        // not run there.
        if (idTechHelper != null) {
            Logger.logDebug("initializeBluetoothReader: mIdTechHelper is set");
            idTechHelper.disconnect();
            idTechHelper = null;
        }

        // Callbacks from the new helper go to this reader's listener methods.
        idTechHelper = new IdTechHelper(context);
        idTechHelper.setCallback(BluetoothReader.this);

    }

    /**
     * Each pair of hex digits becomes one byte, high digit first; for example, "1A2B" gives 0x1A
     * and 0x2B. The string needs an even length, because charAt(i + 1) is read for every pair.
     */
    private static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * The helper is disconnected but kept, so isBluetoothConnected still asks it afterwards.
     */
    public void destroy() {
        if (idTechHelper != null) {
            idTechHelper.disconnect();
        }
    }

    /**
     * Expects caret-separated fields: account data, then name, then expiry. Fewer than three
     * fields, a first field shorter than 16 characters or an expiry field not starting with four
     * digits gives null. Only the first four digits (for the card type) and the last four of the
     * account number are kept.
     */
    private Card parseCard(byte[] data) {
        // Decoded with the platform default charset.
        String strBytes = new String(data);

        ByteUtil.logBytes(data);

        // Backup raw data from reader
        byte[] bytes = new byte[data.length];
        System.arraycopy(data, 0, bytes, 0, data.length);

        //Start parsing
        String[] fields = strBytes.split("\\^");
        Card newCard = null;

        // Example: "%B1234567890123456^DOE/JOHN^2512101" passes. Its first field is 18 characters
        // long, and the third field starts with four digits.
        if (fields.length < 3 || fields[0].length() < 16 || !fields[2].matches("(?s)\\d{4}.*")) {
        } else {
            //Lets figure out the cards information
            String track1 = fields[0];        //Contains the card token and CC

            //Take the last 16 characters of track one
            int totalLength = track1.length();
            // The first field is at least 16 characters long here. The card number is taken from
            // its last 16 characters.
            String creditLong = track1.substring(totalLength - 16, totalLength);

            // For the example, firstFour is 1234, which selects the card type through
            // CardType.fromPrefix. lastFour is 3456, so the masked number becomes "**** ****
            // ****3456".
            String firstFour = creditLong.substring(0, 4);
            String lastFour = creditLong.substring(creditLong.length() - 4, creditLong.length());

            //Masked card number
            String cardNumber = "**** **** ****" + lastFour;

            //Name
            String[] nameField = fields[1].split("/");
            StringBuilder nBuild = new StringBuilder(nameField.length);

            for (int i = nameField.length - 1; i > -1; i--) {
                nBuild.append(nameField[i]);
                nBuild.append(" ");
            }

            //CVV
            String cvv = "";

            //Expiration
            String expDate = fields[2].substring(0, 4);

            //get month
            Integer expMonth = Integer.valueOf(expDate.substring(expDate.length() - 2, expDate.length()));

            //get year
            Integer expYear = Integer.valueOf(expDate.substring(0, 2));

            //Create card
            newCard = new Card(cardNumber, expMonth, expYear, cvv,
                    nBuild.toString(), lastFour, CardType.fromPrefix(firstFour), false);
            // The card built above read the first four expiry digits as year then month, so 2512
            // gives year 25 and month 12, with an empty CVV. Here it also receives the raw bytes
            // copied earlier.
            newCard.setCardDataFromBytes(bytes);
        }
        // Null when the field checks fail.
        return newCard;
    }

    /*	
     *  BluetoothListener methods 
     */
    @Override
    public void onConnected() {
        Logger.logDebug("BT: onConnected");
        // With the wizard open, the settings chain runs first and posts message 1 itself at its
        // end; otherwise message 1 is posted at once.
        if (promptShowing) {
            setDefaultBTMagSettings();
        } else {
            handler.sendMessage(handler.obtainMessage(1));
        }
    }

    @Override
    public void onConnectedError(int error, String message) {
        Message msg = null;
        String errorText = "";
        // Helper codes map to handler messages as follows: 0 to 7; 1, 6 and 21 to 12; 2 and 3 to
        // 13. Any other code is logged with empty text and posts nothing.
        switch (error) {
            case 0:
                errorText = "ERROR_UNSUPPORTED";
                msg = handler.obtainMessage(7);
                break;
            case 1:
                errorText = "ERROR_EXCEPTION";
                msg = handler.obtainMessage(12);
                break;
            case 2:
                errorText = "ERROR_NO_BLUETOOTH_DEVICE";
                msg = handler.obtainMessage(13);
                break;
            case 3:
                errorText = "ERROR_INVALID_ADDRESS";
                msg = handler.obtainMessage(13);
                break;
            case 6:
                errorText = "OPERATION_OK";
                msg = handler.obtainMessage(12);
                break;
            case 21:
                errorText = "OPERATION_FAILED";
                msg = handler.obtainMessage(12);
                break;
        }

        Logger.logDebug("BT: onConnectedError: " + errorText + ": " + message);
        if (msg != null) {
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onDisconnected() {
        Logger.logDebug("BT: onDisconnected");
        // Every disconnect posts message 2.
        handler.sendMessage(handler.obtainMessage(2));
    }

    @Override
    public void onReceivedData(int command, byte[] data) {
        Logger.logDebug("BT: onReceivedData");
        // The listed command codes are ignored, 18 carries the serial number, and every other code
        // is treated as card data.
        switch (command) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                break;
            case 18:
                // Drops two bytes from each end, so a 10-byte reply gives a 6-byte serial. Fewer
                // than four bytes would make the array size negative.
                byte[] newVal = new byte[data.length - 4];
                // Trim the specifics of IDTech
                System.arraycopy(data, 2, newVal, 0, data.length - 4);
                serialNumber = new String(newVal);
                break;
            default:
                String strBytes = new String(data);
                // Data of 12 characters or fewer is dropped without a message. Longer data posts
                // message 5 when parsing fails, or message 4 carrying the card.
                if (strBytes.length() > 12) {
                    Card card = parseCard(data);
                    if (card == null) {
                        handler.sendMessage(handler.obtainMessage(5));
                    } else {
						/*
						 * Notify swipe
						 */
                        handler.sendMessage(handler.obtainMessage(4, card));
                    }
                }
                break;
        }
    }

    @Override
    public void onReceivedFailed(int error) {
        // Failures are only logged; they neither advance nor stop the settings chain.
        Logger.logDebug("BT: onReceivedFailed");
    }

    @Override
    public void onReceivedSuccess(int command) {
        Logger.logDebug("BT: onReceivedSuccess : " + command + ". btSettingsCounter: " + this.btSettingsCounter);
        // Every success callback advances the chain one step, whatever command it reports.
        stepDefaultSettings();
    }

    /**
     * Runs at most one step per call, and only while a helper exists. Steps 1 to 4 send settings
     * through helper methods, steps 5 and 6 write raw command bytes, and step 7 posts message 14.
     * The counter then sits at 8, where further calls do nothing.
     */
    private void stepDefaultSettings() {
        Logger.logDebug("setDefaultSteps. btSettingsCounter: " + this.btSettingsCounter);
        if (idTechHelper != null) {
            switch (this.btSettingsCounter) {
                case 1:
                    Logger.logDebug("Enabling reader");
                    idTechHelper.setDataFormat(49);
                    this.btSettingsCounter++;
                    break;
                case 2:
                    Logger.logDebug("Setting track data");
                    idTechHelper.setTrackRequirement(51);
                    this.btSettingsCounter++;
                    break;
                case 3:
                    Logger.logDebug("Setting encryption");
                    idTechHelper.setEncryptionMode(49);
                    this.btSettingsCounter++;
                    break;
                case 4:
                    idTechHelper.setTrackMode(49);
                    this.btSettingsCounter++;
                    break;
                case 5:
                    // The counter moves on before the write, so after a failed write and
                    // disconnect it already points at the next step.
                    this.btSettingsCounter++;

                    Logger.logDebug("Encoding command...");
                    // Build the raw command bytes from hex
                    byte[] encodeCommand = hexToBytes("025385013103E7");

                    if (!idTechHelper.write(encodeCommand)) {
                        Logger.logDebug("Encoding command failed to send! Please check status of BT Reader.");
                        idTechHelper.disconnect();
                    }
                    break;
                case 6:
                    // As in step 5, the counter advances before the write is tried.
                    this.btSettingsCounter++;

                    Logger.logDebug("ExpirationDate command...");
                    // Build the raw command bytes from hex
                    byte[] expirationDateCommand = hexToBytes("02535001310332");
                    if (!idTechHelper.write(expirationDateCommand)) {
                        Logger.logDebug("ExpirationDate command failed to send! Please check status of BT Reader.");
                        idTechHelper.disconnect();
                    }
                    break;
                case 7:
                    Logger.logDebug("BT default settings completed");
                    handler.sendMessage(handler.obtainMessage(14));

                    this.btSettingsCounter++;
                    // Message 1 is posted here only for a connection made while the wizard is
                    // open, because onConnected did not post it in that case.
                    if (this.promptShowing) {
                        handler.sendMessage(handler.obtainMessage(1));
                    }
                    break;
            }
        }
    }

}
