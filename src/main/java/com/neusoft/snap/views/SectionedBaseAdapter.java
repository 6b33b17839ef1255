/*
 * Subclasses describe sections and rows through the two-argument methods, and the final
 * list-facing methods map a flat list position to a section and row by walking the sections in
 * order, counting each section's rows plus one for its header. Every lookup re-reads the section
 * counts and is linear in the number of sections, so the counts must stay stable while the list is
 * using them.
 */
package com.neusoft.snap.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter for {@link PinnedHeaderListView}: the list shows each section as one header row followed
 * by that section's rows. With sections of 3 and 2 rows, list positions 0 and 4 are headers, 1..3
 * are rows 0..2 of section 0 and 5..6 are rows 0..1 of section 1.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

    /**
     * Separate view types make the list hand a recycled header view only to a header position, and
     * a row view only to a row.
     */
    private static final int HEADER_VIEW_TYPE = 0;
    private static final int ITEM_VIEW_TYPE = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public final int getCount() {
        // A section with no rows still takes one position for its header; with no sections the
        // count is 0.
        int count = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            count += getCountForSection(i) + 1;
        }
        return count;
    }

    /** Section that the list position falls in, or -1 past the end. */
    public final int getSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int end = start + getCountForSection(i) + 1;
            if (position >= start && position < end) {
                return i;
            }
            start = end;
        }
        return -1;
    }

    /** Row within its section for a list position; -1 for a section header. */
    public int getPositionInSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int end = start + getCountForSection(i) + 1;
            if (position >= start && position < end) {
                // The first position of a section, where position equals start, yields -1, the
                // header; with sections of 3 and 2, position 4 gives 4 - 4 - 1 = -1 and position 6
                // gives 6 - 4 - 1 = 1.
                return position - start - 1;
            }
            start = end;
        }
        // Past the end this also returns -1, which is why isSectionHeader first checks that the
        // position falls in a section.
        return -1;
    }

    public final boolean isSectionHeader(int position) {
        return getSectionForPosition(position) >= 0 && getPositionInSectionForPosition(position) == -1;
    }

    @Override
    public final Object getItem(int position) {
        int section = getSectionForPosition(position);
        int row = getPositionInSectionForPosition(position);
        // A header position has no item, so it yields null here and -1 as its id below.
        return row < 0 ? null : getItem(section, row);
    }

    @Override
    public final long getItemId(int position) {
        int section = getSectionForPosition(position);
        int row = getPositionInSectionForPosition(position);
        return row < 0 ? -1 : getItemId(section, row);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        if (isSectionHeader(position)) {
            return getSectionHeaderView(section, convertView, parent);
        }
        return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
    }

    @Override
    public final int getItemViewType(int position) {
        return isSectionHeader(position) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }
}
