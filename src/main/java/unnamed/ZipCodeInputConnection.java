/*
 * Wraps the zip field's input connection so that a backspace at the very start of the field steps
 * back instead of deleting. Single-char soft-keyboard deletions are routed through the same key
 * handling.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.ralnenor.views.ZipCodeEditText;

public class ZipCodeInputConnection extends InputConnectionWrapper {
    final ZipCodeEditText zipCodeEditText;

    public ZipCodeInputConnection(ZipCodeEditText zipCodeEditText, InputConnection target, boolean mutable) {
        super(target, mutable);
        this.zipCodeEditText = zipCodeEditText;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            final int expirationStart = zipCodeEditText.getSelectionStart();
            // At cursor 0 the key is not forwarded and false is returned; the listener's
            // onBackFromCvv is signalled instead.
            if (expirationStart == 0) {
                ZipCodeEditText.getCardEntryListener(zipCodeEditText).onBackFromCvv();
            } else {
                handled = super.sendKeyEvent(event);
            }
        } else {
            handled = super.sendKeyEvent(event);
        }
        return handled;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        if (beforeLength == 1 && afterLength == 0) {
            // Deleting one char before the cursor is replayed as a DEL down and up. Because &&
            // short-circuits, at cursor 0 the down returns false, no up is sent, and false comes
            // back.
            return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        } else {
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
