/*
 * Rejects forbidden characters as the user types by restoring the text from just before the edit.
 */
package unnamed;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

class InputTextWatcher implements TextWatcher {
	final IdTechHelper owner;
	private final EditText editText;
	private final Context context;
	String lastText;

	InputTextWatcher(IdTechHelper owner, EditText editText, Context context) {
		this.owner = owner;
		this.editText = editText;
		this.context = context;
		lastText = editText.getText().toString();
	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Snapshots the text before each change so onTextChanged has something to restore.
		lastText = s.toString();
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (ByteUtil.containsForbidden(s.toString())) {
			// setText fires this watcher again, with the restored text, before the toast shows.
			editText.setText(lastText);
			Toast.makeText(this.context, "Can't input \"% E ? ; +\" characters", 
					Toast.LENGTH_SHORT).show();
		}
	}
}
