/*
 * Stores one scheduled dose of a prescription drug as a row of the "schedule" table, with its
 * date, the drug, a status code and the time the status changed. The status code doubles as an
 * index into two parallel arrays that map it to an icon and a label, so the accessors work only
 * for the three STATUS values.
 */
package ru.alvelia.android.model;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

import ru.alvelia.android.R;

@Table(name = "schedule")
public class Schedule extends Entity{

	public static final int STATUS_NOT_TAKEN = 0;
	public static final int STATUS_TAKEN = 1;
	public static final int STATUS_SKIPPED = 2;

	/**
	 * The order must match STATUS_NOT_TAKEN, STATUS_TAKEN and STATUS_SKIPPED (0, 1, 2). Any status
	 * outside 0..2 makes getStatusImageResource and getStatusText throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] status_image_resource = {R.drawable.ic_status_not_taken, R.drawable.ic_status_taken, R.drawable.ic_status_skipped};
	private static final int[] status_text_resource = {R.string.status_not_taken, R.string.status_taken, R.string.status_skipped};

	private static final long serialVersionUID = 2L;
	
	@Column(nullable = false)
	public Date date;

	@Column(eager = true, nullable = false)
	public PrescriptionDrug prescriptionDrug;
        
	@Column(nullable = false)
	public int status;
        
        @Column
        public long statusChangedDateTime;
	
	public Schedule(){
		//entity requires a no-arg constructor
		date = new Date(); //default value so that date is never null
	}
	
	public Schedule(PrescriptionDrug pd, Date date){
		this.prescriptionDrug = pd;
		this.date = date;
		this.status = STATUS_NOT_TAKEN;
	}
        
        /**
         * Any status other than STATUS_NOT_TAKEN records the scheduled date's millis as the change
         * time, so a skipped dose changes at its own scheduled moment. Otherwise the time stays 0,
         * which the CSV export writes as an empty cell.
         */
        public Schedule(PrescriptionDrug pd, Date date, int status){
		this.prescriptionDrug = pd;
		this.date = date;
		this.status = status;
                //a not taken schedule has no status change time
                if (status != STATUS_NOT_TAKEN){
                    statusChangedDateTime = date.getTime();
                }
	}
        
        public int getStatusImageResource(){
            return status_image_resource[status];
        }
        
        /**
         * Shows only the time of day. A value of 0 is formatted as the epoch instant in local
         * time.
         */
        public String getStatusChangedTimeString(Context context){
            return DateUtils.formatDateTime(context, statusChangedDateTime, DateUtils.FORMAT_SHOW_TIME);
        }
        
        public String getStatusText(Context context){
            return context.getString(status_text_resource[status]);
        }
	
}
