package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Stand-in for the Shuttle reader maker's audio-jack controller library. The Shuttle in the jack
 * answers only to the audio profile whose baud rate is {@link #plugged} (0: none plugged in). The
 * config file (raw resource "cardflight") lists profiles: the config load tries the first,
 * auto-config tries each in turn. A card is swiped on it with {@link #swipe(String)}, which hands
 * the reader's serial number and the track read by the head to ReaderCallback.
 */
public class ShuttleController {

    /** Baud rate the plugged-in Shuttle talks at on this phone; 0 when no Shuttle is plugged in. */
    public static int plugged;

    /** The Shuttle's serial number, which heads the data it hands over for each card. */
    private static final String SERIAL = "SH00012345";

    private static ShuttleController current;

    private final ReaderCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable swipeTimeout = new Runnable() {
        @Override
        public void run() {
            waitingForSwipe = false;
            callback.onTimeout("Timeout waiting to swipe card");
        }
    };
    private String configPath;
    private Profile profile;
    private boolean connected;
    /** Set by close(); once closed, no profile is tried, so nothing connects or auto-configures. */
    private boolean closed;
    private boolean waitingForSwipe;
    private int swipeTimeoutSeconds;

    public ShuttleController(ReaderCallback callback, Context context) {
        this.callback = callback;
        current = this;
    }

    public void enableAutoConfig(boolean enable) {
    }

    /** The swipe timeout in seconds. */
    public void setProgress(int seconds) {
        swipeTimeoutSeconds = seconds;
    }

    public void init() {
        callback.onConnecting();
    }

    public void setConfigPath(String path) {
        configPath = path;
    }

    /** Reads the config file; runs off the main thread. */
    public void startConfigLoad(boolean load) {
        ArrayList<Profile> profiles = readProfiles(configPath);
        profile = profiles.isEmpty() ? null : profiles.get(0);
    }

    /** Tries the profile read by startConfigLoad(). */
    public void finishConfigLoad() {
        tryProfile();
    }

    public void loadProfile(Profile p) {
        profile = p;
        handler.post(new Runnable() {
            @Override
            public void run() {
                tryProfile();
            }
        });
    }

    public void startAutoConfig(String path, boolean start) {
        ArrayList<Profile> profiles = readProfiles(path);
        for (int i = 0; i < profiles.size(); i++) {
            callback.onAutoConfigProgress(i * 100 / profiles.size());
            if (plugged != 0 && profiles.get(i).getBaudRate() == plugged) {
                callback.onProfileFound(profiles.get(i));
                return;
            }
        }
        callback.onTimeout("Auto Config found no working profile");
    }

    /** Starts waiting for a swipe. */
    public void cancelOperation() {
        reset();
        waitingForSwipe = true;
        if (swipeTimeoutSeconds > 0) {
            handler.postDelayed(swipeTimeout, swipeTimeoutSeconds * 1000L);
        }
        callback.onSwipeCard();
    }

    /** Stops waiting for a swipe. */
    public void reset() {
        handler.removeCallbacks(swipeTimeout);
        waitingForSwipe = false;
    }

    public void close() {
        closed = true;
        reset();
        if (connected) {
            connected = false;
            callback.onDisconnected();
        }
    }

    public void release() {
        if (current == this) {
            current = null;
        }
    }

    /**
     * A card swiped on the Shuttle, given as its track 1; ignored unless it waits for a swipe. The
     * data handed over is the serial number followed by the track, so characters 12-15 are the
     * card number's first four digits.
     */
    public static void swipe(String track1) {
        ShuttleController reader = current;
        if (reader != null && reader.waitingForSwipe) {
            reader.reset();
            reader.callback.onCardData((byte) 0, (SERIAL + track1).getBytes());
        }
    }

    private void tryProfile() {
        if (closed) {
            return;
        } else if (plugged == 0) {
            callback.onTimeout("Timeout error");
        } else if (profile == null || profile.getBaudRate() != plugged) {
            callback.onCalibrate();
        } else {
            connected = true;
            callback.onConnected();
        }
    }

    // Each <profile> element of the config file, its attributes named as in the server's profiles.
    private static ArrayList<Profile> readProfiles(String path) {
        ArrayList<Profile> profiles = new ArrayList<Profile>();
        try (InputStream in = new FileInputStream(path)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("profile")) {
                    Profile p = new Profile();
                    p.setInputFrequency(Integer.parseInt(parser.getAttributeValue(null, "input_frequency")));
                    p.setOutputFrequency(Integer.parseInt(parser.getAttributeValue(null, "output_frequency")));
                    p.setBaudRate(Integer.parseInt(parser.getAttributeValue(null, "baud_rate")));
                    profiles.add(p);
                }
            }
        } catch (Exception ex) {
            profiles.clear();
        }
        return profiles;
    }
}
