/*
 * Tests how a Reader connects, detects its type and handles swipes under Robolectric.
 * RamblerController, ShuttleController and SimulatedWalker act as the jack hardware, and their
 * static fields decide which reader answers. Handlers are dynamic proxies that log each callback
 * as a string in events, and await pumps the main looper until an expected string appears. A
 * Reader starts on the sticky headset-plug broadcast. The tests cover detection order and the type
 * remembered for next time, swipe parsing, swipe timeouts, auto configuration, destroy, and
 * profile loading from the local ApiServer.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.ralnenor.util.CardType;

import stubs.ApiServer;
import unnamed.ConnectTimeoutTask;
import unnamed.ProfileDatabase;
import unnamed.RamblerController;
import unnamed.ShuttleController;
import unnamed.SimulatedWalker;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Swipe text fed to both controllers; only the card fields parsed from it are asserted.
     */
    static final String TRACK1 = "%B4111111111111234^DOE/JOHN^2512101000000000000?";

    Context context;
    /**
     * Both lists are synchronized because callbacks can arrive on reader threads while the test
     * thread reads them.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final List<Object> cards = Collections.synchronizedList(new ArrayList<Object>());
    Reader reader;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Resets the static controller state so that a reader plugged in by one test does not
        // answer in the next.
        RamblerController.plugged = false;
        ShuttleController.plugged = 0;
        SimulatedWalker.unplug();
    }

    @After
    public void tearDown() {
        if (reader != null) {
            // Reader.tearDown runs even when the test made no reader.
            reader.destroy();
        }
        Reader.tearDown();
    }

    /** Records each call as its name followed by its arguments. */
    @SuppressWarnings("unchecked")
    <T> T recorder(Class<T> type) {
        // readerCardResponse also keeps its Card argument in cards. Each call is logged as its
        // name plus its arguments joined by spaces, with a Card shown as "card" and null as
        // "null". For example, readerIsConnected(true, null) becomes "readerIsConnected true
        // null". The proxy returns null, which suits handler methods that return nothing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, args) -> {
            if (m.getName().equals("readerCardResponse")) {
                cards.add(args[0]);
            }
            String call = m.getName();
            for (Object a : args == null ? new Object[0] : args) {
                call += " " + (a instanceof Card ? "card" : a);
            }
            events.add(call);
            return null;
        });
    }

    /**
     * The wired-headset flag is set before the sticky plug broadcast (state 1 for plugged, 0 for
     * not). The reader is stored before broadcasting, so tearDown destroys it even if a later
     * await fails.
     */
    Reader plugIn(boolean headset, Reader r) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(headset);
        reader = r;
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", headset ? 1 : 0).putExtra("microphone", 1));
        return r;
    }

    Reader plugIn(int type) {
        return plugIn(true, new Reader(context, recorder(CardFlightDeviceHandler.class), type));
    }

    /**
     * Runs pending main-looper tasks and sleeps 10 ms, up to 1500 rounds (about 15 s), because
     * reader work happens both on the main looper and on other threads.
     */
    void await(String event) throws InterruptedException {
        for (int i = 0; i < 1500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    @Test
    public void ramblerConnectsAndSwipes() throws Exception {
        RamblerController.plugged = true;
        ShuttleController.plugged = 2400;
        // With both controllers plugged, the default Reader settles on RAMBLER, and
        // readerIsConnecting is always its first event.
        plugIn(true, Reader.getDefault(context).setDeviceHandler(recorder(CardFlightDeviceHandler.class)));
        await("readerIsConnected true null");
        assertEquals("readerIsConnecting", events.get(0));
        assertEquals("RAMBLER", reader.getReaderName());
        assertEquals(ReaderType.RAMBLER_READER.value, reader.getReaderType());
        events.clear();
        // restartReader with the same type must reach the connected event again.
        reader.restartReader(ReaderType.RAMBLER_READER);
        await("readerIsConnected true null");

        reader.beginSwipe();
        RamblerController.swipe(TRACK1);
        await("readerCardResponse card null");
        Card card = (Card) cards.get(0);
        assertEquals("************1234", card.getCardNumber());
        assertEquals("DOE/JOHN", card.getName());
        assertEquals(12, card.getExpirationMonth());
        assertEquals(25, card.getExpirationYear());
        assertEquals(CardType.VISA, card.getCardType());
        String data = card.getEncryptedCardData();
        // The encrypted data must match a fixed prefix followed by five digits and hex, and must
        // not contain the plain number's leading digits.
        assertTrue(data, data.matches("4514FFFF9876543210E\\d{5}[0-9A-F]+"));
        assertFalse(data.contains("4111"));
    }

    @Test
    public void ramblerBadSwipeAndSwipeTimeout() throws Exception {
        RamblerController.plugged = true;
        plugIn(ReaderType.RAMBLER_READER.value);
        await("readerIsConnected true null");
        reader.beginSwipe();
        RamblerController.swipe("%E?");
        // A bad swipe yields a null card and SWIPE_ERROR, logged through the error's toString.
        await("readerCardResponse null " + CardFlightError.SWIPE_ERROR);

        // Stops the pending swipe before setting a 5 s timeout: after 4 s there is no cancel yet,
        // and after 2 more there is.
        reader.StopSwipe();
        reader.setSwipeTimeoutDuration(5);
        reader.beginSwipe();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(events.contains("readerSwipeDidCancel"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(events.contains("readerSwipeDidCancel"));
    }

    @Test
    public void shuttleFoundAfterRamblerAndWalkerAndTriedFirstNextTime() throws Exception {
        // Only the Shuttle answers, so auto detection ends on SHUTTLE.
        ShuttleController.plugged = 2400;
        plugIn(ReaderType.AUTO_DETECT.value);
        await("readerIsConnected true null");
        assertEquals("SHUTTLE", reader.getReaderName());
        reader.destroy();
        assertTrue(events.contains("readerIsDisconnected"));

        RamblerController.plugged = true;
        events.clear();
        // The plug broadcast is sticky: the new Reader hears that the reader is still plugged in.
        reader = new Reader(context, recorder(CardFlightDeviceHandler.class));
        await("readerIsConnected true null");
        assertEquals(ReaderType.SHUTTLE_READER.value, reader.getReaderType());
    }

    @Test
    public void shuttleSwipes() throws Exception {
        ShuttleController.plugged = 2400;
        plugIn(ReaderType.SHUTTLE_READER.value);
        await("readerIsConnected true null");
        reader.beginSwipe();
        await("deviceBeginSwipe");
        ShuttleController.swipe(TRACK1);
        await("readerCardResponse card null");
        Card card = (Card) cards.get(0);
        assertEquals("************1234", card.getCardNumber());
        // The Shuttle's name comes out as "JOHN DOE " with a trailing space, unlike the Rambler's
        // "DOE/JOHN" from the same swipe.
        assertEquals("JOHN DOE ", card.getName());
        assertEquals(12, card.getExpirationMonth());
        assertEquals(25, card.getExpirationYear());
        // The encrypted data is compared after removing spaces and upper-casing, against a fixed
        // hex sequence.
        assertTrue(card.getEncryptedCardData().replace(" ", "").toUpperCase().contains("2542343131"));
        assertEquals(CardType.VISA, card.getCardType());

        reader.beginSwipe();
        ShuttleController.swipe("%E?");
        await("readerCardResponse null " + CardFlightError.SWIPE_ERROR);

        // A 5 s timeout with 6 s of looper time must end in a cancel.
        reader.setSwipeTimeoutDuration(5);
        reader.beginSwipe();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(events.contains("readerSwipeDidCancel"));
    }

    @Test
    public void shuttleAutoConfigFindsProfileKeptForNextStart() throws Exception {
        // The Shuttle answers only at 1200, so the auto-config handler sees progress 0 and then 33
        // before finishing. A later plain plug-in of a SHUTTLE_READER then connects again.
        ShuttleController.plugged = 1200;
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        reader = new Reader(context, recorder(CardFlightDeviceHandler.class),
                recorder(CardFlightAutoConfigHandler.class), ReaderType.SHUTTLE_READER.value);
        reader.startAutoConfigProcess();
        await("readerIsConnected true null");
        await("autoConfigFinished");
        assertEquals(Arrays.asList("autoConfigUpdate 0", "autoConfigUpdate 33"), events.subList(0, 2));
        reader.destroy();

        events.clear();
        plugIn(ReaderType.SHUTTLE_READER.value);
        await("readerIsConnected true null");
    }

    @Test
    public void nothingPluggedInOrNothingAnswering() throws Exception {
        // Headset off: the Reader reports disconnected.
        plugIn(false, new Reader(context, recorder(CardFlightDeviceHandler.class)));
        await("readerIsDisconnected");
        reader.destroy();

        events.clear();
        // Headset on but no controller plugged: this constructor form ends in readerNotDetected
        // with no reader selected.
        plugIn(true, new Reader(context, recorder(CardFlightDeviceHandler.class), null, 0, true));
        await("readerNotDetected");
        assertFalse(reader.hasReaderSelected());
    }

    @Test
    public void handlerSetOnAReaderOfItsOwnGetsItsEvents() throws Exception {
        // A handler given after construction, to a Reader built with a null handler, still
        // receives events.
        plugIn(false, new Reader(context, null).setDeviceHandler(recorder(CardFlightDeviceHandler.class)));
        await("readerIsDisconnected");
    }

    @Test
    public void destroyedReaderLeavesTheJackToTheNextOne() throws Exception {
        RamblerController.plugged = true;
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // This Reader is destroyed before any plug broadcast. Running its ConnectTimeoutTask and
        // idling 1 s afterwards must not disturb the live reader, whose swipe still goes through.
        Reader destroyed = new Reader(context, recorder(CardFlightDeviceHandler.class));
        destroyed.destroy();
        plugIn(ReaderType.RAMBLER_READER.value);
        await("readerIsConnected true null");
        // Neither its connect timeout nor its delayed first connect starts the destroyed reader.
        new ConnectTimeoutTask(destroyed).run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        reader.beginSwipe();
        RamblerController.swipe(TRACK1);
        await("readerCardResponse card null");
    }

    @Test
    public void connectTimeoutsRearmUntilEachReaderTypeHadItsAttempt() throws Exception {
        plugIn(ReaderType.AUTO_DETECT.value);
        // On a thread of its own, as on the connect timer's.
        Thread timer = new Thread(() -> {
            for (int i = 0; i < ReaderType.values().length; i++) {
                new ConnectTimeoutTask(reader).run();
            }
        });
        timer.start();
        timer.join();
        await("readerNotDetected");
        assertEquals(ReaderType.values().length, Collections.frequency(events, "readerIsConnecting"));
        assertEquals(1, Collections.frequency(events, "readerNotDetected"));
        assertFalse(reader.hasReaderSelected());
    }

    @Test
    public void loadReaderProfilesSavesWhatTheServerSends() throws Exception {
        // The server keys profiles by "manufacturer model" as Robolectric's Build reports them.
        ApiServer api = new ApiServer("key", "account");
        CardFlight.environment = SuperUserMode.CUSTOM;
        APIResource.CUSTOM_API_URL = api.start(0);
        // The Rambler entry carries only a compatibility. The Walker's config_settings is a plain
        // string, and the Shuttle's is JSON text that is parsed into baud rate and input
        // frequency.
        api.readerProfiles.put(Build.MANUFACTURER + " " + Build.MODEL, new JSONObject()
                .put("rambler_profile", new JSONObject().put("compatibility", 3))
                .put("walker_profile", new JSONObject().put("compatibility", 2).put("config_settings", "walker"))
                .put("shuttle_profile", new JSONObject().put("compatibility", 2)
                        .put("config_settings", "{\"baud_rate\": 1200, \"input_frequency\": 44100}")));
        // loadReaderProfiles saves compatibility and the Walker settings to these preferences, and
        // the Shuttle profile to ProfileDatabase.
        SharedPreferences prefs = context.getSharedPreferences("com.cardflight.sdk", Context.MODE_PRIVATE);
        ProfileDatabase db = new ProfileDatabase(context);
        try {
            Reader.loadReaderProfiles(context);
            // Loading is asynchronous, so this polls up to 300 × 10 ms (about 3 s), calling open
            // each round before checking hasProfiles again.
            for (int i = 0; i < 300 && !db.hasProfiles(); i++) {
                Thread.sleep(10);
                db.open();
            }
        } finally {
            // The server is stopped even when loading or polling throws.
            api.stop();
        }
        assertEquals(3, prefs.getInt("rambler_compatibility", 0));
        assertEquals("walker", prefs.getString("walker_config_settings", null));
        assertEquals(1200, db.getFirstProfile().getBaudRate());
        assertEquals(44100, db.getFirstProfile().getInputFrequency());
    }
}
