package ru.alvelia.android.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import org.droidparts.Injector;

import ru.alvelia.android.PendingMedicationNotification;
import ru.alvelia.android.R;
import ru.alvelia.android.a.PrescriptionEditDrugActivity;
import ru.alvelia.android.db.PrescriptionDrugManager;
import ru.alvelia.android.db.ScheduleManager;

/**
 * The drug cards of one prescription in its editor: a tap edits the drug, a long press offers to
 * finish its course.
 */
public class DrugListAdapter extends DrugListAdapterCards {
    private final long prescriptionId;
    private final ScheduleManager scheduleManager;

    public DrugListAdapter(Context context, PrescriptionDrugManager manager, Cursor cursor, long prescriptionId) {
        super(context, manager, cursor);
        this.prescriptionId = prescriptionId;
        scheduleManager = Injector.getDependency(context, ScheduleManager.class);
    }

    @Override
    public DrugCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final DrugCardHolder holder = super.onCreateViewHolder(parent, viewType);
        // The holder's item id is the bound drug's row id, read at the time of the tap.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PrescriptionEditDrugActivity.class);
                intent.putExtra(PrescriptionEditDrugActivity.ARG_PRESCR_ID, prescriptionId);
                intent.putExtra(PrescriptionEditDrugActivity.ARG_DRUG_ID, holder.getItemId());
                getContext().startActivity(intent);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                confirmFinishCourse(holder.getItemId());
                return true;
            }
        });
        return holder;
    }

    private void confirmFinishCourse(final long drugId) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.prescriptions_finish_course_title)
                .setMessage(R.string.prescriptions_finish_course_message)
                .setPositiveButton(R.string.prescriptions_finish_course, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        scheduleManager.finishCourse(drugId);
                        // Overdue items of this drug are gone now, so the reminder alarm is redone.
                        PendingMedicationNotification.scheduleNotificationsAlarm(getContext());
                    }
                })
                .setNegativeButton(R.string.import_cancel, null)
                .show();
    }
}
