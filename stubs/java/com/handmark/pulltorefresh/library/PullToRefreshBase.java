// Stand-in for the PullToRefresh library's base view (com.handmark.pulltorefresh): a vertical
// LinearLayout that creates one refreshable view, lets it fill the layout, and tells a listener
// when a refresh starts, either from setRefreshing or from a downward pull released while the
// view is scrolled to its top.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T m_refreshableView;
    private OnRefreshListener<T> m_onRefreshListener;
    private boolean m_refreshing;

    // pull tracking: set on ACTION_DOWN when the view is at its top
    private boolean m_pullCandidate;
    private float m_downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        m_refreshableView = createRefreshableView(context, attrs);
        // The inner view was built from this layout's attributes so that list/grid attributes
        // (numColumns, spacing, divider...) apply to it; undo the ones that belong to this
        // outer view only, so there is one id, one padding, one background and one visibility.
        m_refreshableView.setId(View.NO_ID);
        m_refreshableView.setVisibility(View.VISIBLE);
        m_refreshableView.setPadding(0, 0, 0, 0);
        m_refreshableView.setBackground(null);
        addView(m_refreshableView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Creates the view that is refreshed. Called from the constructor, before the subclass's own
     * fields are initialised.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Called whenever the refreshing state changes, so a subclass can update its header. */
    protected void onRefreshingChanged(boolean refreshing) {
    }

    public T getRefreshableView() {
        return m_refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        m_onRefreshListener = listener;
    }

    /**
     * Starts a refresh as a pull does: marks the view refreshing and calls the listener at once.
     * Does nothing while a refresh is already running (until onRefreshComplete).
     */
    public void setRefreshing(boolean doScroll) {
        // doScroll is ignored here because there is no loading header to scroll. In the library,
        // true scrolls that header into view.
        startRefresh();
    }

    public void onRefreshComplete() {
        if (m_refreshing) {
            m_refreshing = false;
            onRefreshingChanged(false);
        }
    }

    public boolean isRefreshing() {
        return m_refreshing;
    }

    private void startRefresh() {
        if (m_refreshing) {
            return;
        }
        m_refreshing = true;
        onRefreshingChanged(true);
        if (m_onRefreshListener != null) {
            m_onRefreshListener.onRefresh(this);
        }
    }

    /** True when the refreshable view shows its very top, so a downward pull means "refresh". */
    protected boolean isReadyForPull() {
        if (m_refreshableView instanceof AbsListView) {
            AbsListView list = (AbsListView) m_refreshableView;
            if (list.getChildCount() == 0) {
                return true;
            }
            return list.getFirstVisiblePosition() == 0
                    && list.getChildAt(0).getTop() >= list.getListPaddingTop();
        }
        return m_refreshableView.getScrollY() == 0;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only watches the gesture; the events still go to the refreshable view unchanged.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_pullCandidate = !m_refreshing && isReadyForPull();
                m_downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (m_pullCandidate && isReadyForPull()) {
                    int threshold = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 4;
                    if (ev.getY() - m_downY > threshold) {
                        startRefresh();
                    }
                }
                m_pullCandidate = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                m_pullCandidate = false;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
