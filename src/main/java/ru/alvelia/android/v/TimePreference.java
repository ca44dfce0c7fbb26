package ru.alvelia.android.v;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A clock time stored as a long: milliseconds whose hour and minute in the local time zone are
 * the chosen time, as PrescriptionDrug.getFirstTakeTimeHour and the late-day reader take it. The
 * snooze length is a duration, so its hour and minute are those in UTC, as the snooze reader takes
 * them. The default is written as "HH:mm" in the xml. Its dialog is
 * TimePreferenceDialogFragmentCompat and its summary shows the time.
 */
public class TimePreference extends DialogPreference {
    private long time;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public long getTime() {
        return time;
    }

    public void setTime(int hour, int minute) {
        setTime(toMillis(getTimeZone(), hour, minute));
    }

    /** UTC for the snooze length, the local time zone for the times of day. */
    TimeZone getTimeZone() {
        return "notifications_snooze_length".equals(getKey()) ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
    }

    private void setTime(long time) {
        this.time = time;
        persistLong(time);
        // The snooze length is a duration, shown as 24-hour "HH:mm" as its dialog is.
        Calendar c = Calendar.getInstance(getTimeZone());
        c.setTimeInMillis(time);
        setSummary("notifications_snooze_length".equals(getKey()) ? DateFormat.format("HH:mm", c)
                : DateFormat.getTimeFormat(getContext()).format(new Date(time)));
    }

    /**
     * The time on 2 January 1970 in the given zone, so the value stays above 0 in every time
     * zone: the readers take 0 or less as unset.
     */
    private static long toMillis(TimeZone zone, int hour, int minute) {
        Calendar c = Calendar.getInstance(zone);
        c.clear();
        c.set(1970, Calendar.JANUARY, 2, hour, minute);
        return c.getTimeInMillis();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String[] hourMinute = a.getString(index).split(":");
        return toMillis(getTimeZone(), Integer.parseInt(hourMinute[0]), Integer.parseInt(hourMinute[1]));
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // defaultValue is null when a value is already stored.
        setTime(getPersistedLong(defaultValue == null ? 0 : (Long) defaultValue));
    }
}
