/*
 * Feeds a spinner whose rows pair a text with an icon, matched by index between the two arrays;
 * the closed view and the drop-down rows use the same custom layout.
 */
package ru.alvelia.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.droidparts.adapter.widget.ArrayAdapter;

import ru.alvelia.android.R;

public class SpinnerIconAdapter extends ArrayAdapter<String> {
    /**
     * Must have at least as many entries as textArray, or a later position throws
     * ArrayIndexOutOfBoundsException.
     */
    private final int[] iconsArray;
    private final int rowLayoutId;

    public SpinnerIconAdapter(Context context, int[] iconsArray, String[] textArray, int rowLayoutId) {
        super(context, Arrays.asList(textArray));
        this.iconsArray = iconsArray;
        this.rowLayoutId = rowLayoutId;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is; both the title and the icon are set on every call, so
        // nothing from its previous position remains.
        View row = (convertView == null) ? getLayoutInflater().inflate(rowLayoutId, parent, false) : convertView;

        ((TextView) row.findViewById(R.id.title)).setText(getItem(position));
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(iconsArray[position]);
        return row;
    }
}
