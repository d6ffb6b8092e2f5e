/*
 * Android entry activity: the base Cordova activity is set up first, then the app's launch URL is
 * loaded.
 */
package io.daldanex.daldanex;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
    }
}
