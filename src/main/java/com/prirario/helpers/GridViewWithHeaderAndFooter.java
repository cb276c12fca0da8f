/*
 * Lays out its cells through HeaderFooterAdapter, which wraps the caller's adapter: header rows
 * first, then item cells padded to whole rows, then footer rows. Every header and footer row spans
 * columns() cells. Its first cell returns the FullWidthLayout holding the view, and the rest
 * return Filler views of the same height. Padding cells after the last item are Fillers with no
 * neighbour, so their height is 0. Every non-item cell maps to index -1 and is disabled and never
 * recycled. Data-set observers go to the wrapped adapter, so its changes redraw the grid.
 */
package com.prirario.helpers;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A GridView with full-width header and footer views, like ListView's. Each header and footer
 * takes a whole row: its first cell holds the view, measured to the grid's full width, and the
 * other cells of the row are empty fillers of the same height. Headers and footers must be added
 * before setAdapter.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    /**
     * Each entry is a FullWidthLayout wrapper, and the same instance is returned every time its
     * row's first cell is drawn.
     */
    private final ArrayList<FullWidthLayout> headers = new ArrayList<>();
    private final ArrayList<FullWidthLayout> footers = new ArrayList<>();

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view) {
        headers.add(wrap(view));
    }

    public void addFooterView(View view) {
        footers.add(wrap(view));
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new HeaderFooterAdapter(adapter));
    }

    private FullWidthLayout wrap(View view) {
        FullWidthLayout container = new FullWidthLayout(getContext());
        container.addView(view);
        return container;
    }

    private int columns() {
        int n = getNumColumns();
        // A column count of zero or below is treated as 1, which keeps every division and
        // multiplication by it valid.
        return n > 0 ? n : 1;
    }

    /**
     * Takes the grid's whole inner width whatever width its cell offers.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
                    - GridViewWithHeaderAndFooter.this.getPaddingLeft()
                    - GridViewWithHeaderAndFooter.this.getPaddingRight();
            // Before the grid's first measure its width is 0, so the width the cell offers is used
            // instead.
            if (width <= 0) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            // An EXACTLY spec forces the child to the full inner width; the height spec passes
            // through unchanged.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Empty cell of a header or footer row (or after the last item of a short row); as tall as
     * the view it stands beside.
     */
    private static class Filler extends View {
        private final View beside;

        Filler(Context context, View beside) {
            super(context);
            this.beside = beside;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // With no view beside it, as for padding after the last item, the filler has height 0.
            int height = beside == null ? 0 : beside.getMeasuredHeight();
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    private class HeaderFooterAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        HeaderFooterAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        private int itemCount() {
            return adapter == null ? 0 : adapter.getCount();
        }

        /**
         * Items padded up to a whole number of rows, so the footers start on a row of their own.
         */
        private int itemCells() {
            int cols = columns();
            // Rounds up to whole rows: 7 items in 3 columns gives (7 + 2) / 3 * 3 = 9 cells, two
            // of them fillers.
            return (itemCount() + cols - 1) / cols * cols;
        }

        private int headerCells() {
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            // Example: 1 header, 7 items, 1 footer and 3 columns gives 3 + 9 + 3 = 15 cells.
            return headerCells() + itemCells() + footers.size() * columns();
        }

        /**
         * Index in the wrapped adapter, or -1 for a header, footer or filler cell.
         */
        private int itemIndex(int position) {
            // With one header row in 3 columns and 7 items, positions 3 to 9 map to items 0 to 6;
            // positions 10 and 11 are padding and give -1.
            int index = position - headerCells();
            return index >= 0 && index < itemCount() ? index : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int cols = columns();
            int index = itemIndex(position);
            if (index >= 0) {
                return adapter.getView(index, convertView, parent);
            }

            FullWidthLayout rowView = null;
            if (position < headerCells()) {
                // Dividing by the column count picks the header row; 0 to 2 give header 0 and 3 to
                // 5 header 1.
                rowView = headers.get(position / cols);
            } else if (position >= headerCells() + itemCells()) {
                rowView = footers.get((position - headerCells() - itemCells()) / cols);
            }

            // Only the first column of a header or footer row gets the real view; the other cells
            // get fillers.
            if (rowView != null && position % cols == 0) {
                // A view can have only one parent, so the wrapper is detached from a previous
                // parent before it is returned again.
                if (rowView.getParent() instanceof ViewGroup && rowView.getParent() != parent) {
                    ((ViewGroup) rowView.getParent()).removeView(rowView);
                }
                return rowView;
            }
            // A new Filler is made on every call, because ITEM_VIEW_TYPE_IGNORE keeps these cells
            // out of view reuse.
            return new Filler(parent.getContext(), rowView);
        }

        @Override
        public int getItemViewType(int position) {
            int index = itemIndex(position);
            // Header, footer and filler cells use the ignore type, so the grid never passes them
            // as convertView to the wrapped adapter.
            return index >= 0 ? adapter.getItemViewType(index) : ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public int getViewTypeCount() {
            return adapter == null ? 1 : adapter.getViewTypeCount();
        }

        @Override
        public Object getItem(int position) {
            int index = itemIndex(position);
            return index >= 0 ? adapter.getItem(index) : null;
        }

        @Override
        public long getItemId(int position) {
            int index = itemIndex(position);
            // Non-item cells report an id of -1.
            return index >= 0 ? adapter.getItemId(index) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return adapter != null && adapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            // Header and footer cells count too, so a grid with headers but no items is not empty.
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because header, footer and filler cells are never enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int index = itemIndex(position);
            return index >= 0 && adapter.isEnabled(index);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            if (adapter != null) {
                adapter.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (adapter != null) {
                adapter.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }
    }
}
