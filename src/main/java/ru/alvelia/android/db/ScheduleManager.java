/*
 * Stores dose schedule items, generates them from a drug's course settings, and keeps each
 * prescription's active or done state in step with its items. Entity writes notify observers on
 * the schedule URI. update and delete then recompute the state of every non-deleted prescription
 * through the prescription and drug managers taken from the Injector, and so do bulk status
 * changes and finishCourse when they change rows. Queries select items by day, by drug, or by
 * whether they are due relative to the current clock.
 */
package ru.alvelia.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.droidparts.Injector;
import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;

import ru.alvelia.android.model.Prescription;
import ru.alvelia.android.model.PrescriptionDrug;
import ru.alvelia.android.model.Schedule;

public class ScheduleManager extends EntityManager<Schedule> {

	public ScheduleManager(Context ctx) {
		super(Schedule.class, ctx);
	}
	
	public static Uri getNotificationUri() {
		return Uri.parse("sqlite://ru.alvelia.android.database/"
				+ Schedule.class.getSimpleName());
	}
	
	public void notifyDBChange() {
		getContext().getContentResolver().notifyChange(getNotificationUri(), null);
	}

	@Override
	public boolean create(Schedule item) {
		boolean r = super.create(item);
		if (r) {
			notifyDBChange();
		}
		return r;
	}
	
	/**
	 * The prescription state refresh runs even when the update reports failure.
	 */
	@Override
	public boolean update(Schedule item) {
		boolean r = super.update(item);
		if (r) {
			notifyDBChange();
		}
		// refresh prescription states according to
		// remaining not taken schedule items
		updateAllPrescriptionsState();
		return r;
	}
	
	@Override
	public boolean delete(long id) {
		boolean r = super.delete(id);
		if (r) {
			notifyDBChange();
		}
		// refresh prescription states according to
		// remaining not taken schedule items
		updateAllPrescriptionsState();
		return r;
	}
	
	public List<Schedule> readSchedules(Date startDate) {
		return readAll(select()
				.where("date", Is.EQUAL, startDate));
	}

	/**
	 * BETWEEN includes both ends, so this version also matches an item exactly at the next
	 * midnight, while the long version below ends 1 ms earlier.
	 */
	public Select<Schedule> selectOneDay(Calendar startDate) {
		Date beginDate = startDate.getTime();
		Date endDate = new Date(beginDate.getTime() + DateUtils.DAY_IN_MILLIS);
		return select()
				.where("date", Is.BETWEEN, beginDate.getTime(), endDate.getTime())
				.orderBy("date", true);
	}
	
	public Select<Schedule> selectOneDay(long startDate) {
		return select()
				.where("date", Is.BETWEEN, startDate, startDate + DateUtils.DAY_IN_MILLIS - 1)
				.orderBy("date", true);
	}
	
	/**
	 * Returns how many items fall within the two instants, both ends included.
	 */
	public int currentItemPositionInDay(long startDate, long endDate) {
		return select()
				.where("date", Is.BETWEEN, startDate, endDate)
				.orderBy("date", true)
				.count();
	}
	
	/**
	 * Due items are those dated at or before now that are still not taken, oldest first.
	 */
	public Select<Schedule> selectNotTaken() {
		return select()
				.where("date", Is.LESS_OR_EQUAL, System.currentTimeMillis())
				.where("status", Is.EQUAL, Schedule.STATUS_NOT_TAKEN)
				.orderBy("date", true);
	}
	
	public Select<Schedule> selectFirstNotTaken() {
		return select()
				.where("date", Is.LESS_OR_EQUAL, System.currentTimeMillis())
				.where("status", Is.EQUAL, Schedule.STATUS_NOT_TAKEN)
				.orderBy("date", true)
				.limit(1);
	}

	/**
	 * Returns the earliest not-taken item strictly in the future.
	 */
	public Select<Schedule> selectNextNotTaken() {
		return select()
				.where("date", Is.GREATER, System.currentTimeMillis())
				.where("status", Is.EQUAL, Schedule.STATUS_NOT_TAKEN)
				.orderBy("date", true)
				.limit(1);
	}

