/*
 * Launches the app once under Robolectric and prints the launcher screen's visible text to
 * standard output, so a run shows what the first screen displays.
 */
package com.selbenix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start: Robolectric creates MyApplication and the manifest's launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest's MAIN/LAUNCHER entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The component's class name is loaded and checked to be an Activity before the screen is
        // built.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println(app.getClass().getName() + " started " + screen.getName() + ", which shows:");
        print(Robolectric.buildActivity(screen, launch).setup().get().getWindow().getDecorView());
    }

    private static void print(View view) {
        // Buttons and edit fields are TextViews too, so their text prints; hidden views are
        // skipped.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Children are visited depth first, so text prints in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
