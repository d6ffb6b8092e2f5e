/*
 * Requests permissions through the fragment, so the result comes back to the fragment rather than
 * to its activity. host must be a support Fragment, or the cast in onClick throws
 * ClassCastException.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * The rationale Snackbar's "Okay" action for a fragment, which then gets the result itself.
 */
public class FragmentRationaleListener extends ActivityRationaleListener {
    public FragmentRationaleListener(Object host, String[] permissions, int requestCode) {
        super(host, permissions, requestCode);
    }

    @Override
    public void onClick(View v) {
        ((Fragment) host).requestPermissions(permissions, requestCode);
    }
}
