package unnamed;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.ralnenor.views.ExpirationEditText;

/**
 * Wraps the keyboard connection so backspace can step over the slash. At the start of the field,
 * backspace returns to the card number.
 */
public class ExpirationInputConnection extends InputConnectionWrapper {
    final ExpirationEditText expirationEditText;

    public ExpirationInputConnection(ExpirationEditText expirationEditText, InputConnection target, boolean mutable) {
        super(target, mutable);
        this.expirationEditText = expirationEditText;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        // Acts only on key down, so one press is handled once although down and up both arrive.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            handleDeleteKey();
        }
        return super.sendKeyEvent(event);
    }

    /**
     * Handle backspace press to delete the slash and get to previous field intelligently
     */
    private void handleDeleteKey() {
        final int expirationStart = expirationEditText.getSelectionEnd();
        final int fullLength = expirationEditText.length();

        // Cursor at the start shows the card number field. The slash handling below still runs.
        if (expirationStart == 0) {
            ExpirationEditText.getCardEntryListener(expirationEditText).onCardFieldShown();
        }

        /* Check for slash position */
        int slashPos = expirationEditText.getText().toString().indexOf("/");
        if (slashPos == -1) {
            return;
        }

        // Slash is the last char and the cursor is right after it
        if (expirationStart == (slashPos + 1) && fullLength == slashPos + 1) {
            expirationEditText.removeTextChangedListener(expirationEditText.textWatcher); // remove listener to avoid infinite recursion

            Editable text = expirationEditText.getText();
            String date = expirationEditText.getText().toString().substring(0, fullLength - 1);
            ResourceLookup.replaceText(text, date);
            expirationEditText.addTextChangedListener(expirationEditText.textWatcher); // add back the listener
            return;
        }

        // One char after the slash and the cursor is at the end
        if ((expirationStart - 1) == (slashPos + 1) && (fullLength - 1) == slashPos + 1) {
            expirationEditText.removeTextChangedListener(expirationEditText.textWatcher); // remove listener to avoid infinite recursion

            Editable text = expirationEditText.getText();
            String date = expirationEditText.getText().toString().substring(0, fullLength - 1) + "/";
            ResourceLookup.replaceText(text, date);
            expirationEditText.addTextChangedListener(expirationEditText.textWatcher); // add back the listener
        }
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // A single-character backspace from the keyboard is turned into DEL key events so the
        // handling above runs. The result is true only if both sends succeed.
        if (beforeLength == 1 && afterLength == 0) {
            return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }
        return super.deleteSurroundingText(beforeLength, afterLength);
    }
}
