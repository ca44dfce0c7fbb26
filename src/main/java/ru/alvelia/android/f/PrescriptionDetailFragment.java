/*
 * Shows one prescription: its date, doctor, note, drug cards and an image pager. Three cursor
 * loaders read these from the database, each keyed by the prescription id held in mItem. Outside
 * MainActivity the id comes from the ARG_ITEM_ID argument, and the general section is loaded too.
 * Inside MainActivity only drugs and images are loaded, and the host switches prescriptions
 * through updateUI, which restarts those loaders when the id changes. The options menu opens the
 * editor or, after confirmation, deletes the prescription and reports the deletion through
 * Callbacks, which the activity must implement.
 */
package ru.alvelia.android.f;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.util.ui.ViewUtils;

import ru.alvelia.android.PendingMedicationNotification;
import ru.alvelia.android.R;
import ru.alvelia.android.a.MainActivity;
import ru.alvelia.android.a.PrescriptionEditActivity;
import ru.alvelia.android.adapter.DrugListAdapterCards;
import ru.alvelia.android.adapter.PrescriptionImagePagerAdapter;
import ru.alvelia.android.db.PrescriptionDrugManager;
import ru.alvelia.android.db.PrescriptionImageManager;
import ru.alvelia.android.db.PrescriptionManager;
import ru.alvelia.android.loader.EntityCursorLoader;
import ru.alvelia.android.model.Prescription;
import ru.alvelia.android.model.PrescriptionDrug;
import ru.alvelia.android.model.PrescriptionImage;
import ru.alvelia.android.v.SimpleViewPager;

/**
 * A fragment showing the details of a single prescription.
 */
