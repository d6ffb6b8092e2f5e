/*
 * Button handler that only cancels the dialog it is attached to; the stored owner is kept but
 * never read here.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class CancelListener implements OnClickListener {
	final IdTechHelper owner;

	CancelListener(IdTechHelper owner) {
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
