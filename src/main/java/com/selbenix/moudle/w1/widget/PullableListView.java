package com.selbenix.moudle.w1.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The list inside a PullToRefreshLayout: it can be pulled down at its top and up at its end. */
public class PullableListView extends ListView {

    private boolean pullUpEnabled = true;

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullUpEnabled(boolean enabled) {
        pullUpEnabled = enabled;
    }

    boolean canPullDown() {
        return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0);
    }

    boolean canPullUp() {
        return pullUpEnabled && getLastVisiblePosition() == getCount() - 1;
    }
}
