/*
 * Timer task for the linking wizard's animation and progress display. Each tick runs on the
 * Timer's thread and only posts a new LinkingWizardUpdater to the handler, so the view work
 * happens on the handler's thread. The updater gets this timer and reads from its fields the
 * reader, the two images, the pager adapter, the shared step list, the dots layout, the status
 * text and the counters ticks, step and active.
 */
package unnamed;

import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnenor.models.BluetoothReader;

import java.util.List;
import java.util.TimerTask;

public class LinkingWizardTimer extends TimerTask {
    int ticks = 0;
    int step = 0;
    boolean active = true;
    final BluetoothReader reader;
    final Handler handler;
    final ImageView firstImage;
    final ImageView secondImage;
    final WizardPagerAdapter pager;
    /**
     * The same progress list that BluetoothDiscoveryReceiver fills with step markers.
     */
    final List stepList;
    final LinearLayout dotsLayout;
    final TextView statusText;


    public LinkingWizardTimer(
            BluetoothReader reader, Handler handler,
            ImageView firstImage, ImageView secondImage,
            WizardPagerAdapter pager,
            List stepList, LinearLayout dotsLayout,
            TextView statusText
    ) {
        this.reader = reader;
        this.handler = handler;
        this.firstImage = firstImage;
        this.secondImage = secondImage;
        this.pager = pager;
        this.stepList = stepList;
        this.dotsLayout = dotsLayout;
        this.statusText = statusText;
    }

    @Override
    public void run() {
        // Views must not be touched from the Timer thread, so the work is handed to the handler
        // instead of being done here.
        handler.post(new LinkingWizardUpdater(this));
    }
}
