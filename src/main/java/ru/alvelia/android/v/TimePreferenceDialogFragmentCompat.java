/*
 * Edits a TimePreference in a dialog. newInstance stores the preference key and the 12- or 24-hour
 * mode in the arguments, and onCreateDialogView builds the TimePicker in that mode.
 * onBindDialogView loads the stored milliseconds into the picker, and onDialogClosed writes the
 * chosen hour and minute back through setTime.
 */
package ru.alvelia.android.v;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * The dialog of a TimePreference: a TimePicker whose time is stored when OK is pressed.
 */
public class TimePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    private static final String ARG_IS_24_HOUR = "is24Hour";

    private TimePicker timePicker;

    public static TimePreferenceDialogFragmentCompat newInstance(Preference preference, boolean is24Hour) {
        TimePreferenceDialogFragmentCompat fragment = new TimePreferenceDialogFragmentCompat();
        // The 2 only sizes the bundle for its two entries.
        Bundle args = new Bundle(2);
        args.putString(ARG_KEY, preference.getKey());
        args.putBoolean(ARG_IS_24_HOUR, is24Hour);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(getArguments().getBoolean(ARG_IS_24_HOUR));
        return timePicker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Reading in the preference's own zone (UTC for the snooze length) shows the same hour and
        // minute that setTime stored. For example, a snooze of 1:30 is stored as 2 January 1970
        // 01:30 UTC, and it reads back as hour 1, minute 30 whatever the local zone is.
        Calendar c = Calendar.getInstance(((TimePreference) getPreference()).getTimeZone());
        c.setTimeInMillis(((TimePreference) getPreference()).getTime());
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A cancelled dialog leaves the stored time as it was.
        if (positiveResult) {
            ((TimePreference) getPreference()).setTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        }
    }
}
