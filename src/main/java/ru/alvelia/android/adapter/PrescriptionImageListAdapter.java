/*
 * Shows prescription images in a cursor-backed list. Each row inflates the page_image layout and
 * gets a holder whose icon and text fields are injected from the view. Binding fills in the name
 * and a square thumbnail. Rows are created once by newView and then rebound with other entities,
 * so every bind must set both fields.
 */
package ru.alvelia.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.droidparts.adapter.cursor.EntityCursorAdapter;
import org.droidparts.adapter.holder.ViewHolder;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Select;

import ru.alvelia.android.R;
import ru.alvelia.android.model.PrescriptionImage;

public class PrescriptionImageListAdapter extends EntityCursorAdapter<PrescriptionImage> {
    /**
     * Thumbnail edge in pixels, read once from the image_height dimension and used as both width
     * and height.
     */
    private final int iconSize;

    public PrescriptionImageListAdapter(Context context, EntityManager<PrescriptionImage> entityManager, Select<PrescriptionImage> select) {
        super(context, entityManager, select);
        iconSize = context.getResources().getDimensionPixelSize(R.dimen.image_height);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.page_image, parent, false);
        view.setTag(new IconTextHolder(view));
        return view;
    }

    @Override
    public void bindView(Context context, View view, PrescriptionImage prescriptionImage) {
        // The holder stored as the tag in newView is reused, so views are looked up once per row
        // and not on every bind.
        IconTextHolder holder = (IconTextHolder) view.getTag();
        holder.text1.setText(prescriptionImage.getName());
        holder.icon.setImageBitmap(prescriptionImage.getThumbnail(getContext(), iconSize, iconSize));
    }

    private class IconTextHolder extends ViewHolder{
        @InjectView(id = android.R.id.icon)
        public ImageView icon;
        @InjectView(id = android.R.id.text1)
        public TextView text1;

        public IconTextHolder(View view) {
            super(view);
        }
    }
}
