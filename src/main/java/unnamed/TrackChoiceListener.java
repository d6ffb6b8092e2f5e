/*
 * Handles the pick from a track-choice list. It sends the stored text with the chosen track code,
 * using sendTrackData for index 2 or sendTrackDataAlt for index 3.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class TrackChoiceListener implements OnClickListener {
	final IdTechHelper owner;
	private final int index;
	private final int[] codes;
	private final String text;

	TrackChoiceListener(IdTechHelper owner, int index, int[] codes,
			String text) {
		this.owner = owner;
		this.index = index;
		this.codes = codes;
		this.text = text;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (index == 2) {
			owner.sendTrackData(codes[which], text);
		} else if (index == 3) {
			owner.sendTrackDataAlt(codes[which], text);
		}

		dialog.cancel();
	}
}
