/*
 * Keeps all its state on the shared LinkingWizardTimer. Ticks count within the current step and
 * restart at 1 whenever stepList's size changes; active set to false makes the next tick cancel
 * the timer.
 */
package unnamed;

import android.view.View;

import com.ralnenor.models.BluetoothReader;

/**
 * One wizard tick on the UI thread: blinks the reader holder while linking, shows the helper once
 * a search has gone on for a while, and ends with the holder lit once the reader is connected and
 * set up.
 */
class LinkingWizardUpdater implements Runnable {
    // about ten seconds of ticks
    private static final int HELPER_TICKS = 12;
    final LinkingWizardTimer timer;

    LinkingWizardUpdater(LinkingWizardTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        // Any tick already queued after the link finished lands here and only cancels.
        if (!timer.active) {
            timer.cancel();
            return;
        }
        timer.ticks++;
        // stepList holds 1 once pairing starts and 2 once linking starts; cleared on a retry.
        if (timer.step != timer.stepList.size()) {
            timer.step = timer.stepList.size();
            timer.ticks = 1;
        }
        boolean linked = timer.reader.isBluetoothConnected() && BluetoothReader.getSettingsCounter(timer.reader) >= 8;
        // While not linked, odd ticks show firstImage and even ticks secondImage; once linked,
        // secondImage stays shown.
        boolean lit = linked || timer.ticks % 2 == 0;
        timer.secondImage.setVisibility(lit ? View.VISIBLE : View.INVISIBLE);
        timer.firstImage.setVisibility(lit ? View.INVISIBLE : View.VISIBLE);
        // At step 0 the helper appears on the 12th tick; a retry clears stepList, which resets
        // ticks and hides it again.
        timer.dotsLayout.setVisibility(timer.step == 0 && timer.ticks >= HELPER_TICKS ? View.VISIBLE : View.GONE);
        if (linked) {
            timer.statusText.setText("Bluetooth Reader linked.");
            timer.active = false;
            timer.cancel();
        }
    }
}
