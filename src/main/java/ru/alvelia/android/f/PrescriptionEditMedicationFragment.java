package ru.alvelia.android.f;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

import ru.alvelia.android.R;
import ru.alvelia.android.a.PrescriptionEditDrugActivity;
import ru.alvelia.android.adapter.DrugListAdapter;
import ru.alvelia.android.db.PrescriptionDrugManager;
import ru.alvelia.android.loader.EntityCursorLoader;
import ru.alvelia.android.model.PrescriptionDrug;
import ru.alvelia.android.v.SpacesItemDecoration;

/**
 * A fragment representing the list of drugs of a prescription. Activities containing this fragment MUST implement
 * the {@link Callbacks} interface.
 */
public class PrescriptionEditMedicationFragment extends SupportFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private static final String ARG_ITEM_ID = "item";


    /**
     * Zero when no argument was given, because getLong defaults to 0. The loader then selects by
     * ID 0.
     */
    private long mPrescriptionItemID;
    private ArrayList<PrescriptionDrug> mPrescriptionDrugs;
    private DrugListAdapter drugListAdapter;

    /**
     * RecyclerView
     */
    @InjectView(id = android.R.id.list)
    private RecyclerView mRecyclerView;

    @InjectView(id = android.R.id.empty)
    private LinearLayout empty_view;
    @InjectView(click = true)
    private Button add_medication_button;

    @InjectDependency
    private PrescriptionDrugManager prescriptionDrugManager;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param prescriptionId the prescription ID.
     * @return A new instance of this fragment.
     */
    public static PrescriptionEditMedicationFragment newInstance(long prescriptionId) {
        PrescriptionEditMedicationFragment fragment = new PrescriptionEditMedicationFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ITEM_ID, prescriptionId);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The fragment's current callbacks member, activities containing this fragment must
     * implement.
     */
    private Callbacks mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PrescriptionEditMedicationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPrescriptionItemID = getArguments().getLong(ARG_ITEM_ID);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(Bundle savedInstanceState, final LayoutInflater inflater, ViewGroup container) {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_prescriptiondrug, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The RecyclerView's own size does not change with the adapter contents, so item changes
        // need no full relayout.
        mRecyclerView.setHasFixedSize(true);

        // use a two-column grid layout manager on two-pane layouts,
        // a linear layout manager otherwise
        RecyclerView.LayoutManager layoutManager;
        // Two-pane layouts get a two-column staggered grid with spacing. Single-pane layouts get
        // one column.
        if (getResources().getBoolean(R.bool.has_two_panes)) {
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            mRecyclerView.addItemDecoration(new SpacesItemDecoration(2));
        } else {
            layoutManager = new LinearLayoutManager(getActivity());
        }
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());


        // Starts without a cursor, then receives one in onLoadFinished. It also gets the
        // prescription ID.
        drugListAdapter= new DrugListAdapter(
                    getActivity(),
                    prescriptionDrugManager,
                    null,
                    mPrescriptionItemID
            );
            mRecyclerView.setAdapter(drugListAdapter);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.prescription_edit_add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_item_add) {
            Intent prescrEditIntent = new Intent(this.getActivity(), PrescriptionEditDrugActivity.class);
            // The drug editor receives the owning prescription under the "prescr_id" extra. The
            // add button below sends the same intent.
            prescrEditIntent.putExtra("prescr_id", mPrescriptionItemID);
            startActivity(prescrEditIntent);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement Callbacks fails here with ClassCastException.
            mListener = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Callbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v == add_medication_button) {
            Intent prescrEditIntent = new Intent(this.getActivity(), PrescriptionEditDrugActivity.class);
            prescrEditIntent.putExtra("prescr_id", mPrescriptionItemID);
            startActivity(prescrEditIntent);
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface Callbacks {
        public void onFragmentInteraction(String id);
    }

    /**
     * Loader stuff
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects only the drugs of this prescription.
        return new EntityCursorLoader<PrescriptionDrug>(getActivity(), prescriptionDrugManager.selectWherePrescrId(mPrescriptionItemID), PrescriptionDrug.class);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        drugListAdapter.swapCursor(cursor);
        // RecyclerView has no built-in empty view, so visibility is toggled by hand. The check
        // follows the swap, so the count reflects the new cursor.
        if (drugListAdapter.getItemCount() == 0) {
            empty_view.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
        else {
            empty_view.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor reference. The empty view is not toggled here.
        drugListAdapter.swapCursor(null);
    }
}
