/*
 * Maps flat ListView positions onto (section, row) pairs supplied by a subclass, optionally
 * inserting one header row per section. locate walks the sections in order on every call.
 * getItemViewType, getView and onItemClick therefore derive their answers from the same counts
 * that getCount sums. The subclass counts must stay fixed between a data change and
 * notifyDataSetChanged. Header views are styled TextViews built here, row views come from
 * getViewForRow, and clicks on headers are dropped.
 */
package com.aldalia.base.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A list adapter whose rows are grouped into sections. With useSectionHeaders every section starts
 * with a header row; subclasses only build the rows and never get a header view to reuse.
 */
public abstract class ListAdapterSections extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * View type ids must lie in 0..getViewTypeCount()-1, which here is 0..1.
     */
    private static final int TYPE_ROW = 0;
    private static final int TYPE_HEADER = 1;

    protected final LayoutInflater inflater;
    /**
     * Read on every call, so changing it shifts every position and the list must be notified
     * afterwards.
     */
    public boolean useSectionHeaders = false;
    private final Context context;

    public ListAdapterSections(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    protected abstract int getSectionCount();

    protected abstract int getRowCountForSection(int section);

    protected abstract View getViewForRow(View convertView, int section, int row, int position);

    protected abstract String getHeaderTitleForSection(int section);

    protected abstract void onItemClick(int section, int row);

    /**
     * Finds section and row of a list position. Returns {section, row, rowIndex}, where row is -1
     * for a header and rowIndex counts the rows before it, headers left out.
     */
    private int[] locate(int position) {
        // Example with headers on and row counts {2, 3}: position 0 is {0, -1, 0}. Position 3 is
        // section 1's header, {1, -1, 2}. Position 5 becomes 4 after section 0's header, 2 after
        // its rows, then 1 after section 1's header, giving {1, 1, 3}.
        int rowIndex = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            if (useSectionHeaders) {
                if (position == 0) {
                    return new int[]{section, -1, rowIndex};
                }
                position--;
            }
            int rows = getRowCountForSection(section);
            if (position < rows) {
                return new int[]{section, position, rowIndex + position};
            }
            position -= rows;
            rowIndex += rows;
        }
        // Reached for any position at or beyond getCount(), including every position when there
        // are no sections.
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            // Each section adds one extra row for its header when headers are on, matching what
            // locate walks.
            count += getRowCountForSection(section) + (useSectionHeaders ? 1 : 0);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Always two types, so header and row views are recycled separately even when headers are
        // off.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] == -1 ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled, so the list does not treat them as clickable.
        return getItemViewType(position) == TYPE_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] location = locate(position);
        if (location[1] == -1) {
            // convertView is null when nothing can be recycled; otherwise a header of the same
            // view type is reused and restyled.
            TextView header = (convertView instanceof TextView) ? (TextView) convertView : new TextView(context);
            // 8 dp in pixels. At density 2.0 this gives 16 px top and bottom and 32 px left and
            // right.
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            header.setPadding(2 * padding, padding, 2 * padding, padding);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setBackgroundColor(0xffdddddd);
            header.setTextColor(0xff212121);
            header.setText(getHeaderTitleForSection(location[0]));
            return header;
        }
        // location[2] counts positions without headers, so subclasses can index one flat data
        // list.
        return getViewForRow(convertView, location[0], location[1], location[2]);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int[] location = locate(position);
        // Clicks on a header (row -1) are ignored.
        if (location[1] != -1) {
            onItemClick(location[0], location[1]);
        }
    }
}
