/*
 * Holds one drug of a prescription: dose, form, how many takes per day at which minutes, course
 * length and cycle, and repeat settings, stored in the prescription_drugs table. A drug built from
 * a context starts at today's midnight and gets default take times from fillTakeTimes, which
 * combines getFirstTakeTimeHour and getIntervalMinutes. Both read the first and last take time
 * preferences unless strict_interval spreads takes over the whole day from midnight. The remaining
 * methods derive display strings, instance and day counts, and the last take date from these
 * fields.
 */
package ru.alvelia.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

import ru.alvelia.android.R;

/**
 * A Drug which corresponds to a Dosing Cycle.
 * <p/>
 * - Universal drug name (with form - solution, pills etc)
 * - Dosing: dose units + units count
 */
@Table(name = "prescription_drugs")
public class PrescriptionDrug extends Entity {

    /**
     * Indexed by form, so form must stay within 0 to 9 for getFormImageResource.
     */
    public static final int[] icon_res = new int[]{
            R.drawable.ic_form_tablet,
            R.drawable.ic_form_capsule,
            R.drawable.ic_form_mg,
            R.drawable.ic_form_ml,
            R.drawable.ic_form_drops,
            R.drawable.ic_form_puffs,
            R.drawable.ic_form_applications,
            R.drawable.ic_form_injections,
            R.drawable.ic_form_spoons,
            R.drawable.ic_form_glass
    };
    private static final long serialVersionUID = 5L;
    @Column(eager = true)
    public Prescription prescription;
    @Column(nullable = false)
    public String name;
    @Column
    public int cycle = 1;
    @Column
    public int dose = 1000; // thousandths of a form unit
    @Column
    public int duration = 7; // days
    @Column
    public int form = 0; // index into drug_forms
    @Column
    public String note;
    @Column
    public int times_per_day = 3;
    @Column(nullable = false)
    public Date start_date;
    /**
     * When false, takes are spread between the first and last take time of the day.
     * When true, takes are spread evenly over 24 hours starting at midnight.
     */
    @Column
    public boolean strict_interval = false;
    /**
     * Number of pause days before the next repetition of the course.
     */
    @Column
    public int next_course_pause = 0;
    /**
     * Count of additional drug instances.
     */
    @Column
    public int repetitions_count = 0;
    @Column
    public boolean autoProlong;
    /**
     * Stores minutes of day since midnight.
     */
    @Column
    public ArrayList<Integer> take_times;
    public PrescriptionDrug() {
    }

    /**
     * Copies every column but id; start_date and take_times get new objects so later edits to the
     * copy leave the source unchanged, and both must be non-null in the source.
     */
    public PrescriptionDrug(PrescriptionDrug p_drug) {
        prescription = p_drug.prescription;
        cycle = p_drug.cycle;
        dose = p_drug.dose;
        duration = p_drug.duration;
        form = p_drug.form;
        name = p_drug.name;
        note = p_drug.note;
        times_per_day = p_drug.times_per_day;
        start_date = new Date(p_drug.start_date.getTime());
        strict_interval = p_drug.strict_interval;
        take_times = new ArrayList<>(p_drug.take_times);
        next_course_pause = p_drug.next_course_pause;
        repetitions_count = p_drug.repetitions_count;
        autoProlong = p_drug.autoProlong;
    }

    public PrescriptionDrug(Context context, Prescription prescription) {
        this();
        Calendar c = Calendar.getInstance();
        // Both hour fields are cleared so the start is 00:00 in the default zone whichever half of
        // the day it is.
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        start_date = c.getTime();
        this.prescription = prescription;
        fillTakeTimes(context);
    }

    /**
     * Fills times_per_day minutes of day from the first take hour in steps of the interval; e.g.
     * first hour 8 with three takes and no saved last time gives interval 420 and times 480, 900
     * and 1320, that is 08:00, 15:00 and 22:00.
     */
    public void fillTakeTimes(Context context) {
        int startHour = getFirstTakeTimeHour(context, Calendar.getInstance());
        int startMinute = startHour * 60; // minutes for HH:00
        int interval = getIntervalMinutes(context); // minutes
        take_times = new ArrayList<>(times_per_day);
        for (int i = 0; i < times_per_day; i++) {
            take_times.add(startMinute);
            startMinute += interval;
        }
    }

    /**
     * Returns "2.5 ml"
     *
     * @param context getting localized strings
     * @return dose string
     */
    public String getDoseFormString(Context context) {
        Resources resources = context.getResources();
        // E.g. dose 2500 gives 2 and 2.5, so "2.5" is printed; dose 1000 gives 1 and 1.0, which
        // compare equal, so "1" is printed without a fraction.
        int dosePart = dose / 1000;
        Double decimalDosePart = (double) (dose) / 1000;
        return (decimalDosePart == dosePart ? String.valueOf(dosePart) : String.valueOf(decimalDosePart)) +
                " " + resources.getStringArray(R.array.drug_forms)[form];
    }

