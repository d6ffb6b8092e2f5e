/*
 * Handles the OK button of a text-input dialog, routing the typed text to the helper by the mode
 * the dialog was opened with. Modes 0 and 1 send the whole text. Modes 2 and 3 open a track-choice
 * dialog with three codes each. Modes 4 and 5 use only the first character.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.EditText;

class InputConfirmListener implements OnClickListener {
	final IdTechHelper owner;
	private final EditText editText;
	private final int mode;
	private final Context context;

	InputConfirmListener(IdTechHelper owner, EditText editText, int mode,
			Context context) {
		this.owner = owner;
		this.editText = editText;
		this.mode = mode;
		this.context = context;
	}

	public void onClick(DialogInterface dialog, int which) {
		String tcMsg = editText.getText().toString();
		if (tcMsg == null || "".equals(tcMsg))
			return;
		switch (mode) {
		case 0:
			owner.sendText(tcMsg);
			break;
		case 1:
			owner.sendTextAlt(tcMsg);
			break;
		case 2: {
			int[] trackIds = { 52, 53, 54 };
			// The mode is passed on, and TrackChoiceListener's index compares against this same 2
			// or 3.
			owner.showTrackChoice(context, tcMsg, trackIds, mode);
			break;
		}
		case 3: {
			int[] trackIds = { 55, 56, 57 };
			owner.showTrackChoice(context, tcMsg, trackIds, mode);
			break;
		}
		case 4:
			// Safe to index 0 because empty text returned earlier.
			owner.sendChar(tcMsg.charAt(0));
			break;
		case 5:
			owner.setTrackSeparator(tcMsg.charAt(0));
			break;
		}
		dialog.cancel();
	}
}
