/*
 * "Yes" button of the Next-button close dialog: clears the shared closePending flag and then
 * closes the Bluetooth linking prompt through the reader.
 */
package unnamed;

import android.content.DialogInterface;

class CloseWizardYesListener implements DialogInterface.OnClickListener {
    final WizardNextClickListener owner;

    CloseWizardYesListener(WizardNextClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.closePending.set(Boolean.valueOf(false));
        this.owner.reader.closeBluetoothPrompt();
    }
}