public class PrescriptionDetailFragment extends SupportFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * Shared and unsynchronized. It is used only in onLoadFinished, which runs on the main thread.
     */
    private static final DateFormat dateFormat = DateFormat.getDateInstance();

    // inject dependencies
    @InjectDependency
    private PrescriptionManager prescriptionManager;

    @InjectDependency
    private PrescriptionDrugManager prescriptionDrugManager;

    @InjectDependency
    private PrescriptionImageManager prescriptionImageManager;



    @InjectView
    private RelativeLayout detailGeneral;
    @InjectView
    private TextView headerGeneral;
    @InjectView
    private TextView headerImages;


    @InjectView
    private TextView prescrNote;
    @InjectView
    private TextView prescrDate;
    @InjectView
    private TextView prescrDoctor;

    @InjectView
    private SimpleViewPager pager;

    /**
     * Hidden in onActivityCreated when the host is MainActivity.
     */
    @InjectView
    private FrameLayout list_item_separator;

    /**
     * The list view containing the drugs of the prescription
     */
    @InjectView
    private LinearLayout listViewDrugs;

    /**
     * Used only to create and bind cards, which are then added as plain children of listViewDrugs
     * rather than through a RecyclerView.
     */
    private DrugListAdapterCards drugListAdapter;
    private PrescriptionImagePagerAdapter imagePagerAdapter;

    /**
     * The ID of the prescription this fragment is presenting.
     */
    private long mItem;

    /**
     * A callback interface that all activities containing this fragment must
     * implement.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been deleted.
         */
        void onPrescriptionItemDeleted(long id);
    }

    /**
     * Default no-op callbacks used while the fragment is not attached.
     */
    private static final Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onPrescriptionItemDeleted(long id) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PrescriptionDetailFragment() {
    }

    /**
     * Sets the id without restarting any loader. updateUI is the method that reloads data for a
     * new id.
     */
    public void setItemId(long itemId) {
        this.mItem = itemId;
    }

    public long getItemId() {
        return this.mItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored value is read with 0 as the default. Without arguments, mItem stays 0 until
        // setItemId or updateUI sets it.
        if (getArguments() != null && getArguments().containsKey(ARG_ITEM_ID)) {
            // Take the prescription ID from the fragment arguments.
            mItem = getArguments().getLong(ARG_ITEM_ID, 0);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        boolean twoPane = getActivity() instanceof MainActivity;

        inflater.inflate(R.menu.prescriptions_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_prescription_edit) {
            Intent intent = new Intent(getActivity(), PrescriptionEditActivity.class);
            // The editor receives the current id under the same ARG_ITEM_ID key.
            intent.putExtra(ARG_ITEM_ID, mItem);
            startActivity(intent);

            return true;
        }
        if (id == R.id.action_prescription_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.delete_prescription_confirm);
            builder.setMessage(R.string.delete_prescription_confirm_message);
            builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes the row first and then tells the host the id. Setting mItem to -1
                    // afterwards means a later updateUI with any real id counts as a change and
                    // reloads. The notification alarm is rescheduled last, after the data has
                    // changed.
                    prescriptionManager.delete(mItem);
                    mCallbacks.onPrescriptionItemDeleted(mItem);
                    mItem = -1;

                    Toast.makeText(getActivity(), getActivity().getString(R.string.prescription_deleted), Toast.LENGTH_LONG).show();
                    PendingMedicationNotification.scheduleNotificationsAlarm(getActivity());

                }
            });
            builder.setNegativeButton(R.string.import_cancel, null);
            builder.show();

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public View onCreateView(Bundle savedInstanceState, LayoutInflater inflater,
                             ViewGroup container) {
        // The Bundle-first signature is the SupportFragment override. attachToRoot is false
        // because the fragment manager attaches the view itself.
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_prescription_detail,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Outside MainActivity the general header and details are made visible, and their loader
        // is started. In MainActivity that section is neither loaded nor unhidden here, and only
        // the separator is removed.
        if (!(getActivity() instanceof MainActivity)) {
            ViewUtils.setInvisible(false, headerGeneral, detailGeneral);
            getLoaderManager().initLoader(LOADER_KEY_PRESCRIPTION, null, this);
        }
        else {
            list_item_separator.setVisibility(View.GONE);
        }

        // initLoader reuses a loader that survived recreation instead of querying again.
        getLoaderManager().initLoader(LOADER_KEY_PRESCRIPTIONDRUGS, null, this);
        getLoaderManager().initLoader(LOADER_KEY_PRESCRIPTIONIMAGES, null, this);

        // Both adapters start with no cursor until their loader delivers one.
        drugListAdapter = new DrugListAdapterCards(getActivity(), prescriptionDrugManager, null);
        imagePagerAdapter = new PrescriptionImagePagerAdapter(getActivity(), prescriptionImageManager, null);
        pager.setAdapter(imagePagerAdapter);
        pager.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            }
        });
    }

    //Loader Section
    private static final int LOADER_KEY_PRESCRIPTION = 2;
    /**
     * Each key must be distinct within this fragment's LoaderManager, because onCreateLoader and
     * onLoadFinished dispatch on it.
     */
    private static final int LOADER_KEY_PRESCRIPTIONDRUGS = 3;
    private static final int LOADER_KEY_PRESCRIPTIONIMAGES = 4;

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Each query captures mItem when the loader is created, so a new id needs restartLoader.
        // An unknown id returns null.
        switch (loaderId) {
            case LOADER_KEY_PRESCRIPTION:
                return new EntityCursorLoader<>(getActivity(),
                        prescriptionManager.select().whereId(mItem), Prescription.class);
            case LOADER_KEY_PRESCRIPTIONDRUGS:
                return new EntityCursorLoader<>(getActivity(),
                        prescriptionDrugManager.selectWherePrescrId(mItem), PrescriptionDrug.class);
            case LOADER_KEY_PRESCRIPTIONIMAGES:
                return new EntityCursorLoader<>(getActivity(),
                        prescriptionImageManager.selectWherePrescrId(mItem), PrescriptionImage.class);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_KEY_PRESCRIPTION:
                // An empty cursor, such as one for a deleted row or an id of 0 or -1, leaves the
                // previously shown texts as they were.
                if (cursor != null && cursor.moveToFirst()) {
                    Prescription prescription = prescriptionManager.readRow(cursor);
                    prescrDate.setText(dateFormat.format(prescription.date));
                    prescrDoctor.setText(prescription.doctor);
                    // A null or empty note hides the note view entirely instead of showing a blank
                    // line.
                    if(prescription.note != null && prescription.note.length() > 0) {
                        ViewUtils.setGone(false, prescrNote);
                        prescrNote.setText(prescription.note);
                    }
                    else {
                        ViewUtils.setGone(true, prescrNote);
                    }
                }
                break;
            case LOADER_KEY_PRESCRIPTIONDRUGS:
                drugListAdapter.swapCursor(cursor);
                // Every reload removes the old cards and builds one bound card per row. For
                // example, three rows give three children, with positions 0 to 2. Nothing is
                // recycled, so every row is inflated at once.
                listViewDrugs.removeAllViews();
                for (int i=0; i < drugListAdapter.getItemCount(); i++){
                    DrugListAdapterCards.DrugCardHolder holder = drugListAdapter.createViewHolder(listViewDrugs,0);
                    drugListAdapter.bindViewHolder(holder, i);
                    listViewDrugs.addView(holder.itemView);
                }
                break;
            case LOADER_KEY_PRESCRIPTIONIMAGES:
                imagePagerAdapter.swapCursor(cursor);
                // Swiping is enabled only with more than two images. For example, two images leave
                // paging off and three turn it on.
                pager.setPagingEnabled(imagePagerAdapter.getCount()>2);
                // With zero images, both the header and the pager are gone.
                ViewUtils.setGone(imagePagerAdapter.getCount() == 0, headerImages, pager);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The prescription loader has no case because its values were already copied into the text
        // views and no cursor is kept.
        switch (loader.getId()) {
            case LOADER_KEY_PRESCRIPTIONDRUGS:
                drugListAdapter.swapCursor(null);
                break;
            case LOADER_KEY_PRESCRIPTIONIMAGES:
                imagePagerAdapter.swapCursor(null);
                break;
        }
    }

    private Callbacks mCallbacks = sDummyCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * An id of 0 hides the detail container and returns. That path casts the host to MainActivity.
     * A different id restarts only the drug and image loaders. For example, showing 4 and then
     * calling updateUI(9) reloads both, while calling updateUI(9) again only makes the container
     * visible.
     */
    public void updateUI(long id) {
        if (id == 0) {
            ((MainActivity) getActivity()).setDetailContainerVisible(false);
            return;
        }

        if (id != mItem) {
            mItem = id;

            getLoaderManager().restartLoader(LOADER_KEY_PRESCRIPTIONDRUGS, null, this);
            getLoaderManager().restartLoader(LOADER_KEY_PRESCRIPTIONIMAGES, null, this);

        }
        mItem = id;
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setDetailContainerVisible(true);
    }
}
