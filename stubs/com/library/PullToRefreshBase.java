// Stand-in for the PullToRefresh widget of com.library: a list the user pulls down (or, with an
// OnRefreshListener2, also up at its end) to refresh. A pull past the threshold shows "正在刷新…" and
// calls the refresh listener; onRefreshComplete ends the refresh.
package com.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final TextView header;
    private final TextView footer;
    private final float threshold;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private boolean refreshing;
    private float downY;
    private int pull;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        threshold = 60 * context.getResources().getDisplayMetrics().density;
        header = tip(context);
        footer = tip(context);
        // attrs goes only to createRefreshableView; this layout, its header and its footer read
        // nothing from it, unlike the library, which takes its mode and look from layout
        // attributes.
        refreshableView = createRefreshableView(context, attrs);
        addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        addView(footer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static TextView tip(Context context) {
        TextView tip = new TextView(context);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(0, 20, 0, 20);
        tip.setText("正在刷新…");
        tip.setVisibility(GONE);
        return tip;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Hides the tips at once, where the library scrolls its header or footer back out of sight.
     */
    public void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
    }

    /** Whether the list shows its first row at its top (direction 1) or its last row at its bottom (-1). */
    private boolean atEdge(int direction) {
        if (!(refreshableView instanceof AbsListView)) {
            return direction > 0;
        }
        AbsListView list = (AbsListView) refreshableView;
        int n = list.getChildCount();
        if (n == 0) {
            return true;
        }
        if (direction > 0) {
            return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
        }
        return list.getLastVisiblePosition() == list.getCount() - 1
                && list.getChildAt(n - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            pull = 0;
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = event.getY() - downY;
            if (dy > 0 && atEdge(1) && (onRefreshListener != null || onRefreshListener2 != null)) {
                pull = 1;
            } else if (dy < 0 && atEdge(-1) && onRefreshListener2 != null) {
                pull = -1;
            }
        }
        return pull != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pull == 0 || refreshing) {
            return false;
        }
        float dy = event.getY() - downY;
        boolean far = pull * dy > threshold;
        if (event.getActionMasked() == MotionEvent.ACTION_UP && far) {
            pull = 0;
            refresh(dy > 0);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            pull = 0;
        }
        return true;
    }

    private void refresh(boolean down) {
        refreshing = true;
        (down ? header : footer).setVisibility(VISIBLE);
        if (down && onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (down && onRefreshListener2 != null) {
            onRefreshListener2.onPullDownToRefresh(this);
        } else if (onRefreshListener2 != null) {
            onRefreshListener2.onPullUpToRefresh(this);
        }
    }
}