	/**
	 * Walks the drug's courses day by day. For each kept day it builds one item per take time,
	 * skips instants already stored for this drug, batch-inserts each course, then sets the
	 * prescription state to active if any not-taken item remains, otherwise done.
	 */
	public void populateSchedules(PrescriptionDrug curDrug, boolean setStateDates, boolean skipPast) {
		// this method creates schedule items using information from curDrug and previous parameters
		// setStateDates - if true, every item with time < now will have 'taken' state
		// skipPast - if true, days before today are skipped
		ArrayList<Schedule> listDB = readAll(selectForDrug(curDrug));
		// current date/time
		Date now = Calendar.getInstance().getTime();
		// working time
		Calendar tm = Calendar.getInstance();
		// time goal 
		Calendar scheduleTime = Calendar.getInstance();
		// today's midnight
		Calendar todayTime = Calendar.getInstance();
		todayTime.set(Calendar.HOUR_OF_DAY, 0);
		todayTime.set(Calendar.MINUTE, 0);
		todayTime.set(Calendar.SECOND, 0);
		todayTime.set(Calendar.MILLISECOND, 0);

		// first, clear seconds and milliseconds
		tm.setTime(curDrug.start_date);
		tm.set(Calendar.SECOND, 0);
		tm.set(Calendar.MILLISECOND, 0);
		// then set hour and minute to first time of day
		Integer hoursMinutes = curDrug.take_times.get(0);
		// Take times are minutes since midnight: 510 gives 510 / 60 = 8 hours and 510 − 480 = 30
		// minutes, i.e. 08:30.
		int hours = hoursMinutes / 60;
		int minutes = hoursMinutes - hours * 60;
		tm.set(Calendar.HOUR_OF_DAY, hours);
		tm.set(Calendar.MINUTE, minutes);

		// out schedules (we will accumulate them in this one)
		ArrayList<Schedule> schedulesList = new ArrayList<Schedule>();
		// state to be set for prescription for this course
		int prscDrugState = Prescription.STATE_DONE;
		// The post-decrement check breaks only once the value before decrementing is 0 or less, so
		// repetitions_count 2 runs courses for 2, 1 and 0: three courses.
		int coursesCount = curDrug.repetitions_count;
		while (true) {
			// populate items for one course
			for (int day = 0; day < curDrug.getNumDays(); day++) {
				// A skipped day still uses up one of the course's days, and only the date moves on
				// by cycle. tm carries the first take time, so today's day is never skipped.
				if (skipPast && tm.compareTo(todayTime) < 0) {
					tm.add(Calendar.DAY_OF_MONTH, curDrug.cycle);
				} else {
					scheduleTime.setTimeInMillis(tm.getTimeInMillis());
					int state;
					for (int time = 0; time < curDrug.times_per_day; time++) {
						Integer hoursMinutesInt = curDrug.take_times.get(time);
						hours = hoursMinutesInt / 60;
						minutes = hoursMinutesInt - hours * 60;
						scheduleTime.set(Calendar.HOUR_OF_DAY, hours);
						scheduleTime.set(Calendar.MINUTE, minutes);
						Date scheduleDate = scheduleTime.getTime();
						if (setStateDates && scheduleDate.before(now)) {
							state = Schedule.STATUS_TAKEN;
						}
						else {
							state = Schedule.STATUS_NOT_TAKEN;
							prscDrugState = Prescription.STATE_ACTIVE;
						}
						// Duplicates are checked only against rows read before the loop, so
						// calling this again for the same drug does not re-add stored instants.
						if (!arrayContainsItem(listDB, scheduleDate.getTime())) {
							schedulesList.add(new Schedule(curDrug, scheduleDate, state));
						}
					}
					tm.add(Calendar.DAY_OF_MONTH, curDrug.cycle);
				}
			}
			if (schedulesList.size() > 0) {
				Log.d("populateSchedules", "Schedules created: " + create(schedulesList));
				schedulesList.clear();
			}
			// add duration between courses
			tm.add(Calendar.DAY_OF_MONTH, curDrug.next_course_pause);
			if (coursesCount-- <= 0) {
				break;
			}
		}
		// mark prescription as:
		// 1 - if at least one item is not taken
		// 2 - otherwise
		PrescriptionManager prsc_mgr = Injector.getDependency(getContext(), PrescriptionManager.class);
		PrescriptionDrugManager prsc_drug_mgr = Injector.getDependency(getContext(), PrescriptionDrugManager.class);
		// Untaken items of the prescription's other drugs keep it at 1 as well.
		if (prscDrugState == Prescription.STATE_DONE && isItemsLeftForIds(prsc_drug_mgr.readIds(prsc_drug_mgr.select()
				.where("Prescription_id", Is.EQUAL, curDrug.prescription.id)))) {
			prscDrugState = Prescription.STATE_ACTIVE;
		}
		prsc_mgr.setState(curDrug.prescription.id, prscDrugState);
	}

	/**
	 * Linear scan comparing exact millisecond instants.
	 */
	private boolean arrayContainsItem(List<Schedule> list, long dt) {
		for (Schedule item : list) {
			if (item.date.getTime() == dt) {
				return true;
			}
		}
		return false;
	}
	
	public Select<Schedule> selectForDrug(PrescriptionDrug curDrug) {
		return select()
			.where("prescriptionDrug_id", Is.EQUAL, curDrug.id);
	}

	public Select<Schedule> selectForDrugAfterDate(PrescriptionDrug curDrug, Date date) {
		return select()
			.where("prescriptionDrug_id", Is.EQUAL, curDrug.id)
			.where("date", Is.GREATER_OR_EQUAL, date);
	}
	
	/**
	 * Taken items survive; not-taken and skipped items for the drug are removed.
	 */
	public void deleteSchedules(PrescriptionDrug curDrug) {
		int count = delete()
				.where("prescriptionDrug_id", Is.EQUAL, curDrug.id)
				.where("status", Is.NOT_EQUAL, Schedule.STATUS_TAKEN)
				.execute();
		if (count > 0) {
			notifyDBChange();
		}
	}
	
