// Stand-in for the ImmersionBar status-bar library, which no registry serves: it tints the
// status bar and sets whether the content keeps clear of the system bars.
package com.gyf.barlibrary;

import android.app.Activity;
import android.view.ViewGroup;

public class ImmersionBar {

    private final Activity activity;
    private int colorId;
    private boolean fits;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    public ImmersionBar statusBarColor(int colorId) {
        this.colorId = colorId;
        return this;
    }

    public ImmersionBar fitsSystemWindows(boolean fits) {
        this.fits = fits;
        return this;
    }

    public void init() {
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorId));
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content.getChildCount() > 0) {
            content.getChildAt(0).setFitsSystemWindows(fits);
        }
    }
}
