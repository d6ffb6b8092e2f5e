package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class DialogCancelListener implements OnClickListener {
	final IdTechHelper owner;

	DialogCancelListener(IdTechHelper owner) {
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
