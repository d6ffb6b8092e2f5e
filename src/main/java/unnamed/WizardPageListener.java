/*
 * Keeps the wizard in step with swipes and page changes. It copies the selected position into the
 * adapter's currentPage so that Next advances from the page actually shown. Page index 1 relabels
 * the button to "Close" and restarts Bluetooth discovery, and any other page shows "Next".
 */
package unnamed;

import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.ralnenor.models.BluetoothReader;

public class WizardPageListener implements ViewPager.OnPageChangeListener {
    final BluetoothReader reader;
    final WizardPagerAdapter pagerAdapter;
    final Button nextButton;

    public WizardPageListener(BluetoothReader reader, WizardPagerAdapter pagerAdapter, Button nextButton) {
        this.reader = reader;
        this.pagerAdapter = pagerAdapter;
        this.nextButton = nextButton;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // left intentionally blank
    }

    @Override
    public void onPageSelected(int position) {
        // Must remember where we are.
        pagerAdapter.currentPage = position;
        if (position == 1) {
            this.nextButton.setText("Close");
            // Entering this page starts a fresh discovery run, so the reader search begins when
            // the page is shown.
            BluetoothReader.restartDiscovery(this.reader);
        } else {
            this.nextButton.setText("Next");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // left intentionally blank
    }
}
