/*
 * Ends zip code entry when the keyboard's Done action or an Enter key press arrives: the field
 * loses focus and the keyboard is hidden.
 */
package unnamed;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ralnenor.views.ZipCodeEditText;

public class ZipCodeEditorActionListener implements TextView.OnEditorActionListener {
    final ZipCodeEditText zipCodeEditText;

    public ZipCodeEditorActionListener(ZipCodeEditText zipCodeEditText) {
        this.zipCodeEditText = zipCodeEditText;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The event is null for some editor actions, hence the check; only the Enter key-down
        // counts, so the key-up is left unhandled.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            zipCodeEditText.clearFocus(); // Clear the focus
            ResourceLookup.hideKeyboard((Activity) zipCodeEditText.getContext()); // Hide keyboard
            // Returning true consumes the action; any other action returns false so default
            // handling runs.
            handled = true;
        }
        return handled;
    }
}
