/*
 * Builds an alert dialog whose message shows the app name, the version name taken from
 * BuildConfig, and a one-line description.
 */
package com.talvatra.pigview;

import android.app.AlertDialog;
import android.content.Context;

public class AboutDialog extends AlertDialog {

    public AboutDialog(Context context)
    {
        super(context);

        String message = "PigView Mobile\n" +
                "Version: " + BuildConfig.VERSION_NAME + "\n" +
                "\n" +
                "Command and control app for supported Propipe pigging products";
        setMessage(message);
    }
}
