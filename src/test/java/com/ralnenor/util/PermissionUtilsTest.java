/*
 * Exercises PermissionUtils.requestPermission against a Robolectric FragmentActivity in two forms:
 * one takes a View and explains through a Snackbar, the other takes no View and explains through a
 * Toast. The shadow package manager decides whether a rationale is due, and the shadow activity
 * records the last permission request, which the tests read back through requested(). When a
 * rationale is due, the Snackbar form requests only after its Okay action is tapped, while the
 * Toast form explains and does not request. Permissions already granted are filtered out, so only
 * the missing ones are asked for, with the caller's request code.
 */
package com.ralnenor.util;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    private static final String[] MIC = {RECORD_AUDIO};
    private static final String WHY = "The card reader listens on the headset jack";

    private FragmentActivity activity;

    @Before
    public void setUp() {
        // Runs before each test and is called again by hand in one test, so each fresh activity
        // starts with no recorded request.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private View content() {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Robolectric answers shouldShowRequestPermissionRationale from this setting, and this helper
     * sets it only for RECORD_AUDIO; location needs its own call.
     */
    private void needsRationale(boolean show) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, show);
    }

    /**
     * Null until the activity has been asked for a permission, which lets tests prove that nothing
     * was requested.
     */
    private PermissionsRequest requested() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** Checks the Snackbar's text and taps its action. */
    private void tapOkay() {
        // The Snackbar is shown through work posted on the main looper, so its views exist only
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WHY, ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        TextView action = (TextView) activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("Okay", action.getText().toString());
        action.performClick();
        // The tapped Snackbar leaves, so the app-wide Snackbar queue is free for the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void rationaleSnackbarsOkayRequestsThePermission() {
        needsRationale(true);
        PermissionUtils.requestPermission(activity, activity, content(), MIC, WHY, 7);
        // With a rationale due, nothing is requested before the person taps Okay.
        assertNull(requested());
        tapOkay();
        assertArrayEquals(MIC, requested().requestedPermissions);
        assertEquals(7, requested().requestCode);
    }

    @Test
    public void fragmentFormAsksThroughTheFragment() {
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        needsRationale(true);
        PermissionUtils.requestPermission(activity, fragment, content(), MIC, WHY, 7);
        tapOkay();
        assertArrayEquals(MIC, requested().requestedPermissions);
        // The activity tags a fragment's request with the fragment's index above the low byte.
        assertEquals(7, requested().requestCode & 0xff);
        // With request code 7 the low byte still reads 7, and the whole code is larger than 0xff
        // because of the bits added for the fragment.
        assertEquals(true, requested().requestCode > 0xff);
    }

    @Test
    public void toastOverloadExplainsOrRequests() {
        needsRationale(true);
        PermissionUtils.requestPermission(activity, activity, MIC, WHY, 7);
        assertEquals(WHY, ShadowToast.getTextOfLatestToast());
        assertNull(requested());

        // Without a rationale, the same call requests at once instead of showing a Toast.
        needsRationale(false);
        PermissionUtils.requestPermission(activity, activity, MIC, WHY, 7);
        assertArrayEquals(MIC, requested().requestedPermissions);
    }

    @Test
    public void missingPermissionIsRequestedAndAGrantedOneIsNot() {
        PermissionUtils.requestPermission(activity, activity, content(), MIC, WHY, 7);
        assertArrayEquals(MIC, requested().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        // The grant is made at application level, so the rebuilt activity sees RECORD_AUDIO as
        // granted and has no stale request recorded; neither form then asks again.
        setUp();
        PermissionUtils.requestPermission(activity, activity, content(), MIC, WHY, 7);
        PermissionUtils.requestPermission(activity, activity, MIC, WHY, 7);
        assertNull(requested());
    }

    @Test
    public void ofTwoPermissionsOnlyTheMissingOneIsRequested() {
        String[] both = {RECORD_AUDIO, ACCESS_FINE_LOCATION};
        String[] location = {ACCESS_FINE_LOCATION};
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        PermissionUtils.requestPermission(activity, activity, content(), both, WHY, 7);
        // RECORD_AUDIO is already granted, so of the two only location is requested, by both
        // forms.
        assertArrayEquals(location, requested().requestedPermissions);
        PermissionUtils.requestPermission(activity, activity, both, WHY, 8);
        assertArrayEquals(location, requested().requestedPermissions);
        assertEquals(8, requested().requestCode);
        // The rationale is set for the still missing location permission, so the Snackbar comes
        // first and the request with code 9 follows the tap.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        PermissionUtils.requestPermission(activity, activity, content(), both, WHY, 9);
        tapOkay();
        assertArrayEquals(location, requested().requestedPermissions);
        assertEquals(9, requested().requestCode);
    }
}
