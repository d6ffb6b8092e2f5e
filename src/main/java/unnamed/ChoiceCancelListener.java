/*
 * Dialog button handler that just cancels its dialog, with the helper reference held but not used
 * by onClick.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class ChoiceCancelListener implements OnClickListener {
	final IdTechHelper owner;

	ChoiceCancelListener(IdTechHelper owner) {
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
