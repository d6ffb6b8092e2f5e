/*
 * Text watcher for a ZipCodeEditText that acts only after each edit; the before-change and
 * on-change hooks do nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.ralnenor.views.ZipCodeEditText;

/**
 * Each change of the zip code reports the keyed card again, so the card handed on holds the zip
 * as typed so far.
 */
public class ZipCodeTextWatcher implements TextWatcher {
    final ZipCodeEditText zipCodeEditText;

    public ZipCodeTextWatcher(ZipCodeEditText zipCodeEditText) {
        this.zipCodeEditText = zipCodeEditText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The listener comes from ZipCodeEditText's static getter for this field and is looked up
        // on every change, not cached.
        ZipCodeEditText.getCardEntryListener(zipCodeEditText).onCardKeyedDone();
    }
}
