/*
 * Shows the schedule entries of one day in a RecyclerView, with a header adapter drawn under the
 * rows. It lets the user change an entry's status, delete it or open its prescription. onCreate
 * reads the day start from the arguments and the local zone offset at that instant. The raw value
 * is formatted in UTC for the date label, while day_start minus the offset is what the query, the
 * today check and the scroll lookup use. onResume starts a cursor loader whose result feeds both
 * adapters, and on today's list a background task then scrolls near the current time. Every dialog
 * action writes through ScheduleManager and then reschedules the notification alarm.
 */
package ru.alvelia.android.f;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.eowise.recyclerview.stickyheaders.DrawOrder;
import com.eowise.recyclerview.stickyheaders.StickyHeadersBuilder;
import com.eowise.recyclerview.stickyheaders.StickyHeadersItemDecoration;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

import ru.alvelia.android.PendingMedicationNotification;
import ru.alvelia.android.R;
import ru.alvelia.android.Utils;
import ru.alvelia.android.adapter.ScheduleHeadersAdapter;
import ru.alvelia.android.adapter.ScheduleRecycleViewCursorAdapter;
import ru.alvelia.android.db.ScheduleManager;
import ru.alvelia.android.loader.EntityCursorLoader;
import ru.alvelia.android.model.Schedule;
import ru.alvelia.android.v.RecyclerItemClickListener;

/**
 * Fragment with schedule list for one day
 */
