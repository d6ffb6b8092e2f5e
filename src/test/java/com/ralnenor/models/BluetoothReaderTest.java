package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightBluetoothHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.BtMagReader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BtMagReader.Link.class)
public class BluetoothReaderTest {
    static final String ADDRESS = "00:11:22:33:44:55";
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
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!events.contains(event)) {
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void connectsRunsTheDefaultSettingsAndDisconnects() throws Exception {
        BtMagReader mag = new BtMagReader(ADDRESS);
        BluetoothReader reader = new BluetoothReader(app, handler);
        assertTrue(reader.connectToBluetoothReader(ADDRESS));
        await("connected");
        assertTrue(reader.isBluetoothConnected());
        assertEquals(ADDRESS, reader.getConnectedBluetoothAddress());

        reader.setDefaultBTMagSettings();
        await("settings done");
        assertEquals(8, BluetoothReader.getSettingsCounter(reader));
        assertEquals(6, mag.settings.size());

        reader.destroy();
        await("disconnected");
    }
}
