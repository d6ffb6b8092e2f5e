package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class ChoiceCancelListener implements OnClickListener {
	final BluetoothReader2 owner;

	ChoiceCancelListener(BluetoothReader2 owner) {
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