	public void takeAllNotTaken() {
		setStatusForNotTaken(Schedule.STATUS_TAKEN);
	}
	
	public void skipAllNotTaken() {
		setStatusForNotTaken(Schedule.STATUS_SKIPPED);
	}
	
	/**
	 * Applies to due not-taken items of every drug, stamping the change time, and recomputes
	 * prescription states only when rows changed.
	 */
	public void setStatusForNotTaken(int status) {
		final Date curDate = new Date();
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		cv.put("statusChangedDateTime", System.currentTimeMillis());
		int count = update()
			.where("date", Is.LESS_OR_EQUAL, curDate.getTime())
			.where("status", Is.EQUAL, Schedule.STATUS_NOT_TAKEN)
			.setValues(cv)
			.execute();
		if (count > 0) {
			notifyDBChange();
			updateAllPrescriptionsState();
		}
	}

	/**
	 * Counts not-taken items at any date, future ones included, and stops at the first match.
	 */
	private boolean isItemsLeftForIds(long[] prsc_drugs) {
		return select()
			.where("prescriptionDrug_id", Is.IN, prsc_drugs)
			.where("status", Is.EQUAL, Schedule.STATUS_NOT_TAKEN)
			.limit(1)
			.count() > 0;
	}
	
	/**
	 * Runs one drug-id query and one item check per non-deleted prescription, so deleted
	 * prescriptions are never switched back on. It finishes with at most two bulk state updates,
	 * each sending its own notification.
	 */
	public void updateAllPrescriptionsState() {
		// here we iterate through prescription list and change its state to 2 when we see
		// that there are no items left with not taken state
		// and back to 1 if there are such items
		PrescriptionManager prsc_mgr = Injector.getDependency(getContext(), PrescriptionManager.class);
		PrescriptionDrugManager prsc_drug_mgr = Injector.getDependency(getContext(), PrescriptionDrugManager.class);
		long[] prescriptionIds = prsc_mgr.readIds(prsc_mgr.selectNotDeleted());
		ArrayList<Long> prsc_active = new ArrayList<Long>(); 
		ArrayList<Long> prsc_inactive = new ArrayList<Long>(); 
		for (long id : prescriptionIds) {
			long[] ids = prsc_drug_mgr.readIds(prsc_drug_mgr.select().where("Prescription_id", Is.EQUAL, id));
			if (isItemsLeftForIds(ids)) {
				prsc_active.add(id);
			}
			else {
				prsc_inactive.add(id);
			}
		}
		if (prsc_inactive.size() > 0) {
			// setStateForIds takes a primitive array, so the boxed ids are copied out.
			long[] array = new long[prsc_inactive.size()];
			for (int i = 0; i < prsc_inactive.size(); i++) {
				array[i] = prsc_inactive.get(i);
			}
			prsc_mgr.setStateForIds(Prescription.STATE_DONE, array);
		}
		if (prsc_active.size() > 0) {
			long[] array = new long[prsc_active.size()];
			for (int i = 0; i < prsc_active.size(); i++) {
				array[i] = prsc_active.get(i);
			}
			prsc_mgr.setStateForIds(Prescription.STATE_ACTIVE, array);
		}
		
	}

	/**
	 * Taken future items are kept. The update and delete counts are summed, so a change from
	 * either one triggers the notification and the state refresh.
	 */
	public void finishCourse(long drug_id) {
		final long curTime = System.currentTimeMillis();
		// here we skip all past not taken items for this drug
		// and delete future items that are not taken
		ContentValues cv = new ContentValues();
		cv.put("status", Schedule.STATUS_SKIPPED);
		cv.put("statusChangedDateTime", System.currentTimeMillis());
		int count = update()
			.where("prescriptionDrug_id", Is.EQUAL, drug_id)
			.where("date", Is.LESS_OR_EQUAL, curTime)
			.where("status", Is.EQUAL, Schedule.STATUS_NOT_TAKEN)
			.setValues(cv)
			.execute()
		+ delete()
			.where("prescriptionDrug_id", Is.EQUAL, drug_id)
			.where("date", Is.GREATER, curTime)
			.where("status", Is.NOT_EQUAL, Schedule.STATUS_TAKEN)
			.execute();
		if (count > 0) {
			notifyDBChange();
			updateAllPrescriptionsState();
		}
	}

	/**
	 * Also shifts statusChangedDateTime by the same offset. Calling super.update avoids both the
	 * per-row notification and the full prescription state refresh that the overridden update runs
	 * for each item.
	 */
	public void changeTimeZone(TimeZone from, TimeZone to) {
		Cursor c = select().execute();
		try {
			while (c.moveToNext()) {
				Schedule item = readRow(c);
				long offset = to.getOffset(item.date.getTime()) - from.getOffset(item.date.getTime());
				item.date = new Date(item.date.getTime() - offset);
				item.statusChangedDateTime = item.statusChangedDateTime - offset;
				super.update(item);
			}
			notifyDBChange();
		}
		finally {
			c.close();
		}
	}
	
}
