/*
 * Turns each row of a cursor into a ViewPager page. getCount bounds the positions by the open
 * cursor's rows. instantiateItem moves the cursor to the requested row, reads it into an entity
 * through the EntityManager and passes it to the subclass's newItemView. The cursor comes from the
 * select run in the constructor or from swapCursor, which makes the pager rebuild its pages. Each
 * page object is its own view, so destroyItem removes it directly and isViewFromObject compares by
 * identity.
 */
package ru.alvelia.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.droidparts.model.Entity;
import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.AbstractSelect;

/**
 * A PagerAdapter over an entity cursor: one page per row, made by newItemView.
 */
public abstract class EntityPagerAdapter<T extends Entity> extends PagerAdapter {
    private final Context context;
    private final LayoutInflater layoutInflater;
    private final EntityManager<T> entityManager;
    private Cursor cursor;

    /**
     * A null select starts without a cursor until swapCursor supplies one.
     */
    public EntityPagerAdapter(Context context, EntityManager<T> entityManager, AbstractSelect<T> select) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.entityManager = entityManager;
        this.cursor = select != null ? select.execute() : null;
    }

    /**
     * The caller keeps owning both cursors; the old one is not closed.
     */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    protected Context getContext() {
        return context;
    }

    protected LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    public abstract View newItemView(ViewGroup container, T entity);

    @Override
    public int getCount() {
        // A closed or missing cursor counts as zero pages, so the pager never asks instantiateItem
        // for a row it cannot read.
        return (cursor != null && !cursor.isClosed()) ? cursor.getCount() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The move and readRow act on the one shared cursor, so nothing may reposition it between
        // these two steps.
        cursor.moveToPosition(position);
        View view = newItemView(container, entityManager.readRow(cursor));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
