/*
 * Adapts a ShuttleController's callbacks to a Reader listener and drives setup. start opens the
 * profile database, creates and initialises the controller, then either loads a saved profile or
 * copies and loads an XML config. The callbacks keep three flags, connected, autoConfigPending and
 * autoConfigFailed, which decide whether a problem starts auto config or is reported as an
 * unsupported device. start must run first, since it creates the controller and database the other
 * methods use.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ralnenor.models.Card;
import com.ralnenor.models.Reader;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.CardType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class ShuttleReader implements ReaderCallback {

    ShuttleController controller;
    private Context context;
    private Reader reader;
    private boolean connected;
    /**
     * Set by auto-config progress and cleared on connect, disconnect, a swipe timeout or a found
     * profile; while it is set, callbacks do not start a new auto config.
     */
    private boolean autoConfigPending;
    /**
     * Set when auto config fails or a profile is found; it then blocks every later auto-config
     * start, including the check inside startAutoConfig, and no method here clears it.
     */
    private boolean autoConfigFailed;
    /**
     * Written by ProfileLoadTask on a background thread after a successful load; onConnected reads
     * it to choose the stored compatibility value.
     */
    boolean profileLoaded;
    Profile profile;
    private ProfileDatabase profileDatabase;
    /**
     * Static, so it is shared by every instance; it holds the last framed command-7 payload
     * decoded as text.
     */
    public static String responseData = "";

    public ShuttleReader(Context context, Reader reader) {
        this.connected = false;
        this.autoConfigPending = false;
        this.profileLoaded = false;
        this.profile = null;
        this.controller = null;
        this.profileDatabase = null;
        this.context = context;
        this.reader = reader;
        this.autoConfigFailed = false;
    }

    public void cancel()
    {
        // Before a connection the controller is not asked to cancel; the listener is simply told
        // the reader disconnected.
        if (!this.connected) {
            this.reader.readerDisconnected();
        } else {
            this.controller.cancelOperation();
        }
    }

    public void setProgress(int progress) {

        if(connected)
        {
            controller.setProgress(progress);
        }
    }

    public void loadProfile() {
        Logger.logDebug("Loading profile from database");
        // An already set profile, such as one from onProfileFound, is kept; only otherwise is the
        // first stored profile fetched.
        if(profile == null && profileDatabase !=null) {
            this.profile = profileDatabase.getFirstProfile();
        }
        Logger.logDebug("Auto config profile is loading. Profile: " + this.profile);
        (new ProfileLoadTask(this)).execute(new ShuttleController[]{this.controller});
    }

    public void start() {
        // The database must open first, because the branch below asks it for stored profiles.
        this.setupProfileDatabase();
        this.controller = new ShuttleController(this, this.context);
        this.controller.enableAutoConfig(true);
        this.controller.setProgress(20);
        this.controller.init();
        ConfigProfile configProfile = new ConfigProfile(this.context);
        // An unsupported device reports deviceNotSupported, and compatibility mode with saved
        // profiles loads a profile. Every other supported case loads the XML config.
        if (configProfile.isShuttleSupported()) {
            if (configProfile.isShuttleCompatibilityMode()) {
                if(this.profileDatabase != null && this.profileDatabase.hasProfiles()) {
                    this.loadProfile();
                }
                else {
                    this.loadConfig();
                }
            } else {
                this.loadConfig();
            }
        } else {
            this.reader.deviceNotSupported();
        }

    }

    public void stop() {
        if (this.controller != null) {
            this.controller.close();
            this.controller.release();
            if(this.profileDatabase != null) {
                this.profileDatabase.close();
            }
        }

    }

    private void loadConfig() {
        String configFilePath = null;
        // Each getXmlFilePath call copies the resource to storage again. A null path, from a
        // failed copy, is passed on unchanged.
        if (this.fileExists(this.getXmlFilePath())) {
            configFilePath = this.getXmlFilePath();
        }

        Logger.logDebug("Config exists: " + this.fileExists(this.getXmlFilePath()));
        // On API levels above Honeycomb the load runs in a ConfigLoadTask, which calls
        // finishConfigLoad afterwards; otherwise it runs on the calling thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            (new ConfigLoadTask(this, configFilePath)).execute(new ShuttleController[]{this.controller});
        } else {
            Logger.logDebug("Loading config in foreground");
            this.controller.setConfigPath(configFilePath);
            this.controller.startConfigLoad(true);
        }

    }

    @Override
    public void onCardData(byte flagOfCardData, byte[] cardData) {
        Card card = null;
        try {
            // Parse errors, such as a too-short field, are caught here and become a null card,
            // which the listener sees as a failed swipe.
            card = this.parseCard(flagOfCardData, cardData);
        } catch (Exception e) {
            Logger.logDebug("onReceiveMsgCardData crash, cardData: " + cardData.toString() + ", flagOfCardData: " + flagOfCardData);
            e.printStackTrace();
        }

        if (card == null) {
            this.reader.swipeFailed();
        } else {
            this.reader.swipeCompleted(card);
        }

    }

    @Override
    public void onCalibrate() {
        Logger.logDebug("onReceiveMsgToCalibrateReader called!");
        // This guard repeats in onTimeout, getUserGrant and onFailureInfo: auto config starts only
        // with a handler, and only when it is neither running nor already failed.
        if (this.reader.hasAutoConfigHandler() && !this.autoConfigPending && !this.autoConfigFailed) {
            this.startAutoConfig();
        } else {
            this.reader.deviceNotSupported();
        }

    }

    @Override
    public void onConnected() {
        Logger.logDebug("onReceiveMsgConnected");
        this.connected = true;
        this.autoConfigPending = false;
        this.reader.readerConnected(ReaderType.SHUTTLE_READER);
        SharedPreferences prefs = this.context.getSharedPreferences("com.cardflight.sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        // Stores 2 when the profile task succeeded and 1 otherwise; apply updates memory at once
        // and writes to disk asynchronously.
        if (this.profileLoaded) {
            editor = prefs.edit();
            editor.putInt("shuttle_compatibility", 2);
            editor.apply();
        } else {
            editor = prefs.edit();
            editor.putInt("shuttle_compatibility", 1);
            editor.apply();
        }

    }

    @Override
    public void onDisconnected() {
        Logger.logDebug("onReceiveMsgDisconnected");
        this.connected = false;
        this.autoConfigPending = false;
        this.reader.readerDisconnected();
    }

    @Override
    public void onTimeout(String error) {
        Logger.logDebug("onReceiveMsgTimeout : " + error);
        // Matches are checked in order and the first wins, so a message containing both "Timeout
        // error" and "swipe card" only reports deviceTimeout.
        if (error.contains("Timeout error")) {
            this.reader.deviceTimeout();
        } else if (error.contains("swipe card")) {
            // A swipe timeout during auto config counts as auto-config failure, and sets the
            // failed flag so auto config is not retried.
            if (this.autoConfigPending && this.reader.hasAutoConfigHandler()) {
                Logger.logDebug("Reader calls autoConfigFailed();");
                this.autoConfigPending = false;
                this.autoConfigFailed = true;
                this.reader.autoConfigFailed();
            } else {
                this.reader.swipeTimeout();
            }
        } else if (error.contains("Auto Config")) {
            this.autoConfigFailed = true;
            this.reader.autoConfigFailed();
        } else if (this.reader.hasAutoConfigHandler() && !this.autoConfigPending && !this.autoConfigFailed) {
            this.startAutoConfig();
        } else {
            this.reader.deviceNotSupported();
        }

    }

    @Override
    public void onConnecting() {
       Logger.logDebug("onReceiveMsgToConnect");
    }

    @Override
    public void onSwipeCard() {
        Logger.logDebug("onReceiveMsgToSwipeCard");
        this.reader.readyToSwipe();
    }

    @Override
    public boolean getUserGrant(int type, String data) {
        Logger.logDebug("getUserGrant(): type: " + type + " message: " + data);
        // Types 0, 2 and 4 are granted. Types 1 and 3 are refused and either start auto config or
        // report an unsupported device. Any other type is refused with no other action.
        switch(type) {
            case 0:
            case 2:
            case 4:
                return true;
            case 1:
                if(this.reader.hasAutoConfigHandler() && !this.autoConfigPending && !this.autoConfigFailed) {
                    this.startAutoConfig();
                    return false;
                }

                this.reader.deviceNotSupported();
                return false;
            case 3:
                if(this.reader.hasAutoConfigHandler() && !this.autoConfigPending && !this.autoConfigFailed) {
                    this.startAutoConfig();
                    return false;
                }

                this.reader.deviceNotSupported();
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onFailureInfo(int code, String message) {
        Logger.logDebug("onReceiveMsgFailureInfo: " + message);
        // A stored profile is preferred over auto config, which in turn is preferred over
        // reporting an unsupported device.
        if(this.profileDatabase != null && this.profileDatabase.hasProfiles()) {
            this.loadProfile();
        }
        else
        {
            if(this.reader.hasAutoConfigHandler() && !this.autoConfigPending && !this.autoConfigFailed) {
                this.startAutoConfig();
            } else {
                this.reader.deviceNotSupported();
            }
        }
    }

    @Override
    public void onCommandResult(int commandId, byte[] data) {
        Logger.logDebug("onReceiveMsgCommandResult called. commandId: " + commandId);
        // Payload sits between two leading framing bytes (0x06 0x02) and two trailing ones (0x03, last byte)
        if (commandId == 7 && data != null && data.length >= 4 && 6 == data[0] && 2 == data[1] && 3 == data[data.length - 2]) {
            // Copies data.length - 4 bytes from index 2; a 10-byte frame yields indices 2 to 7,
            // six bytes, dropping the 0x03 and the final byte.
            byte[] temp = new byte[data.length - 4];
            System.arraycopy(data, 2, temp, 0, data.length - 4);
            // Decoded with the platform default charset, replacing the previous value; other
            // command IDs or unmatched frames leave it unchanged.
            responseData = new String(temp);
        }

    }

    // Track fields are separated by '^': number, name (LAST/FIRST), expiry (YYMM)
    private Card parseCard(byte flagOfCardData, byte[] cardData) {
        // Returns null when there are fewer than three fields. A first field shorter than 16
        // characters, or a non-numeric expiry, throws instead, and onCardData turns that into a
        // failed swipe.
        Object cardStr = null;
        // The masked bit is either 0 or 4 and both branches decode the bytes the same way, so
        // cardStr is never null below.
        int cardSrc = flagOfCardData & 4;
        if (cardSrc == 0) {
            cardStr = new String(cardData);
        }

        if (cardSrc == 4) {
            cardStr = new String(cardData);
        }

        byte[] origCardData = new byte[cardData.length];
        System.arraycopy(cardData, 0, origCardData, 0, cardData.length);
        String[] arr = ((String)cardStr).split("\\^");
        if (arr.length < 3) {
            return null;
        } else {
            int idx = arr[0].length();
            // Characters 12 to 15 of the first field form the type label passed to
            // CardType.fromLabel; the last four characters become last4.
            String cardTypeLabel = arr[0].substring(12, 16);
            String last4 = arr[0].substring(idx - 4, idx);
            String cardNum = "**** **** ****" + last4;
            String[] cardholder_name = arr[1].split("/");
            StringBuilder sb = new StringBuilder(cardholder_name.length);

            // Name parts are appended in reverse, each followed by a space, so "A/B" becomes "B A
            // " with a trailing space.
            for(int i = cardholder_name.length - 1; i > -1; --i) {
                sb.append(cardholder_name[i]);
                sb.append(" ");
            }

            // The first two characters of the expiry field give the year and the next two the
            // month; Integer.valueOf drops a leading zero.
            String expDate = arr[2].substring(0, 4);
            Integer expMonth = Integer.valueOf(expDate.substring(2, 4));
            Integer expYear = Integer.valueOf(expDate.substring(0, 2));
            boolean isDebitCard = false;
            Card card = new Card(cardNum, expMonth, expYear, "", sb.toString(), last4, CardType.fromLabel(cardTypeLabel), isDebitCard);
            card.setCardDataFromBytes(origCardData);
            return card;
        }
    }

    private String getXmlFilePath() {
        Logger.logDebug("ShuttleReader: getXMLFileFromRaw() called");
        String filePath = null;

        try {
            // The raw resource is looked up by name at runtime; if it is absent, openRawResource
            // throws and the method returns null.
            InputStream inputStream = this.context.getResources().openRawResource(this.context.getResources().getIdentifier("raw/cardflight", "raw", this.context.getPackageName()));
            // available() sizes the buffer for a single read. The old copy is deleted before the
            // new one is written to private storage.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            this.context.deleteFile("cardflight.xml");
            FileOutputStream fos = this.context.openFileOutput("cardflight.xml", Context.MODE_PRIVATE);
            fos.write(buffer);
            fos.close();
            File dir = this.context.getFilesDir();
            String parent = dir.getParent();
            // Parent plus directory name rebuilds the files directory path, so the result points
            // at the file just written.
            parent = parent + File.separator + dir.getName();
            filePath = parent + File.separator + "cardflight.xml";
        } catch (Exception e) {
            Logger.logDebug("GetXML Error :" + e.getLocalizedMessage());
            filePath = null;
        }

        return filePath;
    }
    private boolean fileExists(String filename) {
        return filename != null && (new File(filename)).exists();
    }

    private void startAutoConfig() {
        // This checks the handler and the failed flag but not autoConfigPending; the callers check
        // that themselves.
        if(this.reader.hasAutoConfigHandler() && !this.autoConfigFailed) {
            Logger.logDebug("Starting AutoConfigProcess");
            String fileName = this.getAutoConfigFilePath();
            if(!this.fileExists(fileName)) {
                fileName = null;
            }

            Logger.logDebug("AutoConfigProcess filename: " + fileName);
            this.controller.startAutoConfig(fileName, true);
        } else {
            Logger.logDebug("Unable to start AutoConfigProcess -- AutoConfigHanlder not configured");
        }

    }

    @Override
    public void onAutoConfigProgress(int progress) {
        Logger.logDebug("onReceiveMsgAutoConfigProgress 1: " + progress);
        // Marks auto config as running, which stops callbacks from starting another and makes a
        // swipe timeout count as auto-config failure.
        this.autoConfigPending = true;
        this.reader.autoConfigUpdate(progress);
    }

    @Override
    public void onProfileFound(Profile p) {
        Logger.logDebug("A profile has been found, trying to connect...");
        this.autoConfigPending = false;
        this.profile = p;
        this.profileDatabase.saveProfile(p);
        this.profileDatabase.flush();
        // Setting the failed flag after success blocks any further auto config once a profile
        // exists.
        this.autoConfigFailed = true;
        // Because profile is now set, loadProfile skips the database lookup; autoConfigFinished is
        // sent before that background load completes.
        this.loadProfile();
        this.reader.autoConfigFinished();
    }

    @Override
    public void onIdle() {
    }

    private void setupProfileDatabase() {
        Logger.logDebug("Setting up ProfileDatabase...");
        this.profileDatabase = new ProfileDatabase(this.context);
        this.profileDatabase.open();
    }

    private String getAutoConfigFilePath() {
        return this.getXmlFilePath();
    }

    public void resetAutoConfig() {
        // The controller is reset only while connected; the auto-config flags are left as they
        // are.
        if(this.connected) {
            this.controller.reset();
        }

    }
}
