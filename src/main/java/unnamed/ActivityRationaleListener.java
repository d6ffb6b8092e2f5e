/*
 * A click handler that asks the platform for the given permissions under the given request code.
 */
package unnamed;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.view.View;

/**
 * The rationale Snackbar's "Okay" action: the activity then asks for the permissions.
 */
public class ActivityRationaleListener implements View.OnClickListener {
    /**
     * It is held as an Object but cast to Activity on click, so it must be an Activity.
     */
    final Object host;
    final String[] permissions;
    final int requestCode;

    public ActivityRationaleListener(Object host, String[] permissions, int requestCode) {
        this.host = host;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View v) {
        // The answer comes back to the activity's permission result callback together with
        // requestCode.
        ActivityCompat.requestPermissions((Activity) host, permissions, requestCode);
    }
}
