/*
 * Reuses InviteListActivity's list and request with a calendar layout and title, and turns each
 * day picked into a "date" parameter. The base onCreate calls the overridden loadInvites, which
 * ignores its parameters and loads today. After that, calendar changes load the chosen day.
 */
package com.neusoft.snap.pingan.activity;

import android.os.Bundle;
import android.widget.CalendarView;

import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.pingan.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * The invitations by day (work tab): a calendar, and under it the invitations of the day picked
 * (today at first).
 */
public class InviteCalenderActivity extends InviteListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalendarView calendarView = (CalendarView) findViewById(R.id.pingan_act_invite_calendar);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                loadDay(year, month, dayOfMonth);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pingan_activity_invite_calender;
    }

    @Override
    protected int getTitleId() {
        return R.string.invite_calender_title;
    }

    @Override
    protected void loadInvites(RequestParams params) {
        Calendar today = Calendar.getInstance();
        loadDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    private void loadDay(int year, int month, int dayOfMonth) {
        RequestParams params = new RequestParams();
        // Calendar months are 0-based, so month + 1 gives the two-digit month of the yyyy-MM-dd
        // string.
        params.put("date", String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
        // super is needed here: calling loadInvites would reach the override and load today again.
        super.loadInvites(params);
    }
}
