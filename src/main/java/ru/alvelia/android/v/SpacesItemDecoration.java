package ru.alvelia.android.v;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * Puts equal gaps around and between the items of a grid with the given number of columns.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private static final int SPACING_DP = 8;
    private final int columns;

    public SpacesItemDecoration(int columns) {
        this.columns = columns;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spacing = Math.round(SPACING_DP * parent.getResources().getDisplayMetrics().density);
        int position = parent.getChildAdapterPosition(view);
        // A staggered grid knows the item's column; otherwise items fill the columns in turn.
        int column = view.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams
                ? ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex()
                : position % columns;
        // Each column gives up the same total width, so all columns stay equally wide.
        outRect.left = spacing - column * spacing / columns;
        outRect.right = (column + 1) * spacing / columns;
        outRect.top = position >= 0 && position < columns ? spacing : 0;
        outRect.bottom = spacing;
    }
}
