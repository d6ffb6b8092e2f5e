package com.ralnenor.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.interfaces.CardFlightReaderRequestHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.ConfigProfileResource;
import unnamed.RamblerReader;
import unnamed.ShuttleReader;
import unnamed.TransactionSession;
import unnamed.WalkerCheckTask;
import unnamed.AuxiliaryReceiver;
import unnamed.Logger;
import unnamed.WalkerReaderState;
import unnamed.DelayedInitTask;
import unnamed.ConnectTimeoutTask;
import unnamed.ReaderEventHandler;
import unnamed.WalkerReaderListener;

/**
 * Reader Interface for the end user. This class holds Walker, Shuttle and Rambler references.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class Reader implements WalkerReaderListener {

    // Set by connect() and cleared by destroyReaders(), readerConnected() and
    // readerDisconnected(). Volatile because helper tasks read and write it through the static
    // accessors.
    private volatile boolean connecting;

    // Stays AUTO_DETECT until setReader() adopts a reader; hasReaderSelected() and every
    // per-reader switch depend on it.
    private ReaderType currentReaderType;
    // reader type requested by the user, AUTO_DETECT when none was requested.
    private ReaderType requestedReaderType;

    private Context context;

    // Connection timeout timer.
    private Timer timer;
    private TimerTask timerTask;

    private BroadcastReceiver headsetReceiver;

    private ShuttleReader shuttleReader;
    private RamblerReader ramblerReader;
    // Static, unlike the other two readers, so getWalkerReader() and selectApplication() can reach
    // it without an instance.
    private static TransactionSession walkerReader;

    // Holds "N/A" until walkerSerialNumber() stores the value the Walker reports.
    public static String serialNumber = "N/A";

    // The reader type currently being tried. deviceTimeout() and autoConfigFailed() pick the next
    // candidate from it.
    private ReaderType pendingReaderType;
    private CardFlightDeviceHandler deviceHandler;
    private CardFlightAutoConfigHandler autoConfigHandler;

    // Reset to 0 by connect() and raised only through incrementConnectAttempts().
    // isReaderAttached() compares it with the number of ReaderType constants.
    private int connectAttempts;

    private boolean notifyOnTimeout;
    private boolean autoConfigRequested;
    // Milliseconds before ConnectTimeoutTask runs: 30_000 is 30 seconds.
    private int readerConnectTimeout;

    private SharedPreferences preferences;
    // -1 until setSwipeTimeoutDuration() stores a value while a reader is ready.
    private int swipeTimeoutDuration;

    private HashMap emvData;

    private AudioManager audioManager;

    private boolean enabled;

    private final Handler mainHandler;

    private final ReaderEventHandler eventHandler;

    // Volatile so the double-checked lock in getDefault() never hands out a partly built instance.
    static volatile Reader instance = null;

    /*
     *   ----------ACCESSORS-FOR-HELPER-CLASSES-----------
     */

    public static void connectReader(Reader reader) {
        reader.connect();
    }

    // Returns the value it was given, so callers can assign and test in one expression.
    public static boolean setConnecting(Reader reader, boolean connecting) {
        reader.connecting = connecting;
        return connecting;
    }

    public static boolean isConnecting(Reader reader) {
        return reader.connecting;
    }

    public static void maximizeAudioVolume(Reader reader) {
        reader.applyAudioVolume();
    }

    public static void releaseReaders(Reader reader) {
        reader.destroyReaders();
    }

    public static Context getContext(Reader reader) {
        return reader.context;
    }

    public static Handler getMainHandler(Reader reader) {
        return reader.mainHandler;
    }

    public static CardFlightDeviceHandler getDeviceHandler(Reader reader) {
        return reader.deviceHandler;
    }

    // Pre-increment returns the new count; the first call after connect() returns 1.
    public static int incrementConnectAttempts(Reader reader) {
        return ++reader.connectAttempts;
    }

    public static CardFlightAutoConfigHandler getAutoConfigHandler(Reader reader) {
        return reader.autoConfigHandler;
    }

    public static TransactionSession getWalkerReader() {
        return walkerReader;
    }

    /**
     * The constructor just initializes the handler and a main looper handler.
     * @param context application context.
     */
    Reader(Context context) {

        readerConnectTimeout = 30_000;

        deviceHandler = null;
        autoConfigHandler = null;

        pendingReaderType = currentReaderType = requestedReaderType = ReaderType.AUTO_DETECT;

        connectAttempts = 0;
        autoConfigRequested = false;
        notifyOnTimeout = false;
        enabled = true;
        connecting = false;

        swipeTimeoutDuration = -1;
        emvData = null;

        mainHandler = new Handler(Looper.getMainLooper());
        eventHandler = new ReaderEventHandler(this);

        // The constructor, and so every public constructor, must run on a thread with a Looper,
        // because commonInit() builds a plain Handler.
        commonInit(context);
    }

    /**
     * The constructor just initializes the handler and a main looper handler
     * @param context          the activity in which the Reader is initialized
     * @param deviceHandler    the class to deliver the connection events to
     */
    public Reader(Context context, CardFlightDeviceHandler deviceHandler) {
        readerConnectTimeout = 30_000;

        this.deviceHandler     = deviceHandler;
        autoConfigHandler = null;

        pendingReaderType = currentReaderType = requestedReaderType = ReaderType.AUTO_DETECT;

        connectAttempts = 0;
        autoConfigRequested = false;
        notifyOnTimeout = false;
        enabled = true;
        connecting = false;

        swipeTimeoutDuration = -1;
        emvData = null;

        mainHandler = new Handler(Looper.getMainLooper());
        eventHandler = new ReaderEventHandler(this);

        commonInit(context);
    }

    /**
     * The constructor just initializes the handler and a main looper handler
     * @param context          the activity in which the Reader is initialized
     * @param deviceHandler    the class to deliver the connection events to
     * @param readerType       the specified reader type that the auto-config is restricted to
     */
    public Reader(Context context, CardFlightDeviceHandler deviceHandler, int readerType) {
        readerConnectTimeout = 30_000;

        this.deviceHandler     = deviceHandler;
        autoConfigHandler = null;

        pendingReaderType = currentReaderType = ReaderType.AUTO_DETECT;
        // Unknown integers fall back to AUTO_DETECT, which makes connect() try the last used
        // reader.
        requestedReaderType = ReaderType.fromInteger(readerType, ReaderType.AUTO_DETECT);

        connectAttempts = 0;
        autoConfigRequested = false;
        notifyOnTimeout = false;
        enabled = true;
        connecting = false;

        swipeTimeoutDuration = -1;
        emvData = null;

        mainHandler = new Handler(Looper.getMainLooper());
        eventHandler = new ReaderEventHandler(this);

        commonInit(context);
    }

    /**
     * The constructor just initializes the handler and a main looper handler
     * @param context          the activity in which the Reader is initialized
     * @param deviceHandler    the class to deliver the connection events to
     * @param autoConfigHandler the class to handler the auto config events to
     */
    public Reader(Context context, CardFlightDeviceHandler deviceHandler, CardFlightAutoConfigHandler autoConfigHandler) {
        readerConnectTimeout = 30_000;

        this.deviceHandler     = deviceHandler;
        this.autoConfigHandler = autoConfigHandler;

        pendingReaderType = currentReaderType = requestedReaderType = ReaderType.AUTO_DETECT;

        connectAttempts = 0;
        autoConfigRequested = false;
        notifyOnTimeout = false;
        enabled = true;
        connecting = false;

        swipeTimeoutDuration = -1;
        emvData = null;

        mainHandler = new Handler(Looper.getMainLooper());
        eventHandler = new ReaderEventHandler(this);

        commonInit(context);
    }

    /**
     * The constructor just initializes the handler and a main looper handler
     * @param context          the activity in which the Reader is initialized
     * @param deviceHandler    the class to deliver the connection events to
     * @param autoConfigHandler the class to handler the auto config events to
     * @param readerType       the specified reader type that the auto-config is restricted to
     */
    public Reader(Context context, CardFlightDeviceHandler deviceHandler, CardFlightAutoConfigHandler autoConfigHandler, int readerType) {
        readerConnectTimeout = 30_000;

        this.deviceHandler     = deviceHandler;
        this.autoConfigHandler = autoConfigHandler;
        requestedReaderType     = ReaderType.fromInteger(readerType, ReaderType.AUTO_DETECT);

        pendingReaderType = currentReaderType = ReaderType.AUTO_DETECT;

        connectAttempts = 0;
        notifyOnTimeout = false;
        autoConfigRequested = false;
        enabled = true;
        connecting = false;

        swipeTimeoutDuration = -1;
        emvData = null;

        mainHandler = new Handler(Looper.getMainLooper());
        eventHandler = new ReaderEventHandler(this);

        commonInit(context);
    }

    /**
     * The constructor just initializes the handler and a main looper handler
     * @param context          the activity in which the Reader is initialized
     * @param deviceHandler    the class to deliver the connection events to
     * @param autoConfigHandler the class to handler the auto config events to
     * @param readerType       the specified reader type that the auto-config is restricted to
     * @param notifyOnTimeout  whether a timeout is reported when no reader is detected
     */
    public Reader(Context context, CardFlightDeviceHandler deviceHandler, CardFlightAutoConfigHandler autoConfigHandler, int readerType, boolean notifyOnTimeout) {
        readerConnectTimeout = 30_000;
        this.notifyOnTimeout = notifyOnTimeout;

        this.deviceHandler     = deviceHandler;
        this.autoConfigHandler = autoConfigHandler;
        requestedReaderType     = ReaderType.fromInteger(readerType, ReaderType.AUTO_DETECT);

        pendingReaderType = currentReaderType = ReaderType.AUTO_DETECT;

        connectAttempts = 0;
        autoConfigRequested = false;
        enabled = true;
        connecting = false;

        swipeTimeoutDuration = -1;
        emvData = null;

        mainHandler = new Handler(Looper.getMainLooper());
        eventHandler = new ReaderEventHandler(this);

        commonInit(context);
    }

    /**
     * This method safely initializes the 'instance' of the reader singleton.
     * @param context the context to initialize the reader with.
     * @return an instance of the singleton.
     */
    public static Reader getDefault(Context context) {
        if (instance == null) {
            synchronized (Reader.class) {
                if (instance == null) {
                    instance = new Reader(context);
                }
            }
        }

        return instance;
    }

    /**
     * Re/set device handler.
     * @param handler to be set.
     * @return this reader for call chaining.
     */
    public Reader setDeviceHandler(CardFlightDeviceHandler handler) {

        this.deviceHandler = handler;
        return this;
    }

    /**
     * Re/set autoconfig handler.
     * @param handler to be set
     * @return this reader for call chaining.
     */
    public Reader setAutoConfigHandler(CardFlightAutoConfigHandler handler) {

        this.autoConfigHandler = handler;
        return this;
    }

    /**
     * Stops the card reader and resets the singleton instance.
     */
    public static void tearDown() {

        if (instance != null) {

            instance.StopReader();
            instance = null;
        }
    }

    /**
     * Selects the application on the Walker reader.
     * @param application index of the application.
     */
    public static void selectApplication(int application) {
        walkerReader.selectApplication(application);
    }

    /**
     * Whether a reader has been set.
     * @return true when a reader is set, false for auto detect
     */
    public boolean hasReaderSelected() {
        return currentReaderType != ReaderType.AUTO_DETECT;
    }

    /**
     * Whether an auto config handler is set.
     * @return true if there is an auto config handler set.
     */
    public boolean hasAutoConfigHandler() {
        return autoConfigHandler != null;
    }

    /**
     * Initializes the reference to the Context and sets and registers headset receiver
     * @param context Provided context
     */
    private void commonInit(Context context) {

        Logger.logDebug("Reader: commonInit");

        // Keeps the application context so the long-lived singleton does not hold on to the
        // activity it was created from.
        this.context = context.getApplicationContext();

        headsetReceiver = createHeadsetReceiver();
        preferences = this.context.getSharedPreferences("com.cardflight.sdk", Context.MODE_PRIVATE);

        // Also runs applyAudioVolume(), which assigns audioManager. connect() and
        // isReaderAttached() dereference it, so this call must stay in the construction path.
        registerHeadsetReceiver();

        new Handler().postDelayed(new DelayedInitTask(this), 500);
    }

    /**
     * Connects to the attached reader, if any and no connection is in progress.
     */
    private synchronized void connect() {
        Logger.logDebug("Connecting...");

        if (enabled && audioManager.isWiredHeadsetOn() && !connecting) {

            connectAttempts = 0;

            // destroyReaders() clears connecting and pendingReaderType, so connecting is set only
            // after it.
            destroyReaders();

            connecting = true;

            if (requestedReaderType != ReaderType.AUTO_DETECT) {
                connectReaderType(requestedReaderType, autoConfigRequested);
            }
            else {
                //get last used reader if exists
                connectReaderType(getLastUsedReader(), autoConfigRequested);
            }

        }  else if (!audioManager.isWiredHeadsetOn()) {

            Logger.logDebug("Reader: connect: Cannot connect - No reader attached.");
            // Uses the same code 2 that readerDisconnected() sends.
            eventHandler.sendMessage(eventHandler.obtainMessage(2));
        }
        else {
            Logger.logDebug("Reader: connect: Cannot connect - Reader is already connecting...");
        }
    }

    private void connectReaderType(ReaderType type, boolean autoConfig) {

        switch (type) {

            // Auto detection always starts with the Rambler; deviceTimeout() then moves on to
            // Walker, then Shuttle.
            case AUTO_DETECT:
                tryRamblerReader(autoConfig);
                break;
            case SHUTTLE_READER:
                tryShuttleReader();
                break;
            case RAMBLER_READER:
                tryRamblerReader(autoConfig);
                break;
            case WALKER_READER:
                tryWalkerReader(autoConfig);
                break;
            default:
                break;
        }
    }


    /**
     * Sets the swipe timeout for the current reader
     *
     * @param duration The time in which the reader will wait for
     *                 a swipe before considering it timed out
     */
    public void setSwipeTimeoutDuration(int duration) {

        Logger.logDebug("Reader: setSwipeTimeoutDuration");

        // With no ready reader the duration is not stored at all. It is also not pushed to a
        // reader connected later.
        if (isReaderReady(true)) {

            swipeTimeoutDuration = duration;
            setReaderTimeoutDuration(currentReaderType);
        }
    }

    /**
     * Begin listening for a swipe on the current reader.
     */
    public void beginSwipe() {

        Logger.logDebug("Reader: beginSwipe");

        if (isReaderReady(true)) {
            switch (currentReaderType) {
                case AUTO_DETECT:
                    Logger.logDebug("No reader has been set");
                    readerDisconnected();
                    break;
                case SHUTTLE_READER:
                    Logger.logDebug("Shuttle is being used");
                    shuttleReader.cancel();
                    break;
                case RAMBLER_READER:
                    Logger.logDebug("Rambler is being used");
                    ramblerReader.startDetection();
                    break;
                case WALKER_READER:
                    Logger.logDebug("Walker is being used");
                    walkerReader.beginSwipe();
                    break;
                default:
                   break;
            }
        }
    }

    // Reports whether the object for the current type exists. With notifyFailure set, it also
    // sends code 2 when it does not, except for AUTO_DETECT, which fails silently.
    private boolean isReaderReady(boolean notifyFailure) {

        boolean isReady = true;

        switch (currentReaderType) {

            case AUTO_DETECT:
                isReady = false;
                notifyFailure = false;
                break;
            case SHUTTLE_READER:
                if (shuttleReader == null) {
                    isReady = false;
                }
                break;
            case RAMBLER_READER:
                if (ramblerReader == null) {
                    isReady = false;
                }
                break;
            case WALKER_READER:
                if (walkerReader == null) {
                    isReady = false;
                }
                break;
            default:
                isReady = false;
                break;

        }

        if (!isReady && notifyFailure) {
            eventHandler.sendMessage(eventHandler.obtainMessage(2));
        }

        return isReady;
    }

    /**
     * Enables the auto config process and connects to the attached reader.
     */
    public void startAutoConfigProcess() {

        Logger.logDebug("Reader: startAutoConfigProcess");

        // Stays true until readerDisconnected() clears it. It makes deviceTimeout() and connect()
        // pass autoConfig=true to each reader tried.
        autoConfigRequested = true;

        connect();
    }

    // Stateless: builds a fresh ConfigProfileResource each time and fetches through it.
    public static void loadReaderProfiles(Context context) {

        new ConfigProfileResource(context).fetchProfiles();

    }

    /**
     * Requests the reader info from the Walker reader.
     * @param handler of CardFlightReaderRequestHandler to return the reader info to.
     */
    public void getReaderInfo(CardFlightReaderRequestHandler handler) {
        // Does nothing for other reader types, so the handler then gets no callback.
        if (currentReaderType == ReaderType.WALKER_READER) {
            walkerReader.getReaderInfo(handler);
        }
    }

    /**
     * Returns the current connected reader name
     *
     * @return A string containing the name of the reader
     */
    public String getReaderName() { return currentReaderType.toString();  }

    /**
     * Returns the current connected reader public facing name
     *
     * @return A string containing the name of the reader
     */
    public String getReaderPublicName() { return currentReaderType.getPublicName(); }

    /**
     * Returns the current connected reader type
     *
     * @return A int containing the value of the readerType
     */
    public int getReaderType() { return currentReaderType.value; }

    /**
     * Destroys the readers and connects the specified reader type again
     */
    public void restartReader(ReaderType readerType) {

        Logger.logDebug("Reader: RestartReader(" + readerType.toString() + ")");

        destroyReaders();

        // Restarts without auto configuration, whatever was requested before.
        connectReaderType(readerType, false);
    }

    /**
     * Stops the reader(s) from continuously checking for audio/swipe data
     */
    public void StopReader() {

        Logger.logDebug("Reader: stopReader");

        // Safe to call more than once: unregisterHeadsetReceiver() swallows the error from a
        // receiver that is not registered.
        unregisterHeadsetReceiver();

        destroyReaders();

        // Nothing of a stopped reader starts detection again: its connect timer, a pending
        // DelayedInitTask (connect()) or a late deviceTimeout() (isReaderAttached()).
        enabled = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // The handler is notified before it is dropped, so it still gets this last event.
        if (deviceHandler != null) {
            deviceHandler.readerIsDisconnected();
        }

        deviceHandler = null;
        autoConfigHandler = null;
    }

    /**
     * Stops the currently initiated swipe without restarting the reader
     */
    public void StopSwipe() {

        Logger.logDebug("Reader: StopSwipe");

        if (isReaderReady(true)) {
            switch (currentReaderType) {

                case SHUTTLE_READER:
                    shuttleReader.resetAutoConfig();
                    break;
                case RAMBLER_READER:
                    ramblerReader.cancelOperation();
                    break;
                case WALKER_READER:
                    walkerReader.stopSwipe();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unregisters broadcast receiver and stops the current reader connection
     */
    public void destroy() {

        Logger.logDebug("Reader: destroy");

        StopReader();
    }

    /**
     * will retrieve the supported public key list for current reader. only work for Walker reader.
     * @param handler class to handle the CAPK list when received from reader.
     */
    public void getCapkList(CardFlightReaderRequestHandler handler) {

        Logger.logDebug("Reader: getCapkList");

        if (currentReaderType == ReaderType.WALKER_READER) {

            walkerReader.getCapkList(handler);
        }
    }

    /*
     *   ----------PRIVATE-HELPERS-----------
     */

    private void destroyReaders() {

        Logger.logDebug("Reader: destroyReaders");

        // stop and release the readers if any
        if (shuttleReader != null) {
            shuttleReader.stop();
            shuttleReader = null;
        }
        if (ramblerReader != null) {
            ramblerReader.disconnect();
            ramblerReader = null;
        }
        if (walkerReader != null) {
            walkerReader.destroy();
            walkerReader = null;
        }

        // Every try*Reader method calls this first, then sets pendingReaderType. Reversing that
        // order would lose the pending type.
        pendingReaderType = currentReaderType = ReaderType.AUTO_DETECT;
        connecting = false;

    }

    /**
     * Triggers the reader status to connecting and schedules the connection timeout
     */
    public void readerConnecting() {
        Logger.logDebug("Reader: readerConnecting");

        eventHandler.sendMessage(eventHandler.obtainMessage(0));

        // Cancelling both the Timer and its task leaves at most one connection timeout pending per
        // call.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        timer = new Timer();
        timerTask = new ConnectTimeoutTask(this);
        timer.schedule(timerTask, readerConnectTimeout);
    }


    public void readerConnected(ReaderType connectionType) {
        Logger.logDebug("Reader: readerConnected(" + connectionType.toString() + ")");

        connecting = false;

        // Only the first connection is adopted. A later connected event while a reader is set does
        // not change the current type.
        if (currentReaderType == ReaderType.AUTO_DETECT) {
            setReader(connectionType);
        }
    }

    /**
     * Notifies that the reader was disconnected and cancels the connection timeout.
     */
    public void readerDisconnected() {

        Logger.logDebug("Reader: readerDisconnected");

        eventHandler.sendMessage(eventHandler.obtainMessage(2));

        connecting = false;
        autoConfigRequested = false;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

    }

    /**
     * Called when the reader is ready to swipe the card
     */
    public void readyToSwipe() {

        Logger.logDebug("Reader: readyToSwipe");

        eventHandler.sendMessage(eventHandler.obtainMessage(3));
    }

    /**
     * Passes the card info on to the device handler
     *
     * @param card - The card object class created in the Reader adapter classes
     */
    public void swipeCompleted(Card card) {

        Logger.logDebug("Reader: swipeCompleted");

        eventHandler.sendMessage(eventHandler.obtainMessage(4, card));
    }

    /**
     * Notifies the device handler that the swipe failed
     */
    public void swipeFailed() {

        Logger.logDebug("Reader: swipeFailed");

        eventHandler.sendMessage(eventHandler.obtainMessage(5));
    }

    /**
     * Notifies the device handler that the swipe timed out
     */
    public void swipeTimeout() {

        Logger.logDebug("Reader: swipeTimeout");

        eventHandler.sendMessage(eventHandler.obtainMessage(6));
    }

    public void deviceNotSupported() {

        Logger.logDebug("Reader: deviceNotSupported");

        eventHandler.sendMessage(eventHandler.obtainMessage(7));
    }

    /**
     * Moves on to the next reader if one isn't detected
     */
    public void deviceTimeout() {

        // Order of checks: no headset or attempts used up stops the search; a selected reader
        // stops it too; notifyOnTimeout reports instead of trying more; otherwise the next type is
        // tried.
        Logger.logDebug("Reader: deviceTimeout");

        if (!isReaderAttached()) {
            // Attempts used up with the headset in and no reader adopted: reported once, as the
            // cleared pending type stops a later call from reporting it again.
            if (audioManager.isWiredHeadsetOn() && !hasReaderSelected() && pendingReaderType != ReaderType.AUTO_DETECT) {
                pendingReaderType = ReaderType.AUTO_DETECT;
                eventHandler.sendMessage(eventHandler.obtainMessage(8));
            }
            return;
        }

        if (hasReaderSelected()) {
            if (!isReaderAttached()) {
                eventHandler.sendMessage(eventHandler.obtainMessage(8));
            }
            return;
        }

        if (notifyOnTimeout) {
            eventHandler.sendMessage(eventHandler.obtainMessage(8));
            return;
        }

        if (autoConfigRequested) {

            // Auto-config rotation: Rambler, then Walker, then Shuttle, then Rambler again. A
            // pending AUTO_DETECT sends code 7, as deviceNotSupported() does.
            switch (pendingReaderType) {

                case AUTO_DETECT:
                    eventHandler.sendMessage(eventHandler.obtainMessage(7));
                    break;
                case SHUTTLE_READER:
                    tryRamblerReader(true);
                    break;
                case RAMBLER_READER:
                    tryWalkerReader(true);
                    break;
                case WALKER_READER:
                    tryShuttleReader();
                    break;
                default:
                    break;
            }
            return;
        }


        // Same rotation without auto config. A pending AUTO_DETECT falls through to the Rambler.
        switch (pendingReaderType) {

            case AUTO_DETECT:

                if (!isReaderAttached()) {

                    eventHandler.sendMessage(eventHandler.obtainMessage(8));
                }
              tryRamblerReader(false);
              break;
            case SHUTTLE_READER:
              tryRamblerReader(false);
              break;
            case RAMBLER_READER:
              tryWalkerReader(false);
              break;
            case WALKER_READER:
              tryShuttleReader();
              break;
        }

    }

    public void autoConfigUpdate(int progress) {

        Logger.logDebug("Reader: autoConfigUpdate(" + progress + ")");

        eventHandler.sendMessage(eventHandler.obtainMessage(9, progress));
    }

    /**
     * Notifies the client end that the auto config finished
     */
    public void autoConfigFinished() {

        Logger.logDebug("Reader: autoConfigFinished");

        eventHandler.sendMessage(eventHandler.obtainMessage(10));
    }

    public void autoConfigFailed() {
        Logger.logDebug("Reader: stopReader");

        if (hasReaderSelected()) {
            eventHandler.sendMessage(eventHandler.obtainMessage(11));
        }
        else if (pendingReaderType == ReaderType.AUTO_DETECT && !isReaderAttached()) {
            eventHandler.sendMessage(eventHandler.obtainMessage(11));
        }
        else {
            // Retries the same pending type with auto config instead of moving to the next one.
            connectReaderType(pendingReaderType, true);
        }
    }

    // With four ReaderType constants this turns false once connectAttempts reaches 4, ending the
    // rotation even with a headset plugged in; it is also false once StopReader() has run.
    private boolean isReaderAttached() {
        return enabled && audioManager.isWiredHeadsetOn() && connectAttempts != ReaderType.values().length;
    }

    private void tryWalkerReader(boolean autoConfig) {

        Logger.logDebug("Reader: tryWalkerReader(" + autoConfig + ")");

        destroyReaders();

        // Set after destroyReaders(), which resets the pending type.
        pendingReaderType = ReaderType.WALKER_READER;
        // The instance is static, so it replaces the Walker seen by getWalkerReader() too.
        walkerReader = new TransactionSession(context, autoConfig, this);
        walkerReader.start();
        // check the walker after 100ms
        Timer timerWalkerReader = new Timer();
        // The Timer is passed to the task along with the reader; its outcome is not checked here.
        timerWalkerReader.schedule(new WalkerCheckTask(this,timerWalkerReader),100);
    }


    private void tryRamblerReader(boolean autoConfig) {

        Logger.logDebug("Reader: tryRamblerReader");

        destroyReaders();

        pendingReaderType = ReaderType.RAMBLER_READER;

        //initialize ramblerReader and check to see if reader is active
        ramblerReader = new RamblerReader(context, this, autoConfig);

        ramblerReader.connect();

        // An inactive Rambler goes straight to deviceTimeout() on this call stack, so the next
        // reader is tried without waiting for the connection timer.
        if (ramblerReader.isReaderActive()) {
            Logger.logDebug("Reader: tryRamblerReader: checking rambler...");
            ramblerReader.requestKsn();
        }
        else {
            Logger.logDebug("Reader: tryRamblerReader: rambler not connected...");
            deviceTimeout();
        }
    }

    private void tryShuttleReader() {

        Logger.logDebug("Reader: tryShuttleReader");

        destroyReaders();

        pendingReaderType = ReaderType.SHUTTLE_READER;

        shuttleReader = new ShuttleReader(context, this);
        shuttleReader.start();
    }

    private void setReader(ReaderType readerType) {

        Logger.logDebug("Reader: setReader(" + readerType.toString()  + ")");

        // Switches on currentReaderType, which is still AUTO_DETECT when called from
        // readerConnected(). The reader type passed in is only logged.
        setReaderTimeoutDuration(readerType);

        switch (readerType) {

            case SHUTTLE_READER:
                Logger.logDebug("Reader: setReader: shuttle is set...");
                currentReaderType = ReaderType.SHUTTLE_READER;
                // Persisted so that a later connect() without a requested type starts with this
                // reader.
                saveLastUsedReader(ReaderType.SHUTTLE_READER);
                eventHandler.sendMessage(eventHandler.obtainMessage(1));
                break;
            case RAMBLER_READER:
                Logger.logDebug("Reader: setReader: rambler is set...");

                currentReaderType = ReaderType.RAMBLER_READER;
                saveLastUsedReader(ReaderType.RAMBLER_READER);
                eventHandler.sendMessage(eventHandler.obtainMessage(1));
                break;
            case WALKER_READER:
                Logger.logDebug("Reader: setReader: walker is set...");

                currentReaderType = ReaderType.WALKER_READER;
                saveLastUsedReader(ReaderType.WALKER_READER);
                eventHandler.sendMessage(eventHandler.obtainMessage(1));
                break;
            default:
                Logger.logDebug("Reader: setReader: no reader set...");

                // A type that is not a real reader clears all readers and the pending type.
                destroyReaders();

                currentReaderType = pendingReaderType = ReaderType.AUTO_DETECT;
                break;
        }

    }

    private void setReaderTimeoutDuration(ReaderType readerType) {
        Logger.logDebug("Reader: setReaderTimeoutDuration(" + readerType.toString() + ")");

        switch (currentReaderType) {

            case AUTO_DETECT:
                break;
            case SHUTTLE_READER:
                shuttleReader.setProgress(swipeTimeoutDuration);
                break;
            case RAMBLER_READER:
                ramblerReader.setTimeoutSeconds(swipeTimeoutDuration);
                break;
            case WALKER_READER:
                walkerReader.setSwipeTimeout(swipeTimeoutDuration);
                break;
        }
    }

    private ReaderType getLastUsedReader() {
        // A missing key and an unknown stored integer both give AUTO_DETECT.
        return ReaderType.fromInteger(preferences.getInt("LAST_USED_READER_KEY", ReaderType.AUTO_DETECT.value), ReaderType.AUTO_DETECT);
    }

    private void saveLastUsedReader(ReaderType readerType) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LAST_USED_READER_KEY", readerType.value);
        // apply() returns before the write reaches disk.
        editor.apply();
    }

    private void registerHeadsetReceiver() {

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

        context.registerReceiver(headsetReceiver, iFilter);

        applyAudioVolume();
    }

    private void applyAudioVolume() {

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        Logger.logDebug("Reader: SetAudioToMax: mode = " + audioManager.getMode() + ", mute = " + audioManager.isMicrophoneMute() + ", music active = " + audioManager.isMusicActive());

        // Sets the music and ring streams to their maximum, with no UI flags (0). It also
        // refreshes audioManager.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
    }

    private void unregisterHeadsetReceiver() {

        try {

            // Unregistering a receiver that is not registered throws IllegalArgumentException, for
            // example when StopReader() runs twice. That case is ignored silently.
            context.unregisterReceiver(headsetReceiver);

        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (IllegalArgumentException iae ) {

        }
    }

    private BroadcastReceiver createHeadsetReceiver() {

        return new AuxiliaryReceiver(this);
    }

    public void beginEMVTransaction(double amount, HashMap emvData) {
        Logger.logDebug("Reader: beginEMVTransaction(" + amount + ")");

        if ((currentReaderType == ReaderType.WALKER_READER) && (walkerReader != null)) {
            walkerReader.beginEMVTransaction(amount, emvData);
        } else if (deviceHandler != null) {
            deviceHandler.emvErrorResponse(CardFlightError.EMV_READER_NOT_CONNECTED);
        }
    }

    public void emvTransactionAmount(double amount) {
        Logger.logDebug("Reader: emvTransactionAmount(" + amount + ")");

        if (currentReaderType == ReaderType.WALKER_READER) {
            walkerReader.setTransactionAmount(amount);
        } else if (deviceHandler != null) {
            deviceHandler.emvErrorResponse(CardFlightError.EMV_READER_NOT_CONNECTED);
        }
    }

    public void emvProcessTransaction(boolean shouldDeclineTransaction) {
        Logger.logDebug("Reader: emvProcessTransaction(" + shouldDeclineTransaction + ")");
        // The handler gets PROCESSING before the reader check, so it can see PROCESSING followed
        // by an error.
        if (deviceHandler != null) {
            deviceHandler.emvMessage(CFEMVMessage.PROCESSING);
        }

        if (currentReaderType == ReaderType.WALKER_READER) {
          walkerReader.processTransaction(shouldDeclineTransaction);
        } else if (deviceHandler != null) {
          deviceHandler.emvErrorResponse(CardFlightError.EMV_READER_NOT_CONNECTED);
        }
    }

    /*
     *             WALKER READER LISTENER IMPLEMENTATION
     */

    @Override
    public void walkerDisconnected() {
        Logger.logDebug("Reader: walkerDisconnected");
        readerDisconnected();
    }

    @Override
    public void walkerCard(Card card){
        Logger.logDebug("Reader: walkerCard");
        swipeCompleted(card);
    }

    @Override
    public void walkerEMVError(CardFlightError error) {
        Logger.logDebug("Reader: walkerEMVError(" + error.toString() + ")");

        // Timeout and busy errors also move the connection search on. The handler still receives
        // the error afterwards.
        if (error == CardFlightError.DEVICE_TIMEOUT || error == CardFlightError.READER_BUSY) {
            deviceTimeout();
        }

        if (deviceHandler != null) {
            deviceHandler.emvErrorResponse(error);
        }
    }

    @Override
    public void walkerEMVRequestAmount(){
        Logger.logDebug("Reader: walkerEMVRequestAmount");
        if (deviceHandler != null) {
            deviceHandler.emvAmountRequested();
        }
    }

    @Override
    public void walkerEMVRequestSelectAID(ArrayList aidList) {
        Logger.logDebug("Reader: walkerEMVRequestSelectAID");
        if (deviceHandler != null) {
            deviceHandler.emvRequestApplicationSelection(aidList);
        }
    }

    @Override
    public void walkerEMVCard(String statusMessage, String ksn) {
        Logger.logDebug("Reader: walkerEMVCard");
        if (deviceHandler != null) {
          deviceHandler.emvCardResponse(statusMessage, ksn);
        }
    }

    @Override
    public boolean walkerAutoConfigPresent() {
        Logger.logDebug("Reader: walkerAutoConfigPresent");
        // The Walker uses this to learn whether auto-config events have a receiver.
        return autoConfigHandler != null;
    }

    @Override
    public void walkerReadyToSwipe() {
        Logger.logDebug("Reader: walkerReadyToSwipe");
        readyToSwipe();
    }

    @Override
    public void walkerAutoConfigUpdate(int percentage){
        Logger.logDebug("Reader: walkerAutoConfigUpdate(" + percentage + ")");
        autoConfigUpdate(percentage);
    }

    @Override
    public void walkerAutoConfigFinished() {
        Logger.logDebug("Reader: walkerAutoConfigFinished");
        autoConfigFinished();
    }

    @Override
    public void walkerAutoConfigFailed() {
        Logger.logDebug("Reader: walkerAutoConfigFailed");
        autoConfigFailed();
    }

    @Override
    public void walkerSerialNumber(String serialNumber) {
        Logger.logDebug("Reader: walkerSerialNumber("+serialNumber+")");
        // Written to the static field, so every instance and getWalkerReader() caller sees the
        // last value reported.
        Reader.serialNumber = serialNumber;

    }

    @Override
    public void walkerSwipeDetected() {
        Logger.logDebug("Reader: walkerSwipeDetected");
    }

    @Override
    public void walkerSwipeFailed() {
        Logger.logDebug("Reader: walkerSwipeFailed");
        swipeFailed();
    }

    @Override
    public void walkerSwipeTimeout(){
        Logger.logDebug("Reader: walkerSwipeTimeout");
        swipeTimeout();
    }

    @Override
    public void walkerBatteryLow(){
        Logger.logDebug("Reader: walkerBatteryLow");

        if ( deviceHandler != null ) {
            deviceHandler.readerBatteryLow();
        }
    }

    @Override
    public void walkerConnected(){
        Logger.logDebug("Reader: walkerConnected");
        readerConnected(ReaderType.WALKER_READER);
    }

    @Override
    public void walkerEMVDisplayMessage(CFEMVMessage message){
        Logger.logDebug("Reader: walkerEMVDisplayMessage(" + message.getMessage() + ")");
        if (deviceHandler != null) {
            deviceHandler.emvMessage(message);
        }
    }

    @Override
    public void walkerUpdateReaderState(WalkerReaderState state){
        Logger.logDebug("Reader: walkerUpdateReaderState(" + state.toString() + ")");
    }

    @Override
    public void walkerCAPKList(List capkList){
        Logger.logDebug("Reader: walkerCAPKList");
    }

    @Override
    public void walkerEMVCardRemoved() {
        Logger.logDebug("Reader: walkerEMVCardRemoved");
        if (deviceHandler != null) {
            deviceHandler.emvCardRemoved();
        }
    }

    @Override
    public void walkerDipDetected() {
        Logger.logDebug("Reader: walkerDipDetected");

        if (deviceHandler != null) {
            deviceHandler.emvCardDipped();
        }
    }

    @Override
    public void walkerEMVCardRequireDip() {
        Logger.logDebug("Reader: walkerEMVCardRequireDip");
        if (deviceHandler != null) {
            deviceHandler.emvMessage(CFEMVMessage.USE_CHIP_READER);
        }
    }

    @Override
    public void walkerTransactionResult(CFEMVMessage result, Charge charge, Boolean signatureRequired) {
        Logger.logDebug("Reader: walkerTransactionResult(" + result.toString() + ")");

        if (deviceHandler != null) {
            deviceHandler.emvTransactionResult(charge, signatureRequired, result);
        }
    }

    @Override
    public void walkerOnPowerDown(CFEMVTransactionState state) {
        Logger.logDebug("Reader: walkerOnPowerDown(" + state.toString() + ")");
        // Restarts only while waiting for a dip; other power-down states are only logged.
        if (state == CFEMVTransactionState.WAITING_FOR_DIP) {
            Logger.logDebug("Reader: walkerOnPowerDown: restarting reader");
            restartReader(ReaderType.WALKER_READER);
        }
    }
}
