/*
 * Supplies a long run of day pages with one ScheduleDayFragment per position, passing the position
 * multiplied by one day in milliseconds to the fragment. On two-pane screens three days show side
 * by side.
 */
package ru.alvelia.android.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.format.DateUtils;

import ru.alvelia.android.R;
import ru.alvelia.android.f.ScheduleDayFragment;

public class ScheduleDayFragmentAdapter extends FragmentStatePagerAdapter {
    public static final int NUM_ITEMS = 47482;
    private final boolean isWide;

    public ScheduleDayFragmentAdapter (FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        isWide = context.getResources().getBoolean(R.bool.has_two_panes);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Because saveState returns null and restoreState does nothing, no fragment state is kept
        // across recreation, and pages are rebuilt through getItem.
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        // For example, position 2 gives 172,800,000 ms.
        return ScheduleDayFragment.newInstance(position * DateUtils.DAY_IN_MILLIS);
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public float getPageWidth(int position) {
        return (isWide) ? 1f / 3f : 1f;
    }

    public boolean isWide() {
        return isWide;
    }
}
