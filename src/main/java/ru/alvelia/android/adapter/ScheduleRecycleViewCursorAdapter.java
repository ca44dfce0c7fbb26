/*
 * Binds schedule entries from a cursor into RecyclerView cards. Each bind moves the cursor to the
 * position, turns that row into a Schedule through ScheduleManager and loads its prescription
 * drug. It then fills in the drug name, dose form, form image and status image and styles the card
 * by status. Item ids come from the _id column so the adapter can report stable ids, and
 * swapCursor replaces the data and tells the view to rebind.
 */
package ru.alvelia.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.alvelia.android.R;
import ru.alvelia.android.db.ScheduleManager;
import ru.alvelia.android.model.Schedule;

public class ScheduleRecycleViewCursorAdapter extends RecyclerView.Adapter<ScheduleRecycleViewCursorAdapter.ViewHolder> {
    private final Context mContext;
    private final ScheduleManager scheduleManager;
    private Cursor mCursor;
    private final int scheduleTextColor;
    private final int scheduleTakenTextColor;

    /**
     * -1 means no _id column is known, and getItemId then returns 0 for every position.
     */
    private int mIdColumnIndex = -1;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView form_image;
        public final TextView drug_name;
        public final TextView drug_form;
        public final ImageView status_image;
        public final TextView statusChangedTime;

        public ViewHolder(View view) {
            super(view);
            form_image = (ImageView) view.findViewById(R.id.form_image);
            drug_name = (TextView) view.findViewById(R.id.drug_name);
            drug_form = (TextView) view.findViewById(R.id.drug_form);
            status_image = (ImageView) view.findViewById(R.id.status_image);
            statusChangedTime = (TextView) view.findViewById(R.id.statusChangedTime);
        }
    }

    public ScheduleRecycleViewCursorAdapter(Context context, ScheduleManager manager, Cursor c) {
        mContext = context;
        scheduleManager=manager;
        mCursor = c;
        // Stable ids must be declared before the adapter is attached, because RecyclerView rejects
        // the change once observers are registered.
        setHasStableIds(true);
        if (mCursor != null) {
            mIdColumnIndex = mCursor.getColumnIndex("_id");
        }

        final Resources res = context.getResources();
        // Colors are resolved once here and reused on every bind, not looked up per row.
        scheduleTextColor = res.getColor(R.color.schedule_text);
        scheduleTakenTextColor = res.getColor(R.color.schedule_taken_text);
    }

    public Cursor swapCursor(Cursor cursor) {
        if (cursor == mCursor) {
            // Same cursor: nothing changes and null is returned. Otherwise the old cursor goes
            // back to the caller after the view is told to rebind everything.
            return null;
        }
        Cursor oldCursor = mCursor;
        this.mCursor = cursor;
        if (mCursor != null) {
            // If the new cursor is null the index keeps its old value, but getItemCount and
            // getItemId check for null first, so the index is not used.
            mIdColumnIndex = mCursor.getColumnIndex("_id");
        }
        notifyDataSetChanged();
        return oldCursor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_schedule_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The cursor must be non-null and open here; readRow reads whichever row the cursor is on,
        // so the move has to come first.
        mCursor.moveToPosition(position);
        Schedule schedule = scheduleManager.readRow(mCursor);
        scheduleManager.fillForeignKeys(schedule);

        // Without a linked drug the method returns before touching the holder, so the views keep
        // whatever they last showed.
        if (schedule.prescriptionDrug == null) return;

        viewHolder.form_image.setImageResource(schedule.prescriptionDrug.getFormImageResource());

        viewHolder.drug_name.setText(schedule.prescriptionDrug.name);

        viewHolder.drug_form.setText(schedule.prescriptionDrug.getDoseFormString(viewHolder.itemView.getContext()));

        viewHolder.status_image.setImageResource(schedule.getStatusImageResource());

        // Not taken uses normal colors and hides the change time. Any other status uses the taken
        // colors and shows the time. Both branches set the background, colors and time visibility,
        // so a recycled view keeps nothing from its previous row.
        if (schedule.status == Schedule.STATUS_NOT_TAKEN) {
            viewHolder.itemView.setBackgroundResource(R.drawable.pillulingtheme_list_selector_holo_light);
            viewHolder.drug_name.setTextColor(scheduleTextColor);
            viewHolder.drug_form.setTextColor(scheduleTextColor);
            viewHolder.statusChangedTime.setVisibility(View.GONE);
        } else {
            viewHolder.itemView.setBackgroundResource(R.drawable.pillulingtheme_schedule_taken_selector);
            viewHolder.drug_name.setTextColor(scheduleTakenTextColor);
            viewHolder.drug_form.setTextColor(scheduleTakenTextColor);
            viewHolder.statusChangedTime.setVisibility(View.VISIBLE);
            viewHolder.statusChangedTime.setText(schedule.getStatusChangedTimeString(mContext));
        }
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor counts as empty instead of failing.
        return (mCursor != null && !mCursor.isClosed()) ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // A position out of range makes moveToPosition fail and yields 0. Unlike the header
        // adapter, this leaves the cursor on the requested row.
        if (mCursor != null && !mCursor.isClosed() && mIdColumnIndex >= 0 &&
                mCursor.moveToPosition(position)) {
            return mCursor.getLong(mIdColumnIndex);
        } else {
            return 0;
        }
    }
}
