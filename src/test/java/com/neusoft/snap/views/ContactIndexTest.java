/*
 * Tests the two pieces behind jumping to a letter in a contact list. A SectionedBaseAdapter built
 * from per-section row counts is checked for how flat list positions map to headers, items,
 * sections and ids. A SideBar laid out at a fixed height is fed touch events through Host.touch
 * and checked for the letters its listener receives.
 */
package com.neusoft.snap.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.neusoft.snap.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact lists jump to a letter: the side bar reports the touched letter, and the list row
 * of a section is the sum of the earlier sections' rows plus one header row each.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactIndexTest {

    /**
     * Builds an adapter whose section i holds counts[i] items, names each item "section:position"
     * and gives it the id section*100+position, so any flat position can be checked against the
     * section and row it resolves to.
     */
    private static SectionedBaseAdapter adapter(final int... counts) {
        return new SectionedBaseAdapter() {
            @Override
            public Object getItem(int section, int position) {
                return section + ":" + position;
            }

            @Override
            public long getItemId(int section, int position) {
                return section * 100 + position;
            }

            @Override
            public int getSectionCount() {
                return counts.length;
            }

            @Override
            public int getCountForSection(int section) {
                return counts[section];
            }

            @Override
            public View getItemView(int section, int position, View convertView, ViewGroup parent) {
                return new TextView(parent.getContext());
            }

            @Override
            public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
                return new TextView(parent.getContext());
            }
        };
    }

    @Test
    public void sectionsMapToRowsWithOneHeaderEach() {
        SectionedBaseAdapter a = adapter(3, 0, 2);
        // Each section adds its items plus one header: 3+1, 0+1 and 2+1 give 8 rows, at positions
        // 0 to 7.
        assertEquals(3 + 1 + 0 + 1 + 2 + 1, a.getCount());
        assertTrue(a.isSectionHeader(0));
        // Position 0 is section 0's header, so positions 1 to 3 are its items 0 to 2, and position
        // 3 is item 2.
        assertEquals("0:2", a.getItem(3));
        // Position 4 is the header of section 1, which has no items.
        assertTrue(a.isSectionHeader(4));
        // The empty section's header is followed at once by the next section's header.
        assertTrue(a.isSectionHeader(5));
        // Section 2's header is at 5, so position 6 is its first item and 7 its second, with id
        // 2*100+1 = 201.
        assertEquals(2, a.getSectionForPosition(6));
        assertEquals("2:1", a.getItem(7));
        assertEquals(201, a.getItemId(7));
        // Position 8 lies past the last row, so no section is found and -1 comes back.
        assertEquals(-1, a.getSectionForPosition(8));
        assertFalse(a.isSectionHeader(8));
    }

    @Test
    public void sideBarReportsEachNewLetterUnderTheFinger() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SideBar bar = new SideBar(activity);
        bar.layout(0, 0, 40, 270); // 27 letters of 10 px each
        final List<String> letters = new ArrayList<String>();
        bar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                letters.add(s);
            }
        });
        // With 10 px per letter, y=25 falls in band 2, the third letter; the move to y=28 stays in
        // that band and adds no second report.
        Host.touch(bar, MotionEvent.ACTION_DOWN, 20, 25);  // C
        Host.touch(bar, MotionEvent.ACTION_MOVE, 20, 28);  // still C
        // y=265 falls in band 26, the last entry, '#'.
        Host.touch(bar, MotionEvent.ACTION_MOVE, 20, 265); // #
        Host.touch(bar, MotionEvent.ACTION_UP, 20, 265);
        // The third report shows that lifting the finger clears the remembered letter, so the same
        // letter is reported again on the next touch.
        Host.touch(bar, MotionEvent.ACTION_DOWN, 20, 265); // # again after lifting the finger
        assertEquals("[C, #, #]", letters.toString());
    }
}
