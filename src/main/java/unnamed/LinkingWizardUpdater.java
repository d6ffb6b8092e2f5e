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
        LinkingWizardTimer t = this.timer;
        if (!t.active) {
            t.cancel();
            return;
        }
        t.ticks++;
        // stepList holds 1 once pairing starts and 2 once linking starts; cleared on a retry.
        if (t.step != t.stepList.size()) {
            t.step = t.stepList.size();
            t.ticks = 1;
        }
        boolean linked = t.reader.isBluetoothConnected() && BluetoothReader.getSettingsCounter(t.reader) >= 8;
        boolean lit = linked || t.ticks % 2 == 0;
        t.secondImage.setVisibility(lit ? View.VISIBLE : View.INVISIBLE);
        t.firstImage.setVisibility(lit ? View.INVISIBLE : View.VISIBLE);
        t.dotsLayout.setVisibility(t.step == 0 && t.ticks >= HELPER_TICKS ? View.VISIBLE : View.GONE);
        if (linked) {
            t.statusText.setText("Bluetooth Reader linked.");
            t.active = false;
            t.cancel();
        }
    }
}
