/*
 * Tints an activity's status bar with the text_blue_w1 colour through ImmersionBar and keeps its
 * content clear of the bar.
 */
package com.util;

import android.app.Activity;

import com.gyf.barlibrary.ImmersionBar;
import com.selbenix.smarthome.R;

public class StatusBarUtil {

    public static void apply(Activity activity) {
        ImmersionBar.with(activity).statusBarColor(R.color.text_blue_w1).fitsSystemWindows(true).init();
    }
}
