package ru.alvelia.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.alvelia.android.R;
import ru.alvelia.android.db.PrescriptionDrugManager;
import ru.alvelia.android.model.PrescriptionDrug;

/**
 * RecyclerView adapter over a drug cursor showing each drug as a card: form icon, name, dosage
 * and when the course ends. Item ids are the drugs' row ids.
 */
public class DrugListAdapterCards extends RecyclerView.Adapter<DrugListAdapterCards.DrugCardHolder> {
    private final Context mContext;
    private final PrescriptionDrugManager prescriptionDrugManager;
    private Cursor mCursor;

    public static class DrugCardHolder extends RecyclerView.ViewHolder {
        public final ImageView form_image;
        public final TextView drug_name;
        public final TextView drug_description;
        public final TextView drug_course_end;

        public DrugCardHolder(View view) {
            super(view);
            form_image = (ImageView) view.findViewById(R.id.form_image);
            drug_name = (TextView) view.findViewById(R.id.drug_name);
            drug_description = (TextView) view.findViewById(R.id.drug_description);
            drug_course_end = (TextView) view.findViewById(R.id.drug_course_end);
        }
    }

    public DrugListAdapterCards(Context context, PrescriptionDrugManager manager, Cursor cursor) {
        mContext = context;
        prescriptionDrugManager = manager;
        mCursor = cursor;
        setHasStableIds(true);
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * The caller keeps owning both cursors; the old one is not closed.
     */
    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public DrugCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_drug_item, parent, false);
        return new DrugCardHolder(view);
    }

    @Override
    public void onBindViewHolder(DrugCardHolder holder, int position) {
        mCursor.moveToPosition(position);
        PrescriptionDrug drug = prescriptionDrugManager.readRow(mCursor);
        holder.form_image.setImageResource(drug.getFormImageResource());
        holder.drug_name.setText(drug.name);
        holder.drug_description.setText(drug.getPrescriptionDrugString(mContext));
        holder.drug_course_end.setText(mContext.getString(R.string.prescriptions_drug_course_end,
                drug.getCourseEndDateString(mContext)));
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor counts as empty.
        return (mCursor != null && !mCursor.isClosed()) ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (mCursor != null && !mCursor.isClosed() && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mCursor.getColumnIndex(BaseColumns._ID));
        }
        return RecyclerView.NO_ID;
    }
}
