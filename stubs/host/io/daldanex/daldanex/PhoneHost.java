// Stand-in for the phone: Robolectric plays the Android host that launches the app. It builds and
// starts MainActivity as a launcher would, then prints the URL its WebView loaded and the title of
// that start page, read from the app's assets. It does the host's part and nothing more.
package io.daldanex.daldanex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

public class PhoneHost {
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Launch.class).wasSuccessful() ? 0 : 1);
    }

    /** Finds the first WebView in a view tree. */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void start() throws Exception {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Robolectric's WebView renders nothing and its shadow records the URL given to
            // loadUrl, so the title below comes from the asset file by regex, not from a loaded
            // page as on a device.
            String url = Shadows.shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl();
            System.out.println("Loaded URL: " + url);
            String asset = url.replace("file:///android_asset/", "");
            try (InputStream in = activity.getAssets().open(asset)) {
                Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL)
                        .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                System.out.println("Page title: " + (title.find() ? title.group(1).trim() : ""));
            }
        }
    }
}
