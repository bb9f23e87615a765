/*
 * Asks its listener for one refresh at a time when the list is dragged down from its top. The
 * touch start is kept only when the first row shows, and the release is measured against a fifth
 * of the height. The flag and the header text stay set until finishRefresh.
 */
package com.selbenix.moudle.w1.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.selbenix.smarthome.R;

/**
 * A list with a header row; pulling it down from its top by more than a fifth of its height
 * starts a refresh, which lasts until finishRefresh.
 */
public class RefreshableListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh(RefreshableListView view);
    }

    private final TextView header;
    private OnRefreshListener refreshListener;
    private boolean refreshing;
    /**
     * -1 marks a touch that began with the top row scrolled away, so its release starts no
     * refresh.
     */
    private float downY = -1;

    public RefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void finishRefresh() {
        refreshing = false;
        header.setText("");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
        } else if (event.getAction() == MotionEvent.ACTION_UP && downY >= 0
                && event.getY() - downY > getHeight() / 5f && !refreshing && refreshListener != null) {
            // Set before the callback, so a second pull during the refresh starts nothing; a list
            // 1000 pixels high needs a drag of more than 200.
            refreshing = true;
            header.setText(R.string.loading);
            refreshListener.onRefresh(this);
        }
        // Always passed on, so the list still scrolls during the pull.
        return super.onTouchEvent(event);
    }
}
