/*
 * Click handler for the wizard's Next button. It asks the pager adapter to advance and shows the
 * new page when there is one. Past the last page it opens a Yes/No close confirmation that can't
 * be dismissed any other way and sets closePending. The CloseWizardNoListener and
 * CloseWizardYesListener clear the flag, and Yes also closes the prompt.
 */
package unnamed;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralnenor.models.BluetoothReader;

import java.util.concurrent.atomic.AtomicBoolean;

public class WizardNextClickListener implements View.OnClickListener {
    final BluetoothReader reader;
    final WizardPagerAdapter pagerAdapter;
    final ViewPager pager;
    final AtomicBoolean closePending;

    public WizardNextClickListener(BluetoothReader reader, WizardPagerAdapter pagerAdapter, ViewPager pager, AtomicBoolean closePending) {
        this.reader = reader;
        this.pagerAdapter = pagerAdapter;
        this.pager = pager;
        this.closePending = closePending;
    }

    @Override
    public void onClick(View v) {
        // nextPage increments currentPage even when it returns false, so with two pages a press on
        // index 1 leaves currentPage at 2, shows the dialog, and each further press shows it
        // again.
        if (this.pagerAdapter.nextPage()) {
            this.pager.setCurrentItem(this.pagerAdapter.currentPage);
        } else {
            AlertDialog closeDialog = new AlertDialog.Builder(BluetoothReader.getContext(this.reader))
                    .setTitle("Bluetooth Linking Wizard")
                    .setMessage("Linking has not completed. Do you wish to close the wizard?")
                    .setNegativeButton("No", new CloseWizardNoListener(this))
                    .setPositiveButton("Yes", new CloseWizardYesListener(this))
                    .create();

            // Make it so that the form is not cancellable except through
            // the yes/no buttons.
            closeDialog.setCancelable(false);
            closeDialog.show();
            // Marks a confirmation as open; the Yes and No listeners reset it.
            closePending.set(Boolean.valueOf(true));
        }
    }
}
