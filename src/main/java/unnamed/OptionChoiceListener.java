/*
 * Handles item picks in option-list dialogs. The mode chosen at construction decides what an index
 * means. Modes 0 and 1 map items 0 to 2 to fixed status or crypt frames. Modes 2, 6, 8 and 10 pass
 * codes[which] to a setter. Modes 3 and 7 treat item 2 as a request for free input, opening input
 * dialog 4 or 5 instead. Every path ends by cancelling the dialog.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class OptionChoiceListener implements OnClickListener {
	final IdTechHelper owner;
	private final int mode;
	private final int[] codes;

	OptionChoiceListener(IdTechHelper owner, int mode, int[] codes) {
		this.owner = owner;
		this.mode = mode;
		this.codes = codes;
	}

	public void onClick(DialogInterface dialog, int which) {
		switch (mode) {
		case 0:
			// A which outside 0 to 2 sends nothing but still cancels the dialog.
			switch (which) {
			case 0:
				owner.sendStatusCommand(ReaderSettingFrames.STATUS_OPTION_0);
				break;
			case 1:
				owner.sendStatusCommand(ReaderSettingFrames.STATUS_OPTION_1);
				break;
			case 2:
				owner.sendStatusCommand(ReaderSettingFrames.STATUS_OPTION_2);
				break;
			}
			break;
		case 1:
			switch (which) {
			case 0:
				owner.sendInitCommand(ReaderSettingFrames.CRYPT_OPTION_0);
				break;
			case 1:
				owner.sendInitCommand(ReaderSettingFrames.CRYPT_OPTION_1);
				break;
			case 2:
				owner.sendInitCommand(ReaderSettingFrames.CRYPT_OPTION_2);
				break;
			}
			break;
		case 6:
			// codes must have an entry for every list item, or codes[which] throws before the
			// dialog is cancelled.
			owner.setTrackMode(codes[which]);
			break;
		case 10:
			owner.setEncryptionMode(codes[which]);
			break;
		case 8:
			owner.setFixKey(codes[which]);
			break;
		case 2:
			owner.setTrackRequirement(codes[which]);
			break;
		case 3:
			if (which == 2) {
				owner.showInputDialog(4);
			} else {
				// For example, which 1 sends the code in codes[1] cast to a char.
				owner.sendChar((char) codes[which]);
			}
			break;
		case 7:
			if (which == 2) {
				// Mode 5 in InputConfirmListener then sets the separator from the first typed
				// character.
				owner.showInputDialog(5);
			} else {
				owner.setTrackSeparator(codes[which]);
			}
			break;
		}
		dialog.cancel();
	}
}
