/*
 * Shows a day-by-day schedule in a ViewPager whose page index is a day count since the epoch, with
 * a date label, previous and next buttons, menu actions and a date picker for jumping between
 * days. updateUI, run on each resume, picks between the pager and an empty view depending on
 * whether any prescriptions exist. It attaches the adapter, moves to the requested day or to
 * today, and after a delay may show a single-use showcase hint on the toolbar. Each jump to a
 * computed day subtracts one page when the adapter reports itself wide. Conversions go between
 * local instants and day numbers by adding or subtracting the zone offset.
 */
package ru.alvelia.android.f;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

import ru.alvelia.android.R;
import ru.alvelia.android.Utils;
import ru.alvelia.android.a.PrescriptionEditActivity;
import ru.alvelia.android.adapter.ScheduleDayFragmentAdapter;
import ru.alvelia.android.db.PrescriptionManager;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;

public class ScheduleCardListFragment extends SupportFragment implements DatePickerDialog.OnDateSetListener,
                                                                         View.OnClickListener {

    /**
     * Stays null when the host does not implement Callbacks, and is reset to null on detach.
     */
    private Callbacks mListener;

    private ScheduleDayFragmentAdapter mAdapter;

    @InjectDependency
    private PrescriptionManager prescriptionManager;

    @InjectView
    private ViewPager pager;

    @InjectView
    private TextView textViewDate;

    @InjectView
    private View view_main;

    @InjectView
    private View view_empty;

    @InjectView(click = true)
    private ImageButton buttonPrev;

    @InjectView(click = true)
    private ImageButton buttonNext;

    @InjectView(click = true)
    private Button create_prescription_button;

    /**
     * Shared by all instances; onCreate sets its zone to UTC, so formatting day * DAY_IN_MILLIS
     * yields that day's calendar date on any device zone.
     */
    private static final SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance();

    private static final String ARG_CURRENT_DAY = "current_day";
    private static final String SHOWCASE_SCHEDULE_ID = "showcase_schedule";

    /**
     * Day number taken from the arguments; 0, also the default when there are no arguments, makes
     * updateUI fall back to today.
     */
    private int mParamCurrentDay = 0;

    /**
     * The day is stored under ARG_CURRENT_DAY, and onCreate reads it back into mParamCurrentDay.
     */
    public static ScheduleCardListFragment newInstance(int currentDay) {

        ScheduleCardListFragment fragment = new ScheduleCardListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CURRENT_DAY, currentDay);
        fragment.setArguments(args);
        return fragment;

    }

    public ScheduleCardListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            mParamCurrentDay = getArguments().getInt(ARG_CURRENT_DAY);

        }

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(Bundle savedInstanceState, LayoutInflater inflater, ViewGroup container) {

        return getActivity().getLayoutInflater().inflate(R.layout.fragment_schedule_cards, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mAdapter = new ScheduleDayFragmentAdapter(getChildFragmentManager(), getActivity());

        // Each selected page index is a day number, so the label follows swipes as well as
        // programmatic jumps; it is skipped when the label view is absent.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageSelected(int position) {

                if (textViewDate != null) {

                    setTextViewDate(position);

                }

            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            public void onPageScrollStateChanged(int state) {}

        });

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {

            // The cast fails for hosts without Callbacks, and the exception is swallowed.
            mListener = (Callbacks) activity;

        } catch (ClassCastException e) {

            // The host activity is not required to implement Callbacks

        }

    }

    @Override
    public void onDetach() {

        super.onDetach();
        mListener = null;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (pager != null) {

            // Stores the current page under the same key that newInstance uses for its argument.
            outState.putInt(ARG_CURRENT_DAY, pager.getCurrentItem());

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Both menu resources are inflated into the same menu, so their items appear together.
        inflater.inflate(R.menu.schedule_list_main, menu);
        inflater.inflate(R.menu.schedule_list, menu);

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_today) {

            // localNowMs / DAY_IN_MILLIS gives the local day number. At 01:00 local time in UTC+3
            // it is 22:00 UTC the day before, and adding 3 hours moves the value back onto the
            // local date before the division.
            pager.setCurrentItem(((int) (localNowMs() / DateUtils.DAY_IN_MILLIS))
                    - (mAdapter.isWide() ? 1 : 0));
            return true;

        } else if (id == R.id.action_select_date) {

            showDatePicker();
            return true;

        } else if (id == R.id.action_navigate_tomorrow) {

            // Tomorrow and yesterday are one page each way, because each page is one day.
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            return true;

        } else if (id == R.id.action_navigate_yesterday) {

            pager.setCurrentItem(pager.getCurrentItem() - 1);
            return true;

        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onResume() {

        super.onResume();
        updateUI();

    }

    // Current time shifted by the local zone offset; pages are indexed by day number since the epoch
    long localNowMs() {

        Calendar c = Calendar.getInstance();
        TimeZone tz = c.getTimeZone();
        // getOffset at this instant includes daylight saving, not only the zone's raw offset.
        int millisDelta = tz.getOffset(c.getTimeInMillis());

        return c.getTimeInMillis() + millisDelta;

    }

    /**
     * daystamp is a page index, that is a day number. The "general_use_today" preference defaults
     * to true.
     */
    private void setTextViewDate(long daystamp) {

        boolean useToday = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("general_use_today", true);

        if (useToday) {

            // t is UTC midnight of that day, and subtracting the local offset gives local
            // midnight. For day 19000 in UTC+3, 3 hours before 19000 * DAY_IN_MILLIS is 21:00 UTC
            // the day before, which is 00:00 local.
            long t = daystamp * DateUtils.DAY_IN_MILLIS;
            int offset = TimeZone.getDefault().getOffset(t);
            textViewDate.setText(Utils.getScheduleDateString(getContext(), t - offset));

        } else {

            textViewDate.setText(sdf.format(daystamp * DateUtils.DAY_IN_MILLIS));

        }

    }

    public void updateUI() {

        // The adapter is notified first, so pages rebuilt below reflect current data.
        mAdapter.notifyDataSetChanged();

        if (prescriptionManager.isPrescriptionsNotEmpty()) {

            view_empty.setVisibility(View.GONE);
            // view_main is null-checked because the injected view may be absent, while view_empty
            // and pager are used directly.
            if (view_main != null) { view_main.setVisibility(View.VISIBLE); }
            pager.setVisibility(View.VISIBLE);
            // The adapter is attached on every resume; an offscreen limit of 1 keeps one page
            // built on each side of the current one.
            pager.setAdapter(mAdapter);
            pager.setOffscreenPageLimit(1);

            // Only a positive argument day is used; 0 or a negative value opens today.
            if (mParamCurrentDay > 0) {

                pager.setCurrentItem(mParamCurrentDay - (mAdapter.isWide() ? 1 : 0), false);

            } else {

                pager.setCurrentItem(((int) (localNowMs() / DateUtils.DAY_IN_MILLIS))
                        - (mAdapter.isWide() ? 1 : 0), false);

            }

            // The label is set directly here in addition to the page-change listener.
            if (textViewDate != null) { setTextViewDate(pager.getCurrentItem()); }

            // presentShowCaseView runs one second later and rechecks the activity and visibility,
            // because the fragment may be gone by then.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    presentShowCaseView();

                }

            }, 1000);

        } else {

            view_empty.setVisibility(View.VISIBLE);
            if (view_main != null) { view_main.setVisibility(View.GONE); }
            pager.setVisibility(View.GONE);

        }

    }

    private void presentShowCaseView() {

        if (getActivity() == null || getActivity().isFinishing() || !isVisible()) {

            return;

        }

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar == null) return;

        // The schedule hint appears only after the "showcase_main" sequence has fired. singleUse
        // with SHOWCASE_SCHEDULE_ID then limits this hint to a single showing.
        if (!new PrefsManager(getContext(), "showcase_main").hasFired()) return;

        // The third toolbar child holds the menu items; the showcase targets the last one
        View v = toolbar.getChildAt(2);

        // Nothing is shown when the third child is not a ViewGroup or has no children.
        if (v instanceof ViewGroup) {

            ViewGroup actionMenuView = (ViewGroup) v;
            final int childCount = actionMenuView.getChildCount();

            if (childCount > 0) {

                View last = actionMenuView.getChildAt(childCount - 1);

                MaterialShowcaseView.Builder builder = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(last)
                        .setDismissText(R.string.showcase_dismiss_text)
                        .setContentText(R.string.showcase_schedule_1)
                        .setDelay(500)
                        .singleUse(SHOWCASE_SCHEDULE_ID)
                        .setDismissOnTouch(true);

                builder.show();

            }

        }

    }

    @Override
    public void onClick(View v) {

        if (v == buttonNext) {

            pager.setCurrentItem(pager.getCurrentItem() + 1);

        } else if (v == buttonPrev) {

            pager.setCurrentItem(pager.getCurrentItem() - 1);

        } else if (v == create_prescription_button) {

            // The navigation event goes onto the bus before the editor opens, so the host can
            // switch sections meanwhile.
            EventBus.postEvent("NAV_SWITCH_TO_PRESCRIPTIONS");
            startActivity(new Intent(getActivity(), PrescriptionEditActivity.class));

        }

    }

    /**
     * Optional for the host activity; onAttach tolerates hosts that do not implement it.
     */
    public interface Callbacks {

        void onFragmentInteraction(Uri uri);

    }

    /**
     * The calendar keeps the current local time of day on the chosen date. Adding the local offset
     * before dividing gives that date's day number, as in localNowMs.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);

        TimeZone tz = calendar.getTimeZone();
        int millisDelta = tz.getOffset(calendar.getTimeInMillis());

        pager.setCurrentItem(((int) ((calendar.getTimeInMillis() + millisDelta) / DateUtils.DAY_IN_MILLIS))
                - (mAdapter.isWide() ? 1 : 0));

    }

    private void showDatePicker() {

        // The picker defaults to today's UTC date. Page 0 keeps that default; otherwise the date
        // comes from the current page, plus one when wide, so page 19000 in wide mode opens on day
        // 19001.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        if (pager.getCurrentItem() > 0) {

            long t = (pager.getCurrentItem() + (mAdapter.isWide() ? 1 : 0)) * DateUtils.DAY_IN_MILLIS;
            calendar.setTimeInMillis(t);

        }

        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        final FragmentActivity activity = getActivity();

        // Devices flagged by Utils get a Holo-themed DatePickerDialog; all others get an
        // AlertDialog holding a calendar-style DatePicker.
        if (Utils.isBrokenSamsungDevice()) {

            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(),
                    android.R.style.Theme_Holo_Light_Dialog);

            DatePickerDialog datePickerDialog = new DatePickerDialog(contextThemeWrapper, new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

                    // Building UTC midnight of the picked date makes the division below an exact
                    // day number with no zone offset involved.
                    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    c.set(Calendar.YEAR, year);
                    c.set(Calendar.MONTH, month);
                    c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);

                    pager.setCurrentItem(((int) (c.getTimeInMillis() / DateUtils.DAY_IN_MILLIS))
                            - (mAdapter.isWide() ? 1 : 0));

                }

            }, currentYear, currentMonth, currentDay);

            datePickerDialog.show();

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            final DatePicker picker = new DatePicker(activity);
            picker.setCalendarViewShown(true);
            picker.setSpinnersShown(false);
            picker.updateDate(currentYear, currentMonth, currentDay);

            builder.setView(picker);
            builder.setPositiveButton(R.string.datepicker_set_button, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    // Same UTC-midnight conversion as the other picker branch, so both dialogs
                    // land on the same page for the same date.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    calendar.set(Calendar.YEAR, picker.getYear());
                    calendar.set(Calendar.MONTH, picker.getMonth());
                    calendar.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());

                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    pager.setCurrentItem(((int) (calendar.getTimeInMillis() / DateUtils.DAY_IN_MILLIS))
                            - (mAdapter.isWide() ? 1 : 0));

                }

            });

            builder.show();

        }

    }

}
