/*
 * Starts a screen from an activity with an explicit intent that carries no extras, through one
 * shared instance.
 */
package com.util;

import android.app.Activity;
import android.content.Intent;

public class ActivityLauncher {

    private static final ActivityLauncher instance = new ActivityLauncher();

    public static ActivityLauncher getInstance() {
        return instance;
    }

    public void launch(Activity activity, Class<? extends Activity> screen) {
        activity.startActivity(new Intent(activity, screen));
    }
}