    public String getPrescriptionDrugString(Context context) {
        Resources resources = context.getResources();
        StringBuilder sb = new StringBuilder(72);
        sb.append(getDoseFormString(context));
        sb.append(" ").append(resources.getQuantityString(
                strict_interval ? R.plurals.times_per_24h : R.plurals.times_per_day, times_per_day, times_per_day));
        sb.append(", ");
        // The cycle phrase appears only for courses longer than one day, and a duration of 0 is
        // shown as taken as needed instead of a day count.
        if (duration > 1) {
            sb.append(resources.getQuantityString(
                    R.plurals.cycle, cycle, cycle))
                    .append(" ");
        }
        if (duration == 0) {
            sb.append(resources.getString(R.string.take_as_needed));
        } else {
            sb.append(resources.getQuantityString(R.plurals.for_days, duration, duration));
        }
        if (repetitions_count > 0) {
            sb.append(String.format(", %s (%d)",
                    resources.getString(R.string.cycle_auto_prolong), repetitions_count));
        }
        if (note != null && note.length() > 0) {
            sb.append(" (").append(note).append(")");
        }
        return sb.toString();
    }

    /**
     * @return num of instances of medication that'll be stored in db, including repetitions.
     */
    public int getNumInstances() {
        // Counts takes over the course, e.g. duration 7, cycle 2 and three takes a day give 7 / 2
        // = 3 days and 9 instances; a non-positive cycle counts as one.
        if (cycle <= 0) return 1;
        return (duration / cycle) * times_per_day;
    }

    /**
     * @return total number of day drug will be taken
     */
    public int getNumDays() {
        if (cycle <= 0) return 1;
        return duration / cycle;
    }

    /**
     * Returns 0 under strict_interval, else the hour of the saved general_first_take_time in the
     * calendar's zone, or 8 when none is saved; the passed calendar is overwritten.
     */
    public int getFirstTakeTimeHour(Context context, Calendar c) {
        int hourFirstDose;
        if (strict_interval) {
            hourFirstDose = 0;
        } else {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
            long first_take_time = sPref.getLong("general_first_take_time", 0);
            if (first_take_time > 0) {
                c.setTimeInMillis(first_take_time);
                hourFirstDose = c.get(Calendar.HOUR_OF_DAY);
            } else {
                hourFirstDose = 8;
            }
        }
        return hourFirstDose;
    }

    public int getIntervalMinutes(Context context) {
        // One take or fewer gets a whole day, 1440 minutes.
        if (times_per_day <= 1) return (int) (DateUtils.DAY_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS);
        if (strict_interval) {
            // 24 h split by the take count, rounded down to a twelfth of an hour (5 minutes); e.g.
            // five takes give 4.8 h, which is 57.6 twelfths floored to 57, so 4.75 h or 285
            // minutes.
            return (int) (Math.floor((24 / (double) times_per_day) * 12) / 12 * 60);
        } else {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
            Calendar c = Calendar.getInstance();
            double hourLastDose;
            double hourFirstDose = getFirstTakeTimeHour(context, c);
            long last_take_time = sPref.getLong("general_last_take_time", 0);
            if (last_take_time > 0) {
                c.setTimeInMillis(last_take_time);
                hourLastDose = c.get(Calendar.HOUR_OF_DAY);
            } else {
                hourLastDose = 22;
            }
            // Same rounding over the span from the first to the last hour, e.g. 8 and 22 with
            // three takes give 14 / 2 = 7 h, or 420 minutes.
            return (int) (Math.floor(((hourLastDose - hourFirstDose) / (double) (times_per_day - 1)) * 12) / 12 * 60);
        }
    }

    public int getFormImageResource() {
        return icon_res[form];
    }

    public long getLastTakeDate() {
        Calendar c = Calendar.getInstance();
        c.setTime(start_date);
        // A duration of 7 starting on a Monday ends on the following Sunday; a duration of 0 ends
        // on the start day.
        int days_correction = duration > 0 ? duration - 1 : 0;
        c.add(Calendar.DATE, days_correction);
        return c.getTime().getTime();
    }

    public int getElapsedDays() {
        // Whole 24 h periods since start_date, truncated toward zero.
        return (int) ((System.currentTimeMillis() - start_date.getTime()) / DateUtils.DAY_IN_MILLIS);
    }

    public String getCourseEndDateString(Context context) {
        // Days left until the last take day, as getLastTakeDate counts it: 0 gives "today" and 1
        // gives "next day". 2 to 7 give a weekday. Anything else, including negative values, gives
        // the full date.
        int days_left = Math.max(duration - 1, 0) - getElapsedDays();
        // E.g. duration 7 with 4 elapsed days gives 6 - 4 = 2, shown as a weekday.
        if (days_left == 0) {
            return context.getString(R.string.today);
        } else if (days_left == 1) {
            return context.getString(R.string.next_day);
        } else if (days_left > 0 && days_left <= 7) {
            return DateUtils.formatDateTime(context, getLastTakeDate(),
                    DateUtils.FORMAT_SHOW_WEEKDAY);
        }
        return DateUtils.formatDateTime(context, getLastTakeDate(),
                DateUtils.FORMAT_SHOW_DATE);
    }

}
