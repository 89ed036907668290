// Stand-in for the PullToRefresh variant's GridViewWithHeaderAndFooter: a GridView that can show
// header views above its cells. Each header gets a row of its own: the header sits in the row's
// first cell but is measured and placed across the full width of the grid, and the row's other
// cells are invisible fillers of the same height. The grid therefore shows
// getNumColumns() * (number of headers) cells before the data; item clicks on those cells never
// reach the listener, and clicks on data cells report the position in the caller's adapter.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library class, this stub has no addFooterView, so footers cannot be added.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    private final List<HeaderRow> m_headers = new ArrayList<HeaderRow>();
    private HeaderGridAdapter m_adapter;
    // Set from GridView's constructor (through setNumColumns), so it has no initializer.
    private int m_requestedColumns;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a view shown above the grid's cells, on a row of its own. */
    public void addHeaderView(View view) {
        m_headers.add(new HeaderRow(view));
        if (m_adapter != null) {
            m_adapter.notifyLayoutChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        m_adapter = new HeaderGridAdapter(adapter);
        super.setAdapter(m_adapter);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int dataPosition = m_adapter == null ? position : m_adapter.toDataPosition(position);
                if (dataPosition < 0) {
                    return; // a header row's cell
                }
                listener.onItemClick(parent, view, dataPosition, id);
            }
        });
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        m_requestedColumns = numColumns;
        if (m_adapter != null) {
            m_adapter.notifyLayoutChanged();
        }
    }

    /**
     * The number of cells per row, never less than 1: the requested count, or for auto_fit the
     * measured one (1 until the grid has been measured). A header row takes this many cells.
     */
    @Override
    public int getNumColumns() {
        if (m_requestedColumns > 0) {
            return m_requestedColumns;
        }
        int measured = super.getNumColumns();
        return measured > 0 ? measured : 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With auto_fit the column count is only known now; the header rows must follow it.
        if (m_adapter != null && m_adapter.updateColumns()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private int headerLeft() {
        return getListPaddingLeft();
    }

    private int headerWidth() {
        int width = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        return width - getListPaddingLeft() - getListPaddingRight();
    }

    /**
     * Holds one header view. GridView gives it one column's width at the column's place; it
     * measures itself across the whole grid instead and keeps itself at the grid's left edge.
     */
    private class HeaderRow extends FrameLayout {

        private final List<RowFiller> m_fillers = new ArrayList<RowFiller>();

        HeaderRow(View header) {
            super(header.getContext());
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            int height = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
            addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }

        RowFiller filler(int index) {
            while (m_fillers.size() <= index) {
                m_fillers.add(new RowFiller(getContext(), this));
            }
            return m_fillers.get(index);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = headerWidth();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The fillers after this cell take this height; make the grid measure them again.
            for (RowFiller filler : m_fillers) {
                filler.forceLayout();
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            keepAtGridLeft();
            super.onLayout(changed, left, top, right, bottom);
        }

        @Override
        public void offsetLeftAndRight(int offset) {
            super.offsetLeftAndRight(offset);
            keepAtGridLeft();
        }

        private void keepAtGridLeft() {
            int delta = headerLeft() - getLeft();
            if (delta != 0) {
                super.offsetLeftAndRight(delta);
            }
        }
    }

    /** An invisible cell filling the rest of a header row, as tall as the header. */
    private static class RowFiller extends View {

        private final View m_header;

        RowFiller(Context context, View header) {
            super(context);
            m_header = header;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), m_header.getMeasuredHeight());
        }
    }

    /** Puts the header rows before the caller's adapter, whose positions it shifts. */
    private class HeaderGridAdapter implements WrapperListAdapter {

        private final ListAdapter m_inner;
        // Layout changes of the header rows; the inner adapter notifies its own observers.
        private final DataSetObservable m_observable = new DataSetObservable();
        private int m_columns;

        HeaderGridAdapter(ListAdapter inner) {
            m_inner = inner;
            m_columns = getNumColumns();
        }

        boolean updateColumns() {
            int columns = getNumColumns();
            if (columns == m_columns) {
                return false;
            }
            m_columns = columns;
            m_observable.notifyChanged();
            return true;
        }

        void notifyLayoutChanged() {
            m_columns = getNumColumns();
            m_observable.notifyChanged();
        }

        private int headerCells() {
            return m_headers.size() * m_columns;
        }

        /** The caller's position for a grid position, or -1 for a header row's cell. */
        int toDataPosition(int position) {
            return position < headerCells() ? -1 : position - headerCells();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return m_inner;
        }

        @Override
        public int getCount() {
            return headerCells() + (m_inner == null ? 0 : m_inner.getCount());
        }

        @Override
        public Object getItem(int position) {
            int dataPosition = toDataPosition(position);
            return dataPosition < 0 ? null : m_inner.getItem(dataPosition);
        }

        @Override
        public long getItemId(int position) {
            int dataPosition = toDataPosition(position);
            return dataPosition < 0 ? -1 : m_inner.getItemId(dataPosition);
        }

        @Override
        public boolean hasStableIds() {
            return m_inner != null && m_inner.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int dataPosition = toDataPosition(position);
            if (dataPosition >= 0) {
                return m_inner.getView(dataPosition, convertView, parent);
            }
            HeaderRow row = m_headers.get(position / m_columns);
            int column = position % m_columns;
            return column == 0 ? row : row.filler(column - 1);
        }

        @Override
        public int getItemViewType(int position) {
            int dataPosition = toDataPosition(position);
            if (dataPosition < 0) {
                // never recycled, never handed to the caller's adapter as a convertView
                return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            }
            return m_inner.getItemViewType(dataPosition);
        }

        @Override
        public int getViewTypeCount() {
            return m_inner == null ? 1 : m_inner.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return m_headers.isEmpty() && (m_inner == null || m_inner.isEmpty());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return m_headers.isEmpty() && (m_inner == null || m_inner.areAllItemsEnabled());
        }

        @Override
        public boolean isEnabled(int position) {
            int dataPosition = toDataPosition(position);
            return dataPosition >= 0 && m_inner.isEnabled(dataPosition);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            m_observable.registerObserver(observer);
            if (m_inner != null) {
                m_inner.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            m_observable.unregisterObserver(observer);
            if (m_inner != null) {
                m_inner.unregisterDataSetObserver(observer);
            }
        }
    }
}
