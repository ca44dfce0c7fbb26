/*
 * Manages prescription rows, which carry a state column used as a soft delete and as an
 * active/done flag. Listing queries exclude the deleted state. Both the entity writes and the bulk
 * state updates notify observers on the prescription URI when they change something.
 * changeTimeZone shifts stored dates so wall-clock times are kept.
 */
package ru.alvelia.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;
import java.util.TimeZone;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;

import ru.alvelia.android.model.Prescription;

public class PrescriptionManager extends EntityManager<Prescription> {

	public PrescriptionManager(Context ctx) {
		super(Prescription.class, ctx);
	}
	
	public static Uri getNotificationUri() {
		return Uri.parse("sqlite://ru.alvelia.android.database/"
				+ Prescription.class.getSimpleName());		
	}
	
	public void notifyDBChange() {
		getContext().getContentResolver().notifyChange(getNotificationUri(), null);
	}
	
	/**
	 * Sorts by state ascending, then by date newest first within each state.
	 */
	public Select<Prescription> selectNotDeleted() {
		return select()
			.where("state", Is.NOT_EQUAL, Prescription.STATE_DELETED)
			.orderBy("state", true)
			.orderBy("date", false);			
	}
	
	/**
	 * True as soon as one non-deleted prescription exists; limit(1) keeps the count at most one.
	 */
	public boolean isPrescriptionsNotEmpty() {
		return select()
				.where("state", Is.NOT_EQUAL, Prescription.STATE_DELETED)
				.limit(1)
				.count() > 0;
	}
	
	public Select<Prescription> selectActive() {
		return select()
			.where("state", Is.NOT_EQUAL, Prescription.STATE_DELETED);
	}
	
	/**
	 * The bulk update bypasses the overridden update(item), so it sends its own notification, and
	 * only when at least one row changed.
	 */
	public void setStateForIds(int state, long[] ids) {
		ContentValues cv = new ContentValues();
		cv.put("state", state);
		int count = update()
			.where("_id", Is.IN, ids)
			.setValues(cv)
			.execute();
		if (count > 0) {
			notifyDBChange();
		}
	}
	
	/**
	 * Returns the number of rows changed: 0 for an unknown id, 1 for a match.
	 */
	public int setState(long id, int state) {
		ContentValues cv = new ContentValues();
		cv.put("state", state);
		int count = update()
			.where("_id", Is.EQUAL, id)
			.setValues(cv)
			.execute();
		if (count > 0) {
			notifyDBChange();
		}
		return count; 
	}

	@Override
	public boolean create(Prescription item) {
		boolean r = super.create(item);
		if (r) {
			notifyDBChange();
		}
		return r;
	}
	
	@Override
	public boolean update(Prescription item) {
		boolean r = super.update(item);
		if (r) {
			notifyDBChange();
		}
		return r;
	}
	
	@Override
	public boolean delete(long id) {
		boolean r = super.delete(id);
		if (r) {
			notifyDBChange();
		}
		return r;
	}

	/**
	 * Uses the same offset difference as the drug manager, applied to the prescription date.
	 * super.update avoids one notification per row, and a single notification follows the loop.
	 */
	public void changeTimeZone(TimeZone from, TimeZone to) {
		Cursor c = select().execute();
		try {
			while (c.moveToNext()) {
				Prescription prescription = readRow(c);
				long offset = to.getOffset(prescription.date.getTime()) - from.getOffset(prescription.date.getTime());
				prescription.date = new Date(prescription.date.getTime() - offset);
				super.update(prescription);
			}
			notifyDBChange();
		}
		finally {
			c.close();
		}
	}
	
}
