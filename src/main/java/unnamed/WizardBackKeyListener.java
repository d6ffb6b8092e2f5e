/*
 * Back-key handler for the linking wizard dialog. A back press while no close confirmation is
 * pending opens a Yes/No dialog that can't be dismissed any other way, and sets the shared
 * closePending flag. The Key listener classes clear that flag when a button is chosen, and Yes
 * also closes the prompt.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnenor.models.BluetoothReader;

import java.util.concurrent.atomic.AtomicBoolean;

public class WizardBackKeyListener implements DialogInterface.OnKeyListener {
    final BluetoothReader reader;
    /**
     * True while a close confirmation is showing; it stops a second confirmation from being
     * stacked.
     */
    final AtomicBoolean closePending;

    public WizardBackKeyListener(BluetoothReader reader, AtomicBoolean closePending) {
        this.reader = reader;
        this.closePending = closePending;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean result = true;
        // Intercept the back key unless an exit confirmation is already pending.
        if (keyCode == KeyEvent.KEYCODE_BACK && (this.closePending.get() == false)) {
            AlertDialog closeDialog = new AlertDialog.Builder(BluetoothReader.getContext(this.reader))
                    .setTitle("Bluetooth Linking Wizard")
                    .setMessage("Linking has not completed. Do you wish to close the wizard?")
                    .setNegativeButton("No", new CloseWizardKeyNoListener(this))
                    .setPositiveButton("Yes", new CloseWizardKeyYesListener(this))
                    .create();

            // Make it so that the form is not cancellable except through
            // the yes/no buttons.
            closeDialog.setCancelable(false);
            closeDialog.show();
            // Set after show so that later back events fall to the else branch until a button
            // clears it.
            closePending.set(Boolean.valueOf(true));
        } else {
            result = false;
        }
        // True tells the dialog the event was consumed, so back does not close it.
        return result;
    }
}
