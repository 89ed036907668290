// Stand-in for the PullToRefresh library's list (com.handmark.pulltorefresh): a ListView whose
// first row is the pull header, a small TextView that reads "下拉刷新" and "正在刷新..." while a
// refresh runs. Because that header is a real ListView header, item clicks report positions one
// past the adapter's (callers subtract one).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private static final String TEXT_PULL = "下拉刷新";
    private static final String TEXT_REFRESHING = "正在刷新...";

    private TextView m_headerText;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_headerText = new TextView(context);
        m_headerText.setGravity(Gravity.CENTER);
        m_headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        m_headerText.setPadding(pad, pad, pad, pad);
        m_headerText.setText(isRefreshing() ? TEXT_REFRESHING : TEXT_PULL);
        // Added before any adapter: the header is the list's row 0, and it is not clickable.
        getRefreshableView().addHeaderView(m_headerText, null, false);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // The library sets this ListView's id to android.R.id.list; this stub leaves it without an
        // id.
        return new ListView(context, attrs);
    }

    @Override
    protected void onRefreshingChanged(boolean refreshing) {
        if (m_headerText != null) {
            m_headerText.setText(refreshing ? TEXT_REFRESHING : TEXT_PULL);
        }
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }
}
