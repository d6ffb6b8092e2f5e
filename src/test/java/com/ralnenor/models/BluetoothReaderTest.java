/*
 * Runs BluetoothReader end to end under Robolectric against the BtMagReader stub, which shadows
 * the Bluetooth link and plays a reader at a given address. A shared handler turns every callback
 * into a named event in events and keeps the last card. await then pumps the main looper until the
 * wanted event or condition shows up. The tests cover connecting, the default-settings chain and
 * its watchdog, the pairing wizard, swipe parsing, the frame checksum and connect failures.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightBluetoothHandler;
import com.ralnenor.util.CardType;

import io.daldanex.daldanex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import stubs.BtMagReader;
import unnamed.ByteUtil;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BtMagReader.Link.class)
public class BluetoothReaderTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * A concurrent list, because await reads it while handler calls add to it.
     */
    final List<String> events = new CopyOnWriteArrayList<String>();
    Card card;
    final CardFlightBluetoothHandler handler = new CardFlightBluetoothHandler() {
        public void readerIsConnected() { events.add("connected"); }
        public void readerIsDisconnected() { events.add("disconnected"); }
        public void readerCardResponse(Card c) { card = c; events.add("card"); }
        public void readerSwipeFailed() { events.add("swipe failed"); }
        public void deviceNotSupported() { events.add("not supported"); }
        public void readerConnectFailed() { events.add("connect failed"); }
        public void readerNotDetected() { events.add("not detected"); }
        public void readerDefaultSettingsDone() { events.add("settings done"); }
    };
    Application app;

    @Before
    public void bluetoothOn() {
        app = RuntimeEnvironment.getApplication();
        // Bluetooth is enabled in the shadow adapter before each test;
        // failedConnectsReachTheHandler turns support off itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    void await(String event) throws InterruptedException {
        await(() -> events.contains(event), event);
    }

    void await(BooleanSupplier done, String what) throws InterruptedException {
        // A thirty-second deadline, checked before each pass, so a missing event fails with the
        // events seen so far instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        // The condition is tested only after a pass, so at least one looper idle runs even when it
        // already holds.
        do {
            assertTrue("no " + what + " in " + events, System.currentTimeMillis() < end);
            // Work posted to the main thread runs only when the looper is idled here; the 20 ms
            // sleep gives other threads time between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!done.getAsBoolean());
    }

    @Test
    public void connectsRunsTheDefaultSettingsAndDisconnects() throws Exception {
        BtMagReader mag = new BtMagReader(ADDRESS);
        BluetoothReader reader = new BluetoothReader(app, handler);
        assertTrue(reader.connectToBluetoothReader(ADDRESS));
        await("connected");
        assertTrue(reader.isBluetoothConnected());
        assertEquals(ADDRESS, reader.getConnectedBluetoothAddress());

        // The chain reports done with its counter at 8 while the stub holds 6 settings; the
        // watchdog test expects one setting fewer when the stub lacks 76.
        reader.setDefaultBTMagSettings();
        await("settings done");
        assertEquals(8, BluetoothReader.getSettingsCounter(reader));
        assertEquals(6, mag.settings.size());

        // destroy must lead to a disconnected event.
        reader.destroy();
        await("disconnected");
    }

    @Test
    public void theWizardFindsPairsAndConnectsAReader() throws Exception {
        // The stub is created but never connected to directly; the wizard has to find it.
        new BtMagReader(ADDRESS);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The device gets a name and a successful bond before the wizard looks for it.
        shadowOf(device).setName("BT MAG 0001");
        shadowOf(device).setCreatedBond(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothReader reader = new BluetoothReader(activity, handler);
        reader.showBluetoothConnectPrompt();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog wizard = ShadowDialog.getLatestDialog();
        View root = wizard.getWindow().getDecorView();
        TextView status = (TextView) root.findViewById(R.id.wizard_status);
        assertEquals("Searching for Bluetooth Reader...", status.getText().toString());

        ArrayList<View> next = new ArrayList<View>();
        root.findViewsWithText(next, "Next", View.FIND_VIEWS_WITH_TEXT);
        TextView button = (TextView) next.get(next.size() - 1); // after the page text
        // Next starts discovery and turns itself into Close.
        button.performClick();
        assertEquals("Close", button.getText().toString());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // A found-device broadcast moves the wizard from searching to pairing, and a bonded state
        // change then moves it to linking.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pairing with Bluetooth Reader...", status.getText().toString());
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Linking Bluetooth Reader with your device...", status.getText().toString());
        // By the time connected arrives, the wizard has also run the default settings.
        await("connected");
        assertTrue(events.contains("settings done"));
        await(() -> "Bluetooth Reader linked.".equals(status.getText().toString()), "linked");
        assertEquals(View.VISIBLE, root.findViewById(R.id.bt_reader_holder_on).getVisibility());

        // Back opens a confirmation alert, and its positive button closes the wizard.
        wizard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wizard.isShowing());
    }

    @Test
    public void theWatchdogMovesOnAStepTheReaderRefused() throws Exception {
        BtMagReader mag = new BtMagReader(ADDRESS);
        // The stub refuses 76, so settings can finish only if the watchdog skips that step.
        mag.lacks(76);
        BluetoothReader reader = connect();
        reader.setDefaultBTMagSettings();
        await("settings done");
        assertEquals(5, mag.settings.size());
    }

    @Test
    public void aNewSettingsChainStopsTheLastOnesWatchdog() throws Exception {
        new BtMagReader(ADDRESS);
        BluetoothReader reader = connect();
        // The private timer field is read by reflection to catch the first chain's Timer.
        java.lang.reflect.Field timer = BluetoothReader.class.getDeclaredField("timer");
        timer.setAccessible(true);
        reader.setDefaultBTMagSettings();
        Timer first = (Timer) timer.get(reader);
        reader.setDefaultBTMagSettings();
        // java.util.Timer throws IllegalStateException when asked to schedule after cancel, so
        // this shows the second call cancelled the first timer.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() { public void run() {} }, 0));
    }

    @Test
    public void aConnectAfterTheWizardClosedIsReportedAtOnce() throws Exception {
        new BtMagReader(ADDRESS);
        BluetoothReader reader = new BluetoothReader(Robolectric.buildActivity(Activity.class).setup().get(), handler);
        reader.showBluetoothConnectPrompt();
        // Closing the prompt before connecting makes the connect report directly, without the
        // settings chain.
        reader.closeBluetoothPrompt();
        reader.connectToBluetoothReader(ADDRESS);
        await("connected");
        assertFalse(events.contains("settings done"));
    }

    @Test
    public void framesEndInTheXorOfTheirBytes() {
        // XOR over the whole frame, including the leading 2 and trailing 3: 02^53=51, ^85=D4,
        // ^01=D5, ^31=E4, ^03=E7.
        assertEquals((byte) 0xE7, ByteUtil.checksum(new byte[]{2, 0x53, (byte) 0x85, 1, 0x31, 3}));
        // The same frame with 50 in place of 85: 51^50=01, ^01=00, ^31=31, ^03=32.
        assertEquals((byte) 0x32, ByteUtil.checksum(new byte[]{2, 0x53, 0x50, 1, 0x31, 3}));
    }

    BluetoothReader connect() throws Exception {
        BluetoothReader reader = new BluetoothReader(app, handler);
        reader.connectToBluetoothReader(ADDRESS);
        await("connected");
        return reader;
    }

    @Test
    public void aSwipeReachesTheHandlerAsACard() throws Exception {
        BtMagReader mag = new BtMagReader(ADDRESS);
        connect();
        // Track one holds the number, DOE/JOHN as surname/given name and 2512 as year and month;
        // track two repeats the number and expiry.
        mag.swipe("B4111111111111111^DOE/JOHN^2512101", "4111111111111111=2512101");
        await("card");
        // Only the last four digits stay unmasked, and the name comes back as given name, surname
        // and a trailing space.
        assertEquals("************1111", card.getCardNumber());
        assertEquals("JOHN DOE ", card.getName());
        assertEquals(12, card.getExpirationMonth());
        assertEquals(25, card.getExpirationYear());
        assertEquals(CardType.VISA, card.getCardType());
        assertTrue(card.getCardData().startsWith("25423431"));
    }

    @Test
    public void anUnreadableSwipeFails() throws Exception {
        BtMagReader mag = new BtMagReader(ADDRESS);
        connect();
        // A missing track one alone makes the swipe fail, even with a valid track two.
        mag.swipe(null, "4111111111111111=2512101");
        await("swipe failed");
        // A short first field, then an expiry field that is not four digits.
        events.clear();
        mag.swipe("B41111111^DOE/JOHN^2512101", "4111111111111111=2512101");
        await("swipe failed");
        events.clear();
        mag.swipe("B4111111111111111^DOE/JOHN^25", "4111111111111111=2512101");
        await("swipe failed");
    }

    @Test
    public void failedConnectsReachTheHandler() throws Exception {
        BluetoothReader reader = new BluetoothReader(app, handler);
        // With no stub in this test, a well-formed address gives connect failed and a malformed
        // one gives not detected.
        reader.connectToBluetoothReader("66:55:44:33:22:11");
        await("connect failed");
        reader.connectToBluetoothReader("not an address");
        await("not detected");
        // With Bluetooth unsupported, even ADDRESS gives not supported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        new BluetoothReader(app, handler).connectToBluetoothReader(ADDRESS);
        await("not supported");
    }
}
