/*
 * Holds the months to show and the selected dates, and renders them through MonthAdapter, which
 * builds each row's MonthView from getMonthCells. init fills the month list from minDate's month,
 * one month at a time, and returns a FluentInitializer whose withSelectedDates replaces the
 * selected dates; both refresh the adapter so the rows are rebuilt with the new marks. The
 * listener from setListener is passed to every MonthView on each getView call. setMonthNum only
 * takes effect on the next init.
 */
package com.neusoft.snap.views.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Scrolling list of months. {@code init(min, max)} shows the months from min's month on, as many
 * as set by {@link #setMonthNum} (all up to max's month when none is set), with the days given to
 * {@code withSelectedDates} marked as selected. Taps on days go to the {@link MonthView.Listener}.
 */
public class CalendarPickerView extends ListView {

    public enum SelectionMode {
        MULTIPLE
    }

    private final List<Calendar> months = new ArrayList<Calendar>();
    private final List<Date> selectedDates = new ArrayList<Date>();
    /**
     * Zero or negative means no limit: init then adds months until max's month is passed.
     */
    private int monthNum;
    private MonthView.Listener listener;
    private final MonthAdapter adapter = new MonthAdapter();

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setAdapter(adapter);
    }

    public void setMonthNum(int monthNum) {
        this.monthNum = monthNum;
    }

    public void setListener(MonthView.Listener listener) {
        this.listener = listener;
        adapter.notifyDataSetChanged();
    }

    public FluentInitializer init(Date minDate, Date maxDate) {
        Logr.d("init %s - %s, %d months", minDate, maxDate, monthNum);
        months.clear();
        // Selected dates are dropped too, so withSelectedDates must follow init to mark any.
        selectedDates.clear();
        Calendar month = Calendar.getInstance();
        month.setTime(minDate);
        // Starting on day 1 makes the loop compare month starts with max, so max's own month is
        // included whatever its day. Example: min 15 Mar and max 10 May with no limit give Mar,
        // Apr, May; with setMonthNum(2) only Mar and Apr.
        month.set(Calendar.DAY_OF_MONTH, 1);
        Calendar max = Calendar.getInstance();
        max.setTime(maxDate);
        while (!month.after(max) && (monthNum <= 0 || months.size() < monthNum)) {
            // Cloned because the same calendar is advanced next; storing it directly would make
            // every entry the same object.
            months.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        adapter.notifyDataSetChanged();
        return new FluentInitializer();
    }

    public class FluentInitializer {

        public FluentInitializer inMode(SelectionMode mode) {
            return this;
        }

        public FluentInitializer withSelectedDates(Collection<Date> dates) {
            selectedDates.clear();
            if (dates != null) {
                selectedDates.addAll(dates);
            }
            adapter.notifyDataSetChanged();
            return this;
        }
    }

    /**
     * Compares calendar days only, ignoring the time of day.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private boolean isSelected(Calendar day) {
        Calendar c = Calendar.getInstance();
        for (Date d : selectedDates) {
            c.setTime(d);
            if (sameDay(c, day)) {
                return true;
            }
        }
        return false;
    }

    /** Six weeks of cells, Sunday first, around the given month. */
    List<List<MonthCellDescriptor>> getMonthCells(Calendar month) {
        Calendar today = Calendar.getInstance();
        Calendar cal = (Calendar) month.clone();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // Moves back to the Sunday on or before the 1st. Example: if the 1st is a Wednesday
        // (DAY_OF_WEEK 4), it goes back 1 - 4 = -3 days.
        cal.add(Calendar.DATE, Calendar.SUNDAY - cal.get(Calendar.DAY_OF_WEEK));
        List<List<MonthCellDescriptor>> weeks = new ArrayList<List<MonthCellDescriptor>>();
        // Always 42 cells, so the grid ends with days of the next month, flagged as not in the
        // current month.
        for (int w = 0; w < 6; w++) {
            List<MonthCellDescriptor> week = new ArrayList<MonthCellDescriptor>();
            for (int d = 0; d < 7; d++) {
                week.add(new MonthCellDescriptor(cal.getTime(), cal.get(Calendar.DAY_OF_MONTH),
                        cal.get(Calendar.MONTH) == month.get(Calendar.MONTH), sameDay(cal, today), isSelected(cal)));
                cal.add(Calendar.DATE, 1);
            }
            weeks.add(week);
        }
        return weeks;
    }

    private class MonthAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return months.size();
        }

        @Override
        public Object getItem(int position) {
            return months.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MonthView view = convertView instanceof MonthView ? (MonthView) convertView : new MonthView(getContext());
            view.init(months.get(position), getMonthCells(months.get(position)), listener);
            return view;
        }
    }
}
