/*
 * Builds pager pages from a prescription image query. Each page shows the image name and a
 * thumbnail sized by two dimension resources. Tapping a page passes the image's uri and type to a
 * view intent built by StorageUtils. All pages are rebuilt whenever the data changes.
 */
package ru.alvelia.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.AbstractSelect;

import ru.alvelia.android.R;
import ru.alvelia.android.StorageUtils;
import ru.alvelia.android.model.PrescriptionImage;

public class PrescriptionImagePagerAdapter extends EntityPagerAdapter<PrescriptionImage> {
    private final int iconHeight;
    private final int iconWidth;

    public PrescriptionImagePagerAdapter(Context context,
                                         EntityManager<PrescriptionImage> entityManager,
                                         AbstractSelect<PrescriptionImage> select) {
        super(context, entityManager, select);
        Resources resources = context.getResources();
        iconHeight = resources.getDimensionPixelSize(R.dimen.image_height);
        // Passed to getThumbnail as width and then height; the two dimensions may differ, so
        // thumbnails need not be square.
        iconWidth = resources.getDimensionPixelSize(R.dimen.image_width);
    }

    @Override
    public View newItemView(ViewGroup container, final PrescriptionImage entity) {
        View view = getLayoutInflater().inflate(R.layout.page_image, container, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(entity.getName());
        ((ImageView) view.findViewById(android.R.id.icon)).setImageBitmap(entity.getThumbnail(getContext(), iconWidth, iconHeight));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = StorageUtils.createViewIntent(getContext(), entity.uri, entity.type);
                // The intent is started only if some activity can handle it, because startActivity
                // with no match would throw ActivityNotFoundException.
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    getContext().startActivity(intent);
                }
            }
        });
        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so
        // no page keeps showing an outdated entity.
        return POSITION_NONE;
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 47% of the pager width, so two pages fit with a sliver of the next one
        // visible.
        return 0.47f;
    }
}
