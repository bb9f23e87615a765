package com.selbenix.moudle.w1.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds a PullableListView: a pull down at the list's top by more than a fifth of the height asks
 * to refresh, a pull up at its end asks to load more, until refreshFinish.
 */
public class PullToRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    private OnRefreshListener refreshListener;
    private boolean busy;
    private float downY;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /** result is 0 when the refresh succeeded, 1 when it failed; either way pulls work again. */
    public void refreshFinish(int result) {
        busy = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        PullableListView list = (PullableListView) getChildAt(0);
        float pulled = event.getY() - downY;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && !busy && refreshListener != null) {
            if (pulled > getHeight() / 5f && list.canPullDown()) {
                busy = true;
                refreshListener.onRefresh(this);
            } else if (-pulled > getHeight() / 5f && list.canPullUp()) {
                busy = true;
                refreshListener.onLoadMore(this);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
