/*
 * Fires one pull refresh at a time from raw touches; onRefreshComplete() must be called before the
 * next one can fire.
 */
package com.t4f.aics.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/** A list that asks for more when pulled down while it shows its first row. */
public class PullToRefreshListView extends ListView {
    private static final int PULL_DP = 60;
    private OnRefreshListener listener;
    /**
     * -1 means the current gesture didn't start at the top, so it counts as no pull.
     */
    private float downY = -1;
    private boolean refreshing;

    public interface OnRefreshListener {
        void onPullRefresh();

        void onLoadMore();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    private boolean atTop() {
        // The list is at the top when row 0 is the first visible row and its top isn't above the
        // top padding, or when the list is empty.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = atTop() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                float pulled = downY < 0 ? 0 : event.getY() - downY;
                downY = -1;
                // The pull must pass 60 dp in pixels, e.g. 180 px at density 3, and the list must
                // still be at the top on release.
                if (!refreshing && listener != null && atTop() && pulled > PULL_DP * getResources().getDisplayMetrics().density) {
                    refreshing = true;
                    listener.onPullRefresh();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
