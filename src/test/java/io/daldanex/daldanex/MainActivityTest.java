/*
 * Starts MainActivity under Robolectric, finds its WebView in the decor view through
 * PhoneHost.findWebView, and checks that the last URL it loaded is the bundled start page in the
 * app's assets.
 */
package io.daldanex.daldanex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndLoadsTheConfiguredStartPage() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = Shadows.shadowOf(PhoneHost.findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl();
        assertEquals("file:///android_asset/www/index.html", url);
    }
}
