/*
 * Lets the user edit a prescription's date, doctor and note. onCreate reads the ID from the
 * arguments, onResume checks it and loads the record on a background task, and onPostExecute fills
 * mPrescription and the fields. The date button opens a picker whose result lands in prescrDate.
 * On pause, saveData copies the fields back, rereads the stored state, updates the record and
 * reports it to the host activity. onAttach throws unless that activity implements Callbacks.
 */
package ru.alvelia.android.f;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

import ru.alvelia.android.R;
import ru.alvelia.android.Utils;
import ru.alvelia.android.db.PrescriptionManager;
import ru.alvelia.android.model.Prescription;

public class PrescriptionEditGeneralFragment extends SupportFragment implements DatePickerDialog.OnDateSetListener, View.OnClickListener {
    private static final String ARG_ITEM_ID = "item";
    /**
     * Shared, default-locale date format, used only from main-thread callbacks (onPostExecute and
     * onDateSet).
     */
    private static final java.text.DateFormat dateFormat = DateFormat.getDateInstance();

    private Prescription mPrescription;

    @InjectView
    private Button buttonDate;
    @InjectView
    private TextView textViewDoctor;
    @InjectView
    private TextView textViewNote;

    private long mItemID;
    /**
     * Defaults to now until the load or the picker replaces it; fillPrescriptionFromFields writes
     * it into the prescription.
     */
    private Date prescrDate = new Date();

    private Callbacks mListener;

    @InjectDependency
    private PrescriptionManager prescriptionManager;


    /**
     * prescriptionId is the prescription ID. It must be positive, or onResume throws.
     */
    public static PrescriptionEditGeneralFragment newInstance(long prescriptionId) {
        PrescriptionEditGeneralFragment fragment = new PrescriptionEditGeneralFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ITEM_ID, prescriptionId);
        fragment.setArguments(args);
        return fragment;
    }

    public PrescriptionEditGeneralFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mItemID = getArguments().getLong(ARG_ITEM_ID);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(Bundle savedInstanceState, final LayoutInflater inflater, ViewGroup container) {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_prescription_edit_general, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        buttonDate.setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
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
        // getLong returns 0 when the argument is absent, so this also catches a fragment created
        // without newInstance.
        if (mItemID <= 0) {
            throw new IllegalStateException("Should set Prescription Item ID");
        }
        // Reloads on every resume; this does not drop edits because onPause has already saved
        // them.
        new PrescriptionLoadTask().execute(mItemID);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves whenever the fragment leaves the foreground, while mListener is still attached.
        saveData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Consumed here without saving; the save happens in onPause.
            case R.id.action_done:
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void fillPrescriptionFromFields() {
        if (mPrescription != null) {
            mPrescription.note = textViewNote.getText().toString();
            mPrescription.doctor = textViewDoctor.getText().toString();
            mPrescription.date = prescrDate;
        }
    }

    public void saveData() {
        if (mPrescription != null) {
            fillPrescriptionFromFields();
            // The state may have changed since the load, as finishing a course from the editor does.
            mPrescription.state = prescriptionManager.read(mPrescription.id).state;
            prescriptionManager.update(mPrescription);
            // mListener is set in onAttach and cleared in onDetach, so this call must happen while
            // the fragment is attached.
            mListener.onSavePrescription(mPrescription);
        }
    }

    public Prescription getPrescription() {
        return mPrescription;
    }

    @Override
    public void onClick(View v) {
        Calendar cal = Calendar.getInstance();
        // The picker opens on the current date; Calendar's zero-based month matches what
        // DatePickerDialog expects.
        cal.setTime(prescrDate);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        Context context = v.getContext();
        // On devices Utils flags, the dialog uses a Holo light dialog theme instead of the view's
        // own theme.
        if (Utils.isBrokenSamsungDevice())
            context = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
        new DatePickerDialog(context, this, year, month, day).show();
    }

    public boolean isPrescriptionGeneralEmpty() {
        // Copies the current text first, so unsaved typing counts; a prescription that is not
        // loaded or was deleted counts as empty.
        fillPrescriptionFromFields();
        return mPrescription == null || mPrescription.isEmpty();
    }

    public void deletePrescription() {

        if (mPrescription != null) {
            prescriptionManager.delete(mPrescription.id);
            // Clearing the reference turns a later saveData, such as the one in onPause, into a
            // no-op, so the deleted record is not written back.
            mPrescription = null;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time and milliseconds, so the stored date is local midnight of
        // the chosen day; monthOfYear is zero-based like Calendar's and is passed through
        // unchanged.
        cal.clear();
        cal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        prescrDate = cal.getTime();
        buttonDate.setText(dateFormat.format(prescrDate));
    }

    private class PrescriptionLoadTask extends AsyncTask<Long, Void, Prescription> {

        @Override
        protected Prescription doInBackground(Long... params) {
            // Runs the database read off the main thread.
            return prescriptionManager.read(params[0]);
        }

        @Override
        protected void onPostExecute(Prescription prescription) {

            mPrescription = prescription;
            // If the views are gone, mPrescription is still set, but prescrDate keeps its old
            // value and is saved into the record on the next pause.
            if (prescription != null && dateFormat != null && buttonDate != null) {
                buttonDate.setText(dateFormat.format(prescription.date));
                prescrDate = prescription.date;
                textViewDoctor.setText(prescription.doctor);
                textViewNote.setText(prescription.note);
            }
        }
    }

    /**
     * The host activity receives each saved prescription through this interface.
     */
    public interface Callbacks {
        void onSavePrescription(Prescription prescription);
    }

}
