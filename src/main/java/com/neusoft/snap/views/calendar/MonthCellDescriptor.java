package com.neusoft.snap.views.calendar;

import java.util.Date;

/**
 * One day cell of a {@link MonthView}: its date, its day number, whether it belongs to the month
 * shown, whether it is today and whether it is one of the selected dates.
 */
public class MonthCellDescriptor {

    private final Date date;
    private final int value;
    private final boolean currentMonth;
    private final boolean today;
    private final boolean selected;

    MonthCellDescriptor(Date date, int value, boolean currentMonth, boolean today, boolean selected) {
        this.date = date;
        this.value = value;
        this.currentMonth = currentMonth;
        this.today = today;
        this.selected = selected;
    }

    public Date getDate() {
        return date;
    }

    public boolean isSelected() {
        return selected;
    }

    int getValue() {
        return value;
    }

    boolean isCurrentMonth() {
        return currentMonth;
    }

    boolean isToday() {
        return today;
    }
}
