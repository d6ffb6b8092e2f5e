/*
 * Calls the card entry listener's onZipCodeEntry whenever the zip code field gains focus; losing
 * focus triggers nothing.
 */
package unnamed;

import android.view.View;

import com.ralnenor.views.ZipCodeEditText;

public class ZipCodeFocusListener implements View.OnFocusChangeListener {
    final ZipCodeEditText zipCodeEditText;

    public ZipCodeFocusListener(ZipCodeEditText zipCodeEditText) {
        this.zipCodeEditText = zipCodeEditText;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            ZipCodeEditText.getCardEntryListener(zipCodeEditText).onZipCodeEntry();
        }
    }
}
