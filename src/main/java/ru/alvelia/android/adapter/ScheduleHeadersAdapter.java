/*
 * Provides sticky date headers for a schedule list backed by a cursor with a date column. Header
 * ids are the raw date values, so rows with the same millisecond value share one header. The
 * header text is that time, plus the weekday and date when allowed and the day is not today. Both
 * lookups look at a row and then put the cursor back where it was.
 */
package ru.alvelia.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter;

import ru.alvelia.android.R;

public class ScheduleHeadersAdapter implements StickyHeadersAdapter<ScheduleHeadersAdapter.ViewHolder> {
    private Cursor mCursor;
    /**
     * Index of the date column, refreshed whenever a non-null cursor is set; it stays 0 if the
     * adapter starts with a null cursor.
     */
    private int mDateColumnIndex;
    private final boolean mShowDate;
    private final Context mContext;

    public ScheduleHeadersAdapter(Context context, Cursor cursor, boolean showDate) {
        mCursor = cursor;
        mShowDate = showDate;
        mContext = context;
        if (mCursor != null) {
            mDateColumnIndex = mCursor.getColumnIndex("date");
        }
    }

    public Cursor swapCursor(Cursor cursor) {
        if (cursor == mCursor) {
            // Swapping in the same cursor changes nothing and returns null; otherwise the previous
            // cursor is returned, and no change notification is sent.
            return null;
        }
        Cursor oldCursor = mCursor;
        this.mCursor = cursor;
        if (mCursor != null) {
            mDateColumnIndex = mCursor.getColumnIndex("date");
        }
        return oldCursor;
    }

    private String dateToHeaderText(long milliseconds) {
        int flags;
        // Example: a time yesterday with showDate true gets the date, weekday and time; a time
        // today, or any time when showDate is false, gets only the time.
        if (!DateUtils.isToday(milliseconds) && mShowDate) {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY |
                    DateUtils.FORMAT_SHOW_TIME;
        } else {
            flags = DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(mContext, milliseconds, flags);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.schedule_header, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The cursor must be non-null here; its position is saved and restored so this lookup
        // leaves it on the row it was on.
        int cursorPosition = mCursor.getPosition();
        mCursor.moveToPosition(position);
        long date = mCursor.getLong(mDateColumnIndex);
        mCursor.moveToPosition(cursorPosition);
        viewHolder.dateText.setText(dateToHeaderText(date));
    }

    @Override
    public long getHeaderId(int position) {
        int cursorPosition = mCursor.getPosition();
        mCursor.moveToPosition(position);
        long date = mCursor.getLong(mDateColumnIndex);
        mCursor.moveToPosition(cursorPosition);
        return date;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView dateText;

        public ViewHolder(View view) {
            super(view);
            dateText = (TextView) view.findViewById(android.R.id.text1);
        }
    }
}