public class ScheduleDayFragment extends SupportFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_DAYSTART = "daystart";
    private static final int LOADER_ID = 0;
    /**
     * Day start as passed to newInstance; subtracting tzOffset turns it into local time, e.g. with
     * an offset of +3 h (10,800,000 ms) a UTC midnight becomes 21:00 UTC of the previous day,
     * which is 00:00 local.
     */
    private long day_start;
    /**
     * Offset of the default zone, in ms, taken at day_start itself, so it includes any daylight
     * saving in force on that day; stays 0 when no arguments were set.
     */
    private int tzOffset;
    @InjectView(id = android.R.id.empty)
    private TextView mEmptyView;
    @InjectView(id = android.R.id.list)
    private RecyclerView mRecyclerView;

    private ScheduleRecycleViewCursorAdapter mAdapter;
    private ScheduleHeadersAdapter headerAdapter;
    private TextView textViewDate;
    @InjectDependency
    private ScheduleManager scheduleManager;
    private LinearLayoutManager mLayoutManager;

    /**
     * Only the day start goes through the arguments bundle, so it survives the fragment being
     * recreated by the system.
     */
    public static ScheduleDayFragment newInstance(long date) {
        ScheduleDayFragment fragment = new ScheduleDayFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DAYSTART, date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            day_start = getArguments().getLong(ARG_DAYSTART);
            tzOffset = TimeZone.getDefault().getOffset(day_start);
        }
    }

    @Override
    public View onCreateView(Bundle savedInstanceState, LayoutInflater inflater, ViewGroup container) {
        return getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_schedule_day, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set date text
        textViewDate = (TextView) getView().findViewById(R.id.textViewDate);
        // The layout may lack the date view; then no date label is set.
        if (textViewDate != null) {
            SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Preference general_use_today, default true, picks the Utils day string built from
            // local midnight; when false, the plain date of day_start is printed in UTC so the
            // local zone cannot shift it to a neighbouring day.
            if (PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getBoolean("general_use_today", true)
                    ) {
                textViewDate.setText(
                        Utils.getScheduleDateString(getContext(),
                                day_start - tzOffset));
            } else {
                textViewDate.setText(format.format(day_start));
            }
        }

        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Both adapters start with no cursor and receive the loader's cursor in onLoadFinished.
        mAdapter = new ScheduleRecycleViewCursorAdapter(getActivity(), scheduleManager, null);
        headerAdapter = new ScheduleHeadersAdapter(getActivity(), null, false);

        // Headers come from headerAdapter but are placed against mAdapter's rows; they scroll with
        // the list rather than sticking, and are drawn beneath the items.
        StickyHeadersItemDecoration decoration = new StickyHeadersBuilder()
                .setAdapter(mAdapter)
                .setRecyclerView(mRecyclerView)
                .setStickyHeadersAdapter(headerAdapter)
                .setSticky(false)
                .setDrawOrder(DrawOrder.UnderItems)
                .build();

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(decoration);
        mRecyclerView.setItemAnimator(null);

        // A tap opens the action dialog for the tapped position; a long press does nothing.
        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(),
                        new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                ScheduleDayFragment.this.onScheduleClick(position);
                            }

                            @Override
                            public void onItemLongPress(View view, int position) {
                            }
                        })
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        // the loader is started only while the fragment is still added
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (ScheduleDayFragment.this.isAdded()) {
                    // The loader id is the whole-day index since the epoch, e.g. a day_start of 3
                    // × 86,400,000 ms gives id 3; initLoader reuses a loader already registered
                    // under that id instead of querying again, so returning to the fragment keeps
                    // the last cursor.
                    ScheduleDayFragment.this.getLoaderManager()
                            .initLoader((int) (day_start / DateUtils.DAY_IN_MILLIS),
                                    null, ScheduleDayFragment.this);
                }
            }
        });
    }

    /**
     * The entry is read again from the database by the id the adapter reports for the position at
     * click time, so the saved object holds current values; if that row is gone the choice does
     * nothing.
     */
    private void onScheduleClick(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.schedule_card_item_popup, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Schedule schedule = scheduleManager.read(mAdapter.getItemId(position));
                if (schedule == null) return;
                // Options 0 to 2 set the status. Delete (3) and open (4) return before the
                // timestamp and update below.
                switch (which) {
                    case 0:
                        schedule.status = Schedule.STATUS_TAKEN;
                        break;
                    case 1:
                        schedule.status = Schedule.STATUS_SKIPPED;
                        break;
                    case 2:
                        schedule.status = Schedule.STATUS_NOT_TAKEN;
                        break;
                    case 3: // delete
                        scheduleManager.delete(schedule.id);
                        Toast.makeText(getActivity(), getActivity().getString(R.string.schedule_item_deleted),
                                Toast.LENGTH_SHORT).show();
                        PendingMedicationNotification.scheduleNotificationsAlarm(getActivity());
                        return;
                    case 4:
                        EventBus.postEvent("OPEN_PRESCRIPTION", schedule.prescriptionDrug.prescription.id);
                        return;
                }
                // Reached only for options 0 to 2 or an index outside 0 to 4; the latter saves the
                // entry with its status unchanged but a new change time.
                schedule.statusChangedDateTime = System.currentTimeMillis();
                scheduleManager.update(schedule);
                // The alarm is rescheduled after every save or delete so pending notifications
                // follow the new statuses.
                PendingMedicationNotification.scheduleNotificationsAlarm(getActivity());
            }
        });
        builder.show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the local day starting at day_start - tzOffset; EntityCursorLoader sets a
        // notification URI for the Schedule table on the cursor and registers an observer on it
        // for content changes.
        return new EntityCursorLoader<>(getActivity(),
                scheduleManager.selectOneDay(day_start - tzOffset),
                Schedule.class);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The same cursor backs both the rows and the headers so their positions line up.
        mAdapter.swapCursor(data);
        headerAdapter.swapCursor(data);
        // A null, closed or empty cursor shows the empty view in place of the list.
        if (data == null || data.isClosed() || data.getCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);

            // Scroll to current time
            if (DateUtils.isToday(day_start - tzOffset) && data.getCount() > 3) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new SetCurrentPositionTask().execute();
                    }
                }, 350);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Both adapters drop the cursor so neither reads from it after the loader releases it.
        mAdapter.swapCursor(null);
        headerAdapter.swapCursor(null);
    }

    /**
     * Looks up, off the main thread, the position of the entry matching the current time in
     * today's list, then scrolls to it on the main thread.
     */
    private class SetCurrentPositionTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            return scheduleManager.currentItemPositionInDay(day_start - tzOffset,
                    System.currentTimeMillis());
        }

        @Override
        protected void onPostExecute(Integer position) {
            // Clamps to the last row, e.g. 12 with 10 rows becomes 9; with no rows it becomes -1
            // and the check below skips the scroll.
            if (position >= mAdapter.getItemCount())
                position = mAdapter.getItemCount() - 1;
            // Positions 0 to 3 leave the list where it is; any later row is placed 256 px below
            // the top edge.
            if (position > 3) {
                mLayoutManager.scrollToPositionWithOffset(position, 256);
            }
        }

    }

}
