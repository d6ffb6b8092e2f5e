/*
 * "No" button of the Next-button close dialog: clears the shared closePending flag and leaves the
 * wizard open on its current page.
 */
package unnamed;

import android.content.DialogInterface;

class CloseWizardNoListener implements DialogInterface.OnClickListener {
    final WizardNextClickListener owner;

    CloseWizardNoListener(WizardNextClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.closePending.set(Boolean.valueOf(false));
    }
}
