/*
 * Lets the user create or edit one drug entry of a prescription and then requests that its intake
 * schedules be rebuilt. The launching intent must carry a positive prescription id. A drug id
 * above zero loads an existing drug and keeps an untouched copy of it; otherwise a new drug is
 * built from the prescription. While the user edits, changes to times per day or to the interval
 * spinner regenerate the drug's take times and redraw one button per time, and each button writes
 * the picked time back into the same list. Done validates the form into drugItem, saves it, and
 * starts schedule population through WorkerIntentService for a new drug, or for an edited one only
 * when a scheduling field changed.
 */
package ru.alvelia.android.a;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.text.DateFormat;
import java.util.Calendar;

import org.droidparts.activity.support.v7.AppCompatActivity;
import org.droidparts.adapter.widget.StringSpinnerAdapter;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.util.ui.ViewUtils;

import ru.alvelia.android.R;
import ru.alvelia.android.Utils;
import ru.alvelia.android.WorkerIntentService;
import ru.alvelia.android.adapter.SpinnerIconAdapter;
import ru.alvelia.android.db.PrescriptionDrugManager;
import ru.alvelia.android.db.PrescriptionManager;
import ru.alvelia.android.db.ScheduleManager;
import ru.alvelia.android.model.PrescriptionDrug;
import ru.alvelia.android.v.CustomTimePickerDialog;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PrescriptionEditDrugActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {
	/**
	 * Shared by all instances; formats start_date in the device's default locale and style for the
	 * date button.
	 */
	private static final DateFormat dateFormat = DateFormat.getDateInstance();
	/**
	 * Static because it is read inside the time-picker listeners; refreshed from the system
	 * setting in every onCreate.
	 */
	private static boolean is24HourFormat;
	/**
	 * Required extra; a missing or non-positive value makes onCreate log the problem and close the
	 * activity.
	 */
	public static final String ARG_PRESCR_ID = "prescr_id";
	/**
	 * Optional extra; 0 or absent means a new drug is being added.
	 */
	public static final String ARG_DRUG_ID = "drug_id";

	@InjectDependency
	private PrescriptionDrugManager prescriptionDrugManager;

	@InjectDependency
	private PrescriptionManager prescriptionManager;

	@InjectDependency
	private ScheduleManager scheduleManager;

	@InjectView
	private RelativeLayout top_layout;

	@InjectView
	private EditText editTextName;

	@InjectView
	private Spinner spinnerForm;

	@InjectView
	private Spinner spinner24h;

	@InjectView
	private EditText editTextTimesPerDay;

	@InjectView
	private GridLayout layout_take_time;

	@InjectView
	private EditText editTextCycle;

	@InjectView
	private TextView textViewEvery;

	@InjectView
	private TextView textViewDays1;

	@InjectView
	private EditText editTextDuration;

	@InjectView
	private TextView textViewDays2;

	@InjectView
	private EditText editTextDose;

	@InjectView
	private EditText editTextNote;

	@InjectView(click = true)
	private Button buttonDateSince;

	@InjectView
	private CheckBox cycleAutoProlong;

	@InjectView
	private TextView textViewPause;

	@InjectView
	private EditText next_course_pause;

	@InjectView
	private TextView textViewRepCount;

	@InjectView
	private EditText prolong_count_total;

	@InjectView
	private CheckBox cycleMarkPastTaken;

	/**
	 * Working copy that the listeners and getFromTextFields write into; this is what gets saved.
	 */
	private PrescriptionDrug drugItem;
	/**
	 * Snapshot taken when an existing drug is loaded; it stays null for a new drug, and
	 * onOptionsItemSelected uses that null to choose between full schedule population and change
	 * detection.
	 */
	private PrescriptionDrug drugItemOriginal;

	/**
	 * Reused only for formatting take times; just hour and minute are set, so the date part stays
	 * at the moment the activity was created.
	 */
	private final Calendar calendar = Calendar.getInstance();

	@Override
	public void onPreInject() {
		// The layout must be in place before the @InjectView fields are looked up, so it is set
		// here rather than in onCreate.
		setContentView(R.layout.activity_prescription_edit_drug);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Utils.applySystemBarsTint(this);

		is24HourFormat = android.text.format.DateFormat.is24HourFormat(this);

		spinnerForm.setAdapter(new SpinnerIconAdapter(this, PrescriptionDrug.icon_res, getResources().getStringArray(R.array.drug_forms), R.layout.nav_drawer_list_item));

		spinner24h.setAdapter(new StringSpinnerAdapter(spinner24h, R.array.drug_24h));

		spinner24h.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Spinner position 1 means strict interval, position 0 means not strict.
				final boolean strict = position == 1;
				// Take times are regenerated only on a real change, so the selection set from a
				// loaded drug does not overwrite its stored times.
				if(drugItem.strict_interval != strict) {
					drugItem.strict_interval = position == 1;
					drugItem.fillTakeTimes(getApplicationContext());
					displayTakeTimeButtons(drugItem);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		editTextTimesPerDay.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Also fires when setTextFields or the 99 cap calls setText, so programmatic
				// changes go through the same path.
				onTimesPerDayChanged(s.toString());
			}
		});

		editTextCycle.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				onCycleChanged();
			}
		});

		editTextDuration.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				onDurationChanged();
			}
		});

		Intent intent = getIntent();
		// Defaults of -1 and 0 make a missing extra fall into the invalid and new-drug branches
		// below.
		long prescr_id = intent.getLongExtra(ARG_PRESCR_ID, -1);
		long drug_id = intent.getLongExtra(ARG_DRUG_ID, 0);
		if(prescr_id <= 0) {
			Crashlytics.logException(new IllegalStateException("Calling activity should set " + ARG_PRESCR_ID + " " + prescr_id));
			finish();
			// Returning here skips all further setup, since drugItem would otherwise stay null.
			return;
		}
		if(drug_id > 0) {
			drugItem = prescriptionDrugManager.read(drug_id);
			drugItemOriginal = new PrescriptionDrug(drugItem);
			setTextFields(drugItem);
		} else {
			// Only the date button is filled for a new drug; the other fields keep whatever the
			// layout defines.
			drugItem = new PrescriptionDrug(this, prescriptionManager.read(prescr_id));
			buttonDateSince.setText(dateFormat.format(drugItem.start_date));
		}

		displayTakeTimeButtons(drugItem);

		cycleAutoProlong.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton btn, boolean checked) {
					// Focus is requested even when unchecking, which moves it onto a field that
					// has just been disabled.
					ViewUtils.setEnabled(checked, textViewPause, textViewRepCount, next_course_pause, prolong_count_total);
					next_course_pause.requestFocus();
				}
			}
		);

		top_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Tapping empty space dismisses the keyboard; returning true consumes the touch.
				hideKeyboard(v);
				return true;
			}
		});

	}



	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Empty or non-numeric text is ignored, leaving drugItem and the buttons unchanged until the
	 * text parses. Typing "150" caps it to 99, and the setText re-enters this method with "99".
	 */
	private void onTimesPerDayChanged(String newCount) {
		try {
			int timesPerDay = Integer.parseInt(newCount);
			if(timesPerDay > 99) {
				timesPerDay = 99;
				editTextTimesPerDay.setText("99");
			}
			if(timesPerDay != drugItem.times_per_day) {
				drugItem.times_per_day = timesPerDay;
				drugItem.fillTakeTimes(this);
				displayTakeTimeButtons(drugItem);
			}
		} catch (NumberFormatException ignored) {}
	}

	private void onCycleChanged() {
		try {
			int newValue = Integer.parseInt(editTextCycle.getText().toString());
			Resources r = getResources();
			// Plural resources pick the wording for the number, e.g. 1 versus 5 days.
			textViewEvery.setText(r.getQuantityText(R.plurals.cycle_every, newValue));
			textViewDays1.setText(r.getQuantityString(R.plurals.days, newValue));
		} catch (NumberFormatException ignored) {}
	}

	private void onDurationChanged() {
		try {
			int newValue = Integer.parseInt(editTextDuration.getText().toString());
			Resources r = getResources();
			textViewDays2.setText(r.getQuantityString(R.plurals.cycle_every_days, newValue));
		} catch (NumberFormatException ignored) {}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.prescription_edit_add_drug, menu);
		return true;
	}

	private void setTextFields(PrescriptionDrug item) {
		editTextName.setText(item.name);
		// Doses are stored in thousandths. 1500 gives dunits 1 and ddose 1.5, so "1.5" is shown;
		// 2000 gives 2 and 2.0, which compare equal, so "2" is shown without a decimal.
		int dunits = item.dose / 1000;
		double ddose = ((double) item.dose / 1000.0);
		String sdose = (ddose == dunits ? String.valueOf(dunits) : String.valueOf(ddose));
		editTextDose.setText(sdose);

		spinnerForm.setSelection(item.form);
		spinner24h.setSelection(item.strict_interval ? 1 : 0);
		editTextTimesPerDay.setText(String.valueOf(item.times_per_day));
		editTextCycle.setText(String.valueOf(item.cycle));
		editTextDuration.setText(String.valueOf(item.duration));

		editTextNote.setText(item.note);

		buttonDateSince.setText(dateFormat.format(item.start_date));
		// Auto-prolong is represented only by a positive repetitions count; there is no separate
		// flag.
		cycleAutoProlong.setChecked(item.repetitions_count > 0);
		next_course_pause.setText(String.valueOf(item.next_course_pause));
		prolong_count_total.setText(String.valueOf(item.repetitions_count));
		ViewUtils.setEnabled(item.repetitions_count > 0, textViewPause, textViewRepCount, next_course_pause, prolong_count_total);

		onCycleChanged();
		onDurationChanged();
	}



	/**
	 * Checks fields top to bottom and stops at the first failure, putting an error on that field
	 * and focusing it. Fields that passed before the failure have already been written into
	 * drugItem, so the working copy can be partly updated when false is returned.
	 */
	private boolean getFromTextFields() {
		String tmp;

		drugItem.name = editTextName.getText().toString();
		if(drugItem.name.length() == 0) {
			editTextName.setError(getString(R.string.title_not_be_empty));
			editTextName.requestFocus();
			return false;
		}

		tmp = editTextDose.getText().toString();
		if(tmp.length() == 0) {
			editTextDose.setError(getString(R.string.dosage_not_be_empty));
			editTextDose.requestFocus();
			return false;
		}
		// Scales the entered dose to thousandths and rounds. "1.5" becomes 1500, and "0.0004"
		// becomes 0, which the check below rejects.
		try {
			Double v = Double.valueOf(tmp);
			v *= 1000;
			drugItem.dose = (int) Math.round(v);
		} catch (Exception e) {
			editTextDose.setError(getString(R.string.invalid_value));
			editTextDose.requestFocus();
			return false;
		}
		// Catches zero and negative input as well as tiny positive values that round down to 0.
		if(drugItem.dose <= 0) {
			editTextDose.setError(getString(R.string.dosage_greater_zero));
			editTextDose.requestFocus();
			return false;
		}


		drugItem.form = spinnerForm.getSelectedItemPosition();

		tmp = editTextTimesPerDay.getText().toString();
		if(tmp.length() == 0) {
			editTextTimesPerDay.setError(getString(R.string.times_per_day_not_empty));
			editTextTimesPerDay.requestFocus();
			return false;
		}
		try {
			drugItem.times_per_day = Integer.valueOf(tmp);
		} catch (Exception e) {
			editTextTimesPerDay.setError(getString(R.string.invalid_value));
			editTextTimesPerDay.requestFocus();
			return false;
		}
		if(drugItem.times_per_day <= 0) {
			editTextTimesPerDay.setError(getString(R.string.times_per_day_greater_zero));
			editTextTimesPerDay.requestFocus();
			return false;
		}

		tmp = editTextCycle.getText().toString();
		if(tmp.length() == 0) {
			editTextCycle.setError(getString(R.string.cycle_not_be_empty));
			editTextCycle.requestFocus();
			return false;
		}
		try {
			drugItem.cycle = Integer.valueOf(tmp);
		} catch (Exception e) {
			editTextCycle.setError(getString(R.string.invalid_value));
			editTextCycle.requestFocus();
			return false;
		}
		if(drugItem.cycle <= 0) {
			editTextCycle.setError(getString(R.string.cycle_greater_zero));
			editTextCycle.requestFocus();
			return false;
		}

		tmp = editTextDuration.getText().toString();
		if(tmp.length() == 0) {
			editTextDuration.setError(getString(R.string.duration_not_be_empty));
			editTextDuration.requestFocus();
			return false;
		}
		try {
			drugItem.duration = Integer.valueOf(tmp);
		} catch (Exception e) {
			editTextDuration.setError(getString(R.string.invalid_value));
			editTextDuration.requestFocus();
			return false;
		}
		if(drugItem.duration <= 0) {
			// This one failure is reported with a toast instead of a field error, and focus is not
			// moved.
			Toast.makeText(this, getString(R.string.duration_greater_zero), Toast.LENGTH_SHORT).show();
			return false;
		}
		// Durations are limited to at most 365 days.
		if(drugItem.duration > 365) {
			editTextDuration.setError(getString(R.string.duration_greater_than_year));
			editTextDuration.requestFocus();
			return false;
		}



		// Pause and count are parsed even when auto-prolong is unchecked, so an empty or
		// non-numeric value here blocks saving in that case too.
		try {
			drugItem.next_course_pause = Integer.valueOf(next_course_pause.getText().toString());
		} catch (Exception e) {
			next_course_pause.setError(getString(R.string.invalid_value));
			next_course_pause.requestFocus();
			return false;
		}
		if(drugItem.next_course_pause < 0) {
			next_course_pause.setError(getString(R.string.invalid_value));
			next_course_pause.requestFocus();
			return false;
		}

		try {
			drugItem.repetitions_count = Integer.valueOf(prolong_count_total.getText().toString());
		} catch (Exception e) {
			prolong_count_total.setError(getString(R.string.invalid_value));
			prolong_count_total.requestFocus();
			return false;
		}
		if(drugItem.repetitions_count < 0) {
			prolong_count_total.setError(getString(R.string.invalid_value));
			prolong_count_total.requestFocus();
			return false;
		}
		// An unchecked box forces the count to 0 after validation, which is how setTextFields
		// later shows it as unchecked.
		if(!cycleAutoProlong.isChecked()) drugItem.repetitions_count = 0;

		drugItem.note = editTextNote.getText().toString();

		// Read again from the spinner so the saved value matches what is displayed, whether or not
		// the listener ran.
		drugItem.strict_interval = spinner24h.getSelectedItemPosition() == 1;

		return true;
	}


	/**
	 * True when any field that shapes the schedule differs; name, dose, form and note are not
	 * compared. For take_times only the presence of every original time is checked, so the same
	 * times in a different order count as unchanged.
	 */
	private boolean isScheduleChanged(PrescriptionDrug modified, PrescriptionDrug original) {
		return modified.times_per_day != original.times_per_day ||
				modified.cycle != original.cycle ||
				modified.duration != original.duration ||
				!modified.start_date.equals(original.start_date) ||
				modified.strict_interval != original.strict_interval ||
				modified.next_course_pause != original.next_course_pause ||
				modified.repetitions_count != original.repetitions_count ||
				!modified.take_times.containsAll(original.take_times);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if(id == R.id.action_done) {
			if(getFromTextFields()) {
				// The drug is stored before any schedule work is requested by its id.
				prescriptionDrugManager.createOrUpdate(drugItem);
				if(drugItemOriginal != null) {
                    final boolean scheduleChanged = isScheduleChanged(drugItem, drugItemOriginal);
					if(scheduleChanged) {
						// Existing schedules are removed before new ones are populated, so the two
						// sets are not mixed.
						scheduleManager.deleteSchedules(drugItem);

						// Compared with compareTo; onDateSet stores midnight, so re-picking the
						// same day gives a difference of zero.
						final boolean startDateChanged = drugItem.start_date.compareTo(drugItemOriginal.start_date) != 0;
						WorkerIntentService.populateSchedules(
							getApplicationContext(),
							drugItem.id,
							cycleMarkPastTaken.isChecked(),
							!startDateChanged
						);
					}
				} else {
					// A new drug always gets schedules populated, with the last argument false.
					WorkerIntentService.populateSchedules(
						getApplicationContext(),
						drugItem.id,
						cycleMarkPastTaken.isChecked(),
						false
					);
				}

				// The result is set only after a successful save; a validation failure keeps the
				// activity open.
				setResult(RESULT_OK);
				finish();
			}
			return true;
		}

		if(id == R.id.action_discard) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}

		if(id == android.R.id.home) {
			// Closing through the up arrow sets no result, so the caller gets the platform default
			// of RESULT_CANCELED.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if(v == buttonDateSince) {
			Calendar cal = Calendar.getInstance();
			// The picker opens on the current start date, or on today if drugItem was never set.
			if(drugItem != null) cal.setTime(drugItem.start_date);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			Context ctx = v.getContext();
			if(Utils.isBrokenSamsungDevice()) {
				// Devices flagged by Utils.isBrokenSamsungDevice get the date picker in an
				// explicit Holo light dialog theme.
				ctx = new ContextThemeWrapper(ctx, android.R.style.Theme_Holo_Light_Dialog);
			}
			new DatePickerDialog(ctx, this, year, month, day).show();
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		// Clearing first and setting 00:00:00 removes any leftover time of day and milliseconds,
		// so start_date holds just the picked day at local midnight.
		cal.clear();
		cal.set(year, monthOfYear, dayOfMonth, 0,0,0);
		drugItem.start_date = cal.getTime();
		buttonDateSince.setText(dateFormat.format(drugItem.start_date));
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Lets Calligraphy apply its fonts to every view this activity inflates.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}


	/**
	 * Rebuilds the grid with one button per entry of take_times, each stored as minutes after
	 * midnight. For example, 510 gives h 8 and m 30 and is shown as 8:30 in the device's time
	 * style.
	 */
	private void displayTakeTimeButtons(final PrescriptionDrug item) {
		layout_take_time.removeAllViews();

		for (int i = 0; i < item.take_times.size(); i++) {
			final Button button = (Button) getLayoutInflater().inflate(R.layout.take_time_button, layout_take_time, false);

			final int minutes = item.take_times.get(i);
			final int h = minutes / 60;
			final int m = minutes - 60 * h;
			calendar.set(Calendar.HOUR_OF_DAY, h);
			calendar.set(Calendar.MINUTE, m);
			button.setText(DateUtils.formatDateTime(getApplicationContext(), calendar.getTime().getTime(), DateUtils.FORMAT_SHOW_TIME));

			// The tag holds the list index, so a button's listener updates the matching take_times
			// entry.
			button.setTag(i);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TimePickerDialog.OnTimeSetListener onTimeSetListener =
					new TimePickerDialog.OnTimeSetListener()
					{
						@Override
						public void onTimeSet(TimePicker view, int h, int m) {
							// Converts back to minutes after midnight; 21:15 becomes 21 * 60 + 15
							// = 1275. Only this button's label and entry change; the grid is not
							// rebuilt.
							final Integer value = h * 60 + m;
							final Integer tag = (Integer) v.getTag();
							item.take_times.set(tag, value);

							calendar.set(Calendar.HOUR_OF_DAY, h);
							calendar.set(Calendar.MINUTE, m);
							button.setText(DateUtils.formatDateTime(getApplicationContext(), calendar.getTime().getTime(), DateUtils.FORMAT_SHOW_TIME));
						}
					};
					final Integer tag = (Integer) v.getTag();
					final Integer minutes = item.take_times.get(tag);
					final int h = minutes / 60;
					final int m = minutes - 60 * h;
					// From Lollipop on the platform TimePickerDialog is used; older versions use
					// CustomTimePickerDialog with the same listener and arguments.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						new TimePickerDialog(v.getContext(), onTimeSetListener, h, m, is24HourFormat
						).show();
					} else {
						new CustomTimePickerDialog(v.getContext(), onTimeSetListener, h, m, is24HourFormat
						).show();
					}
				}
			});

			layout_take_time.addView(button);
		}
	}
}
