package ru.drarelor.merchant.view.pages.statistic.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CalendarView;

import java.util.Calendar;

import ru.drarelor.merchant.common.Extras;

/**
 * Lets the user pick a day for the history lists; it returns result 1 with the day's time in
 * Extras.time.
 */
public class CalendarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The month grid of the Material calendar; the app's old Light theme would give a scrolling week list.
        setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        // setTheme runs before super.onCreate so the theme is in place before any view is made.
        super.onCreate(savedInstanceState);
        CalendarView view = new CalendarView(this);
        // Days after today hold no payments yet.
        view.setMaxDate(System.currentTimeMillis());
        view.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView v, int year, int month, int day) {
                Calendar calendar = Calendar.getInstance();
                // month is zero-based in both APIs, so it passes unchanged; the time of day stays
                // that of now.
                calendar.set(year, month, day);
                setResult(RESULT_FIRST_USER, new Intent().putExtra(Extras.time, calendar.getTimeInMillis()));
                finish();
            }
        });
        setContentView(view);
    }
}
