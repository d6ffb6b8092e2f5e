/*
 * Static helpers that find resources by name and handle small view, keyboard and text chores.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The SDK's resources live in the host app's package and are looked up by name at run time.
 */
public class ResourceLookup {
    public static int getResourceId(Context context, String type, String name) {
        // The argument order differs from Resources.getIdentifier, which takes the name first; a
        // name that does not exist yields 0, not an exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getIdentifier(Context context, String type, String name) {
        return getResourceId(context, type, name);
    }

    /**
     * A hardware layer speeds drawing while animating; pair each call with finishAnimation, which
     * returns the view to no layer and frees that memory.
     */
    public static void prepareForAnimation(View view) {
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public static void finishAnimation(View view) {
        view.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    public static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    public static void replaceText(Editable editable, CharSequence text) {
        // Replacing the whole range keeps the same Editable object, so its filters and watchers
        // still see the change.
        editable.replace(0, editable.length(), text);
    }

    public static void refreshLayout(View view) {
        view.requestLayout();
        view.invalidate();
    }
}
