/*
 * Drives an audio-jack card reader through a RamblerController and reports its events to a shared
 * Reader. connect creates the controller and resets the KSN retry count, and disconnect stops and
 * releases it. Controller callbacks arrive through the RamblerListener methods: a KSN becomes
 * readerConnected, and a decoded swipe becomes a Card whose card data packs the KSN and encrypted
 * tracks. An optional timeout in seconds is enforced by RamblerTimeoutTimer. Its countdown lives
 * in remainingSeconds, so it carries over when the swipe restarts after the controller's own
 * timeouts.
 */
package unnamed;

import android.content.Context;
import android.os.CountDownTimer;

import com.ralnenor.models.Card;
import com.ralnenor.models.Reader;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.CardType;

import java.util.HashMap;

@SuppressWarnings("unused")
public final class RamblerReader implements RamblerListener {

    final Reader reader;
    private final Context context;
    /**
     * The KSN request is tried 12 times with repeat, otherwise 5.
     */
    private final int maxAttempts;
    private int attempts;
    private RamblerController connection;
    private CountDownTimer timer;
    /**
     * -1 means no custom timeout, and the controller's own timeout then goes straight to
     * swipeTimeout.
     */
    private int pendingTimeout = -1;
    /**
     * Package-visible so that RamblerTimeoutTimer can lower it on each tick.
     */
    int remainingSeconds = -1;

    public RamblerReader(Context aContext, Reader aReader, boolean repeat) {

        context = aContext;
        reader = aReader;

        if (repeat) {
            maxAttempts = 12;
        } else {
            maxAttempts = 5;
        }
    }

    public void startDetection() {

        // connection is used without a null check, so connect must have run first.
        if (connection.isDevicePresent()) {
            startIfIdle(true);
        } else {
            reader.readerDisconnected();
        }
    }

    public boolean isReaderActive() {

        return connection != null && connection.isDevicePresent();
    }

    public void setTimeoutSeconds(int seconds) {

        pendingTimeout = seconds;
    }

    /**
     * Synchronized so that retries from different threads count attempts consistently. With
     * maxAttempts 5, calls 1 to 5 ask the controller and the sixth reports deviceTimeout. It also
     * reports deviceTimeout when connection is null.
     */
    public synchronized void requestKsn() {

        Logger.logDebug("getKsn attempt: " + attempts);
        if (reader != null) {
            if (connection != null && attempts < maxAttempts) {
                attempts++;
                connection.getKsn();
            } else {
                reader.deviceTimeout();
            }
        }
    }

    public void connect() {

        attempts = 0;
        connection = new RamblerController(context, this);
        connection.setDetectDeviceChange(false);
        // A controller that is not idle is stopped so that startIfIdle can later begin a fresh
        // swipe.
        if (connection.getState() != RamblerState.STATE_IDLE)
            connection.stopSwipe();
    }

    public void disconnect() {

        if (connection != null) {
            if (connection.getState() != RamblerState.STATE_IDLE) {
                try {
                    connection.stopSwipe();
                } catch (Exception ex) {
                    //ignore
                }
            }
            // The timer is cancelled before release so its onFinish cannot report a swipe timeout
            // after disconnecting.
            cancelTimeout();
            connection.release();
            // With connection null, isReaderActive returns false and requestKsn reports
            // deviceTimeout.
            connection = null;
        }
    }

    /**
     * Build Card from the decoded swipe values.
     *
     * @param result Map of values from the card swipe.
     * @return CardFlight Card representation of swiped card.
     */
    static Card buildCard(HashMap result) {

        String maskedPAN = (String) result.get("maskedPAN");
        final String cardExpiryDate = (String) result.get("expiryDate");
        final String encTracks = (String) result.get("encTracks");

        String cardholderName = (String) result.get("cardHolderName");
        if (cardholderName == null) {
            cardholderName = (String) result.get("cardholderName");
        }

        if (cardholderName != null) {
            cardholderName = cardholderName.trim();
        }

        String ksn = (String) result.get("ksn");
        // The first four characters of maskedPAN serve as the BIN. A missing or short value
        // throws, and onDecodeCompleted turns that into swipeFailed.
        String bin = maskedPAN.substring(0, 4);

        String lastFour = maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length());
        maskedPAN = "**** **** ****" + lastFour;

        // expiryDate is read as YYMM: "2712" gives year 27 and month 12.
        Integer monthInt = Integer.valueOf(cardExpiryDate.substring(2, 4));
        Integer yearInt = Integer.valueOf(cardExpiryDate.substring(0, 2));
        Card newCard = new Card(maskedPAN, monthInt, yearInt, "", cardholderName, lastFour,
                CardType.fromBin(bin), false);
        newCard.setCardData(buildTrackData(ksn, encTracks));

