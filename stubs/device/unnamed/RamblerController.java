package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Rambler reader maker's audio-jack decoder library. The Rambler in the jack is
 * {@link #plugged}; a card is swiped on it with {@link #swipe(String)}, which reads track 1 the way
 * the reader's head does and hands RamblerListener the masked number, name, expiry, and the tracks
 * encrypted under the reader's key with the key serial number (KSN) of that swipe.
 */
public class RamblerController {

    /** Whether a Rambler is plugged into the audio jack. */
    public static boolean plugged;

    private static RamblerController current;
    /** Swipe timeout of the decoder, in milliseconds. */
    private static final long SWIPE_TIMEOUT_MILLIS = 30_000;
    private static final byte[] READER_KEY = "RAMBLER-READER-DATA-KEY!".getBytes();
    private static int swipeCounter;

    private final RamblerListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            state = RamblerState.STATE_IDLE;
            listener.onTimeout();
        }
    };
    private RamblerState state = RamblerState.STATE_IDLE;

    public RamblerController(Context context, RamblerListener listener) {
        this.listener = listener;
        current = this;
    }

    public void setDetectDeviceChange(boolean detect) {
    }

    public RamblerState getState() {
        return state;
    }

    public boolean isDevicePresent() {
        return plugged;
    }

    public void getKsn() {
        listener.onKsnReceived(plugged ? ksn() : "");
    }

    public void startSwipe() {
        state = RamblerState.STATE_WAITING_FOR_SWIPE;
        handler.postDelayed(timeout, SWIPE_TIMEOUT_MILLIS);
        listener.onWaitingForSwipe();
    }

    public void stopSwipe() {
        handler.removeCallbacks(timeout);
        state = RamblerState.STATE_IDLE;
    }

    public void release() {
        stopSwipe();
        if (current == this) {
            current = null;
        }
    }

    /**
     * A card swiped on the Rambler, given as its track 1 ("%B" number "^" LAST/FIRST "^" YYMM ...).
     * Nothing happens unless the reader is waiting for a swipe.
     */
    public static void swipe(String track1) {
        RamblerController reader = current;
        if (reader == null || reader.state != RamblerState.STATE_WAITING_FOR_SWIPE) {
            return;
        }
        reader.stopSwipe();
        reader.listener.onSwipeDetected();
        String[] fields = track1.split("\\^");
        if (!track1.startsWith("%B") || fields.length < 3 || fields[0].length() < 14 || fields[2].length() < 4) {
            reader.listener.onDecodeError(DecodeError.DECODE_SWIPE_FAIL);
            return;
        }
        swipeCounter++;
        String pan = fields[0].substring(2);
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("maskedPAN", pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "X") + pan.substring(pan.length() - 4));
        result.put("cardholderName", fields[1]);
        result.put("expiryDate", fields[2].substring(0, 4));
        result.put("ksn", ksn());
        result.put("encTracks", encrypt(track1));
        reader.listener.onDecodeCompleted(result);
    }

    // Key serial number: the reader's serial followed by its swipe counter.
    private static String ksn() {
        return String.format(Locale.US, "FFFF9876543210E%05X", swipeCounter);
    }

    private static String encrypt(String tracks) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(READER_KEY, "DESede"));
            return HexUtils.toHex(cipher.doFinal(tracks.getBytes()));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
