/*
 * Lists prescriptions as cards in a grid with sticky headers grouped by prescription state. Each
 * card shows the doctor, an optional note, the drug titles, the date and an attachment icon when
 * images exist. The drug titles and the image check come from two managers obtained through the
 * Injector, so each bind does lookups beyond the cursor row. The header id and the header text
 * both come from the entity read at a position: its state number serves as the id and as an index
 * into a string array.
 */
package ru.alvelia.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.text.DateFormat;

import org.droidparts.Injector;
import org.droidparts.adapter.cursor.EntityCursorAdapter;
import org.droidparts.adapter.holder.Text2Holder;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.persist.sql.stmt.Select;

import ru.alvelia.android.R;
import ru.alvelia.android.db.PrescriptionDrugManager;
import ru.alvelia.android.db.PrescriptionImageManager;
import ru.alvelia.android.db.PrescriptionManager;
import ru.alvelia.android.model.Prescription;

public class PrescriptionListAdapter extends EntityCursorAdapter<Prescription> implements StickyGridHeadersSimpleAdapter {
    /**
     * Header titles indexed by Prescription.state; every state value must be a valid index, or
     * getHeaderView throws ArrayIndexOutOfBoundsException.
     */
    private final String[] stateNames;
    private final PrescriptionDrugManager prescriptionDrugManager;
    private final PrescriptionImageManager prescriptionImageManager;

    /**
     * Shared by all instances and created at class load, using the default date style of the
     * locale in effect at that moment.
     */
    private static final DateFormat dateFormat = DateFormat.getDateInstance();

    public PrescriptionListAdapter(Context context, PrescriptionManager entityManager, Select<Prescription> select) {
        super(context, entityManager, select);
        stateNames = context.getResources().getStringArray(R.array.prescription_list_header_titles);
        prescriptionImageManager = Injector.getDependency(context, PrescriptionImageManager.class);
        prescriptionDrugManager = Injector.getDependency(context, PrescriptionDrugManager.class);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.card_prescription_item, parent, false);
        view.setTag(new PrescriptionItemViewHolder(view));
        return view;
    }

    @Override
    public void bindView(Context context, View view, Prescription prescription) {
        PrescriptionItemViewHolder holder = (PrescriptionItemViewHolder) view.getTag();
        holder.text2.setText(prescription.doctor);
        // The note must be non-null here. An empty note hides the third line with GONE so it takes
        // no space, and a non-empty one makes it visible again because a recycled view may have
        // hidden it.
        if (!prescription.note.isEmpty()) {
            holder.text3.setVisibility(View.VISIBLE);
            holder.text3.setText(prescription.note);
        } else {
            holder.text3.setVisibility(View.GONE);
        }
        holder.text1.setText(prescriptionDrugManager.selectTitlesForPrescription(prescription.id));
        // INVISIBLE rather than GONE keeps the icon's space, so cards line up whether or not they
        // have attachments.
        holder.imageViewAttachments.setVisibility(prescriptionImageManager.isPrescriptionHasImages(prescription.id)?View.VISIBLE:View.INVISIBLE);
        holder.textViewDate.setText(dateFormat.format(prescription.date));
    }

    private class PrescriptionItemViewHolder extends Text2Holder{
        @InjectView
        public TextView text3;
        @InjectView
        public TextView textViewDate;
        @InjectView
        public ImageView imageViewAttachments;

        public PrescriptionItemViewHolder(View view) {
            super(view);
        }
    }
    @Override
    public long getHeaderId(int position) {
        // Rows with the same state share a header; since headers group adjacent rows with equal
        // ids, each state forms a single group only if the query orders rows by state.
        return read(position).state;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // A fresh header view gets its holder stored as the tag, and a recycled one hands it back,
        // so findViewById runs once per header view.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = getLayoutInflater().inflate(R.layout.prescription_list_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        Prescription prescription = read(position);
        holder.text.setText(stateNames[prescription.state]);
        return convertView;
    }

    private class HeaderViewHolder {
        TextView text;
    }
}