        return newCard;
    }

    // "45", then the KSN length as two hex digits, the KSN and the encrypted tracks.
    private static String buildTrackData(String ksn, String encTracks) {

        StringBuilder data = new StringBuilder("45");

        // A 20-character KSN gives "14", so the data starts "4514"; a length of 10 gives "a",
        // which is padded to "0a".
        String sizeHex = Integer.toHexString(ksn.length());
        if (sizeHex.length() == 1) {
            sizeHex = "0" + sizeHex;
        }
        data.append(sizeHex).append(ksn).append(encTracks);

        return data.toString();
    }

    /**
     * RamblerListener Implementation
     */

    @Override
    public void onKsnReceived(String ksn) {
        Logger.logDebug("RamblerReader getKsn: " + ksn);
        if (ksn == null || ksn.isEmpty() || reader == null) {
            // A null or empty KSN is requested again until the attempts run out.
            requestKsn();
        } else {
            reader.readerConnected(ReaderType.RAMBLER_READER);
        }
    }

    @Override
    public void onSwipeDetected() {
        Logger.logDebug("RamblerReader swipe detected");
    }

    @Override
    public void onDecodeCompleted(HashMap result) {

        Logger.logDebug("RamblerReader decode completed");
        if (reader == null) {
            Logger.logDebug("RamblerReader mReader is null");
        } else {
            try {
                Card newCard = buildCard(result);
                if (newCard == null) {
                    reader.swipeFailed();
                } else {
                    reader.swipeCompleted(newCard);
                }
            } catch (Exception ex) {
                Logger.logDebug("Exception caught: " + ex.getLocalizedMessage());
                reader.swipeFailed();
            }
        }
    }

    @Override
    public void onDecodeError(DecodeError error) {

        if (error != null) {
            Logger.logDebug("RamblerReader decode error:" + error.toString());
        }
        if (reader == null) {
            Logger.logDebug("RamblerReader mReader is null");
        } else {
            reader.swipeFailed();
            // After the failure is reported, the swipe restarts so the card can be tried again.
            connection.startSwipe();
        }
    }

    @Override
    public void onReaderError(String error) {
        Logger.logDebug("RamblerReader error: " + error);
        if (reader == null) {
            Logger.logDebug("RamblerReader mReader is null");
        } else if (error.equalsIgnoreCase("record failed")) {
            reader.deviceTimeout();
        }
    }

    @Override
    public void onInterrupted() {
        Logger.logDebug("RamblerReader interrupted");
    }

    @Override
    public void onNoDeviceDetected() {
        Logger.logDebug("RamblerReader no device detected");
        if (reader == null) {
            Logger.logDebug("RamblerReader mReader is null");
        } else {
            reader.swipeTimeout();
        }
    }

    @Override
    public void onTimeout() {
        // With no custom timeout, the controller's timeout ends the swipe. With one, the swipe
        // restarts without resetting the countdown: if 30 s were set and 12 ticks have passed, the
        // new timer runs 18 s.
        if (pendingTimeout == -1) {
            Logger.logDebug("RamblerReader timeout");
            if (reader == null) {
                Logger.logDebug("RamblerReader mReader is null");
            } else {
                reader.swipeTimeout();
            }
        } else {
            startIfIdle(false);
        }
    }

    @Override
    public void onWaitingForSwipe() {
        Logger.logDebug("RamblerReader waiting for swiped card");
        if (reader == null) {
            Logger.logDebug("RamblerReader mReader is null");
        } else {
            reader.readyToSwipe();
        }
    }

    @Override
    public void onWaitingForDevice() {
        Logger.logDebug("RamblerReader waiting for device");
    }

    @Override
    public void onDevicePluggedIn() {
        Logger.logDebug("RamblerReader device plugged in");
    }

    @Override
    public void onDeviceUnplugged() {
        Logger.logDebug("RamblerReader device unplugged");
        if (reader == null) {
            Logger.logDebug("RamblerReader mReader is null");
        } else {
            reader.readerDisconnected();
            // Stopping and cancelling happen only while a swipe is running.
            if (connection.getState() != RamblerState.STATE_IDLE) {
                connection.stopSwipe();
                cancelTimeout();
            }
        }
    }

    private void startIfIdle(boolean reset) {

        // Does nothing unless the controller is idle, so a running swipe and its timer are not
        // restarted.
        if (connection.getState() == RamblerState.STATE_IDLE) {
            Logger.logDebug("RamblerReader device plugged in: starting reader");
            connection.startSwipe();

            if (pendingTimeout != -1) {
                startTimeout(reset);
            }
        }
    }

    public void cancelOperation() {

        if (connection != null) {
            if (connection.getState() != RamblerState.STATE_IDLE) {
                connection.stopSwipe();
                cancelTimeout();
            }
        }
    }

    private void startTimeout(boolean reset) {

        cancelTimeout();
        if (reset) {
            // reset true starts again from the full pendingTimeout; false continues from whatever
            // remainingSeconds is left.
            remainingSeconds = pendingTimeout;
        }
        // The timer runs remainingSeconds * 1000 ms with 1 s ticks; the old timer was cancelled
        // first, so only one countdown runs.
        timer = new RamblerTimeoutTimer(this,
                remainingSeconds * 1000, 1000).start();
    }

    private void cancelTimeout() {

        if (timer != null) {
            timer.cancel();
        }
    }
}
