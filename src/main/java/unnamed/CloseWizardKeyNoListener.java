/*
 * "No" button of the back-key close dialog: clears the shared closePending flag, so a later back
 * press can ask again, and leaves the wizard open.
 */
package unnamed;

import android.content.DialogInterface;

class CloseWizardKeyNoListener implements DialogInterface.OnClickListener {
    final WizardBackKeyListener owner;

    CloseWizardKeyNoListener(WizardBackKeyListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.closePending.set(Boolean.valueOf(false));
    }
}
