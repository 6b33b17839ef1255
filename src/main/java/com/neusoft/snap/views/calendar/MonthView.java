/*
 * Turns one month's cell grid from CalendarPickerView.getMonthCells into child views: init clears
 * the layout and adds a title, a weekday header and one horizontal row per week. Cells in a row
 * share its width equally; colours and a bold face show each cell's flags, and a click hands the
 * cell's descriptor to the listener passed to init. Because init rebuilds everything, a recycled
 * MonthView can show any month.
 */
package com.neusoft.snap.views.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * One month of a {@link CalendarPickerView}: its title, the weekday names and six weeks of day
 * cells from Sunday on. Selected days are marked; a tap on a cell goes to the listener.
 */
public class MonthView extends LinearLayout {

    public interface Listener {
        void handleClick(MonthCellDescriptor cell, View v);
    }

    private static final int SELECTED_BACKGROUND = 0xFF00A0E9;

    public MonthView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    void init(Calendar month, List<List<MonthCellDescriptor>> weeks, final Listener listener) {
        // Needed because list rows are recycled: without it the new month would be appended below
        // the old one.
        removeAllViews();
        int padding = (int) (8 * getResources().getDisplayMetrics().density);

        TextView title = new TextView(getContext());
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, padding, 0, padding);
        // Calendar.MONTH counts from 0, hence the +1: March is 2 and shows as 3.
        title.setText(month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月");
        addView(title);

        // The array is indexed by Calendar's day constants, SUNDAY (1) to SATURDAY (7), which is
        // why the loop below runs over those constants.
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        LinearLayout header = newRow();
        for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
            header.addView(newCell(weekdays[d], Color.GRAY), cellParams());
        }
        addView(header);

        for (List<MonthCellDescriptor> week : weeks) {
            LinearLayout row = newRow();
            for (final MonthCellDescriptor cell : week) {
                // Days outside the shown month are light grey; for a selected day the text is
                // turned white below.
                TextView tv = newCell(String.valueOf(cell.getValue()),
                        cell.isCurrentMonth() ? Color.BLACK : Color.LTGRAY);
                tv.setPadding(0, padding, 0, padding);
                if (cell.isSelected()) {
                    tv.setBackgroundColor(SELECTED_BACKGROUND);
                    tv.setTextColor(Color.WHITE);
                }
                if (cell.isToday()) {
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                }
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.handleClick(cell, v);
                        }
                    }
                });
                row.addView(tv, cellParams());
            }
            addView(row);
        }
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        return row;
    }

    private TextView newCell(String text, int color) {
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        tv.setTextColor(color);
        return tv;
    }

    private static LayoutParams cellParams() {
        // Width 0 with weight 1 splits a row's width equally among its seven cells.
        return new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
    }
}
