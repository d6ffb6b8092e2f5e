/*
 * "Yes" button of the back-key close dialog: clears the shared closePending flag and then closes
 * the Bluetooth linking prompt through the reader.
 */
package unnamed;

import android.content.DialogInterface;

class CloseWizardKeyYesListener implements DialogInterface.OnClickListener {
    final WizardBackKeyListener owner;

    CloseWizardKeyYesListener(WizardBackKeyListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.closePending.set(Boolean.valueOf(false));
        this.owner.reader.closeBluetoothPrompt();
    }
}
