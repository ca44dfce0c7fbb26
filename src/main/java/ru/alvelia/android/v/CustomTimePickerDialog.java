package ru.alvelia.android.v;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * The TimePickerDialog used before Lollipop. There the platform dialog also reports the time from
 * onStop, so a cancelled dialog still sets it and OK sets it twice; this one reports it only from
 * the OK button.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }

    @Override
    protected void onStop() {
        // TimePickerDialog.onStop is skipped on purpose: it is what reports the time on cancel.
    }
}
