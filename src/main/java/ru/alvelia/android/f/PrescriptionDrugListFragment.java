/*
 * Lists all prescription drugs as cards in a RecyclerView, newest id first, fed by a single cursor
 * loader. When the result has no rows, an empty view replaces the list. The layout is a two-column
 * staggered grid when MainActivity reports two panes, and a single column otherwise. The create
 * button posts a navigation event on the EventBus and opens the prescription editor. updateUI
 * forces the query to run again.
 */
package ru.alvelia.android.f;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

import ru.alvelia.android.R;
import ru.alvelia.android.a.MainActivity;
import ru.alvelia.android.a.PrescriptionEditActivity;
import ru.alvelia.android.adapter.DrugListAdapterCards;
import ru.alvelia.android.db.PrescriptionDrugManager;
import ru.alvelia.android.loader.EntityCursorLoader;
import ru.alvelia.android.model.PrescriptionDrug;
import ru.alvelia.android.v.SpacesItemDecoration;

/**
 * A fragment showing the list of prescription drugs.
 */
public class PrescriptionDrugListFragment extends SupportFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    @InjectDependency
    private PrescriptionDrugManager prescriptionDrugManager;

    // Button views
    @InjectView(click = true)
    private Button create_prescription_button;

    /**
     * Shown in place of the list whenever the loaded cursor has no rows.
     */
    @InjectView
    private View view_empty;

    /**
     * Bound to the android.R.id.list id rather than one derived from the field name.
     */
    @InjectView(id = android.R.id.list)
    private RecyclerView mRecyclerView;
    private DrugListAdapterCards mAdapter;

    private OnFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PrescriptionDrugListFragment() {
    }

    @SuppressWarnings("unused")
    public static PrescriptionDrugListFragment newInstance(){
        return new PrescriptionDrugListFragment();
    }

    @Override
    public View onCreateView(Bundle savedInstanceState, LayoutInflater inflater,
                             ViewGroup container){
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_prescriptiondruglist,
                container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().initLoader(LOADER_KEY_PRESCRIPTIONDRUGS, null, this);

        // The RecyclerView's own size does not depend on its items, so adapter changes skip a full
        // relayout.
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager;

        // The host is cast to MainActivity, so any other activity fails here with a
        // ClassCastException.
        if(((MainActivity)getActivity()).isTwoPane()) {
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            // The decoration is given the same column count, 2, as the grid.
            mRecyclerView.addItemDecoration(new SpacesItemDecoration(2));
        }
        else {
            layoutManager = new LinearLayoutManager(getActivity());
        }

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdapter = new DrugListAdapterCards(getActivity(), prescriptionDrugManager, null);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    //Loader Section
    private static final int LOADER_KEY_PRESCRIPTIONDRUGS = 5;

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Selects every row. The false argument orders by _ID descending, so the most recently
        // inserted drug comes first.
        return new EntityCursorLoader<>(getActivity(),
                prescriptionDrugManager.select().orderBy(BaseColumns._ID, false), PrescriptionDrug.class);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            mAdapter.swapCursor(cursor);
            // An empty result swaps the list for the empty view, and rows swap them back.
            if (mAdapter.getItemCount() == 0) {
                view_empty.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            } else {
                view_empty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference to the cursor the loader is about to release.
            mAdapter.swapCursor(null);
    }

    public void updateUI(){
        // Discards the current cursor and runs the query again, picking up rows changed elsewhere.
        getLoaderManager().restartLoader(LOADER_KEY_PRESCRIPTIONDRUGS, null, this);

    }

    @Override
    public void onClick(View view) {
        if(view == create_prescription_button) {
            // The event is posted before the editor starts, and the intent carries no extras.
            EventBus.postEvent("NAV_SWITCH_TO_PRESCRIPTIONS");
            Intent intent = new Intent(getActivity(), PrescriptionEditActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Listener for interactions with this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String id);
    }
}
