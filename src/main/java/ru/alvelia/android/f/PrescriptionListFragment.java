/*
 * Lists the prescriptions returned by the manager's not-deleted query in a sticky-header grid fed
 * by a cursor loader, and reports the chosen prescription's id to the host activity through
 * Callbacks. onActivityCreated starts the loader and builds the adapter, and onResume restarts the
 * loader through updateList. onLoadFinished swaps the cursor into the adapter and shows or hides
 * the floating button. In two-pane mode it then posts a selection of the first row so the detail
 * pane follows the list. The checked row is kept as a wrapper position in mActivatedPosition and
 * saved across restarts.
 */
package ru.alvelia.android.f;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

import ru.alvelia.android.R;
import ru.alvelia.android.a.MainActivity;
import ru.alvelia.android.a.PrescriptionEditActivity;
import ru.alvelia.android.adapter.PrescriptionListAdapter;
import ru.alvelia.android.db.PrescriptionManager;
import ru.alvelia.android.loader.EntityCursorLoader;
import ru.alvelia.android.model.Prescription;

public class PrescriptionListFragment extends SupportFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener  {

    /**
     * Injected through the droidparts annotation; it supplies the query for the loader and is
     * handed to the adapter.
     */
    @InjectDependency
    private PrescriptionManager prescriptionManager;

    @InjectView(id = android.R.id.empty)
    private LinearLayout empty_view;

    @InjectView(id = android.R.id.list)
    private StickyGridHeadersGridView mListView;

    @InjectView(click = true)
    private FloatingActionButton floating_action_button;

    @InjectView(click = true)
    private Button add_prescription_button;

    private PrescriptionListAdapter prescriptionListAdapter;
    private StickyGridHeadersBaseAdapterWrapper adapterWrapper;

    /**
     * Starts as a no-op implementation, so selection calls made before attach or after detach do
     * nothing instead of failing on null.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * ListView.INVALID_POSITION means no row is checked.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    public long mActivatedId = -1;
    /**
     * Read from MainActivity in onActivityCreated; it turns on single-choice mode and the
     * automatic first-row selection after each load.
     */
    private boolean isTwoPane;

    @Override
    public void onClick(View view) {

        // Both add buttons open the editor with an intent that carries no extras.
        if(view == add_prescription_button ||
           view == floating_action_button) {

            startActivity(new Intent(getActivity(), PrescriptionEditActivity.class));

        }

    }

    /**
     * restartLoader drops the current loader's data and runs the query again, so changes made in
     * the editor appear when onResume calls this.
     */
    public void updateList() {

        getLoaderManager().restartLoader(MainActivity.LOADER_PRESCRIPTIONS, null, this);

    }

    /**
     * With an empty adapter it clears the check and reports 0 instead of a row id. Otherwise it
     * takes the first prescription's id from the unwrapped adapter and lets setActivatedId find
     * that id among the wrapper rows.
     */
    public void updateDetailFragment() {

        if (prescriptionListAdapter.getCount() == 0) {

            setActivatedPosition(ListView.INVALID_POSITION);
            mCallbacks.onPrescriptionItemSelected(0);

        } else {

            long id = prescriptionListAdapter.getItemId(0);
            setActivatedId(id);
            mCallbacks.onPrescriptionItemSelected(id);

        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The loader is built from the manager's not-deleted selection, and each load produces a
        // cursor for the Prescription entity.
        return new EntityCursorLoader<>(getActivity(),
                prescriptionManager.selectNotDeleted(),
                Prescription.class);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        prescriptionListAdapter.swapCursor(cursor);

        mListView.setEmptyView(empty_view);

        // A null cursor and a cursor with zero rows both count as empty here.
        if (cursor == null || cursor.getCount() <= 0) {
            floating_action_button.setVisibility(View.GONE);
            getActivity().invalidateOptionsMenu();
        } else {
            floating_action_button.setVisibility(View.VISIBLE);
        }

        if (isTwoPane && cursor != null) {

            // Posting to the main looper runs updateDetailFragment after this callback returns,
            // once the adapter already holds the new cursor.
            new Handler().post(new Runnable() {
                @Override
                public void run() {

                    updateDetailFragment();

                }
            });

        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

        // The check is cleared before the cursor goes, so no position stays checked against rows
        // that no longer exist.
        setActivatedPosition(ListView.INVALID_POSITION);
        prescriptionListAdapter.swapCursor(null);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(Bundle savedInstanceState, LayoutInflater inflater, ViewGroup container) {

        return getActivity().getLayoutInflater().inflate(R.layout.fragment_prescription_list, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader already registered under this id, for example after a
        // configuration change, rather than starting a new query.
        getLoaderManager().initLoader(MainActivity.LOADER_PRESCRIPTIONS, null, this);

        isTwoPane = ((MainActivity) getActivity()).isTwoPane();
        if (isTwoPane) {

            setActivateOnItemClick(true);

        }

        // A position is saved only when one was valid, so a missing key leaves nothing checked.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {

            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));

        }

        mListView.setOnItemClickListener(this);

        prescriptionListAdapter = new PrescriptionListAdapter(getActivity(), prescriptionManager, null);
        mListView.setAdapter(prescriptionListAdapter);
        // The cast relies on the grid wrapping the adapter in setAdapter; setActivatedId uses this
        // wrapper because its positions include header rows.
        adapterWrapper = (StickyGridHeadersBaseAdapterWrapper) mListView.getAdapter();

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // Fails at attach time when the host cannot receive selections.
        if (!(activity instanceof Callbacks)) {

            throw new IllegalStateException("Activity must implement fragment's callbacks.");

        }

        mCallbacks = (Callbacks) activity;

    }

    @Override
    public void onDetach() {

        super.onDetach();
        mCallbacks = sDummyCallbacks;

    }

    @Override
    public void onResume() {

        super.onResume();
        updateList();

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // position is a wrapper position, the same kind that setActivatedId stores.
        mActivatedPosition = position;
        mCallbacks.onPrescriptionItemSelected(id);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {

            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);

        }

    }

    /**
     * Single-choice mode keeps one cell checked as the activated row, and CHOICE_MODE_NONE turns
     * checking off.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {

        mListView.setChoiceMode(activateOnItemClick ?
                ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);

    }

    /**
     * For INVALID_POSITION it unchecks the position stored before. Otherwise it checks the new
     * position, and single-choice mode unchecks the previous one.
     */
    private void setActivatedPosition(int position) {

        if (position == ListView.INVALID_POSITION) {
            mListView.setItemChecked(mActivatedPosition, false);
        } else {
            mListView.setItemChecked(position, true);
        }

        mActivatedPosition = position;

    }

    // Positions are looked up in the wrapper, which includes the header rows
    private void setActivatedId(long itemId) {

        // Linear scan over wrapper rows in which the first match wins. If the grid opens with a
        // header, the first prescription sits at position 1, not 0. When no row matches, the
        // activation stays unchanged.
        for(int i = 0; i < adapterWrapper.getCount(); i++) {
            if(itemId == adapterWrapper.getItemId(i)) {
                setActivatedPosition(i);
                break;
            }
        }

    }

    /**
     * Implemented by the host activity, which receives the id of the prescription chosen in the
     * list.
     */
    public static interface Callbacks {

        void onPrescriptionItemSelected(long id);

    }

    private static final Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onPrescriptionItemSelected(long id) { }
    };

    private static final String STATE_ACTIVATED_POSITION = "activated_position";

}
