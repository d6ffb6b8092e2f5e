/*
 * Click listener bound to one InterceptEditText, which it keeps in a final field set by the
 * constructor.
 */
package unnamed;

import android.view.View;

import com.ralnenor.views.InterceptEditText;

public class InterceptClickListener implements View.OnClickListener {
    final InterceptEditText interceptEditText;

    public InterceptClickListener(InterceptEditText interceptEditText) {
        this.interceptEditText = interceptEditText;
    }

    @Override
    public void onClick(View v) {

    }
}
