/*
 * Drives MainActivity under Robolectric against the test database. It covers the empty state, the
 * day-by-day schedule pager and its date navigation, the card actions that change or delete a
 * schedule item, the drawer with its outside links, and the battery warning with the one-time
 * hints. Helpers start the activity, advance the main looper's virtual clock, find the visible
 * page's list by polling, and tap cards with synthetic touch events to reach each card's dialog.
 * The pager's item index is the day number since the epoch, which is what today holds.
 */
package ru.alvelia.android.a;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import ru.alvelia.android.AppTestBase;
import ru.alvelia.android.Prefs;
import ru.alvelia.android.R;
import ru.alvelia.android.SimpleAlarmReceiver;
import ru.alvelia.android.WorkerIntentService;
import ru.alvelia.android.db.ScheduleManager;
import ru.alvelia.android.f.PrescriptionDrugListFragment;
import ru.alvelia.android.f.PrescriptionListFragment;
import ru.alvelia.android.f.ScheduleCardListFragment;
import ru.alvelia.android.model.Prescription;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

	private static final long DAY = DateUtils.DAY_IN_MILLIS;
	/**
	 * Whole days since the epoch, which is the pager index of today's page.
	 */
	private final long today = System.currentTimeMillis() / DAY; // the JVM zone is UTC
	private MainActivity activity;

	/**
	 * Creates a prescription with one Aspirin drug and fills its schedule, which gives the three
	 * cards for today expected below.
	 */
	private Prescription aspirin() {
		Prescription p = prescription("Dr Who", "");
		WorkerIntentService.populateSchedules(app, drug(p, "Aspirin").id, false, false);
		return p;
	}

	private void start() {
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	/**
	 * Advances the main looper's clock by ms and runs the tasks that come due in that time,
	 * delayed ones included.
	 */
	private void run(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private Fragment section() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Polls until a fragment of the current section that is visible to the user has a list with
	 * exactly the given number of children, then returns that list. The one-slot array lets the
	 * lambda store what it finds.
	 */
	private RecyclerView list(int cards) throws InterruptedException {
		final RecyclerView[] list = new RecyclerView[1];
		waitFor(() -> {
			for (Fragment f : section().getChildFragmentManager().getFragments())
				if (f.getUserVisibleHint() && f.getView() != null)
					list[0] = f.getView().findViewById(android.R.id.list);
			return list[0] != null && list[0].getChildCount() == cards;
		});
		return list[0];
	}

	private void menu(int id) {
		((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
	}

	private void drawer(int id) {
		((NavigationView) view(R.id.navigation)).getMenu().performIdentifierAction(id, 0);
		// Lets the section change posted by the drawer run.
		run(1);
	}

	private void assertDay(long day, String date) {
		assertEquals(day, ((ViewPager) view(R.id.pager)).getCurrentItem());
		assertEquals(date, ((TextView) view(R.id.textViewDate)).getText().toString());
	}

	/**
	 * Depth-first search that returns the first view of the given type, the root included, or
	 * null.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Returns the text of the first TextView inside a showing MaterialShowcaseView, or null when
	 * no hint is on screen.
	 */
	private String hint() {
		View hint = find(activity.getWindow().getDecorView(), MaterialShowcaseView.class);
		return hint == null ? null : find(hint, TextView.class).getText().toString();
	}

	/** Taps the card and picks an entry of the list it offers; returns that list's entries. */
	private String[] choose(RecyclerView list, int card, int which) {
		View v = list.getChildAt(card);
		// Ten pixels in from the card's left edge, at its vertical middle. DOWN at 0 ms and UP at
		// 10 ms make a short tap rather than a long press.
		float x = v.getX() + 10, y = v.getY() + v.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		// The card answers the tap with an AlertDialog list, and its entries are read before one
		// is clicked.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String[] entries = new String[items.getCount()];
		for (int i = 0; i < entries.length; i++) entries[i] = items.getItemAtPosition(i).toString();
		items.performItemClick(null, which, which);
		// Lets the work posted by the click run.
		run(1);
		return entries;
	}

	@Test
	public void startsOnEmptyDatabaseWithScheduleEmptyState() {
		start();
		assertTrue(section() instanceof ScheduleCardListFragment);
		assertEquals("Schedule", activity.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, view(R.id.view_empty).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.create_prescription_button).getVisibility());
		assertEquals(View.GONE, view(R.id.view_main).getVisibility());
	}

	@Test
	public void todayListsThreeCardsAndNavigationMovesTheDate() throws Exception {
		aspirin();
		start();
		RecyclerView list = list(3);
		// The pager starts on today's page.
		assertDay(today, "Today");
		for (int i = 0; i < 3; i++) { // each under its own time header
			assertEquals("Aspirin", ((TextView) list.getChildAt(i).findViewById(R.id.drug_name)).getText().toString());
			assertTrue(list.getLayoutManager().getTopDecorationHeight(list.getChildAt(i)) > 0);
		}
		// The Prev and Next buttons and the menu each move one day; two Prev taps from tomorrow
		// reach yesterday.
		view(R.id.buttonNext).performClick();
		assertDay(today + 1, "Tomorrow");
		view(R.id.buttonPrev).performClick();
		view(R.id.buttonPrev).performClick();
		assertDay(today - 1, "Yesterday");
		menu(R.id.action_today);
		assertDay(today, "Today");
		menu(R.id.action_navigate_tomorrow);
		assertDay(today + 1, "Tomorrow");
		menu(R.id.action_navigate_yesterday);
		assertDay(today, "Today");
		menu(R.id.action_select_date);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		// Midnight UTC ten days ahead, fed into the dialog's date picker.
		c.setTimeInMillis((today + 10) * DAY);
		find(dialog.getWindow().getDecorView(), DatePicker.class)
				.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(1);
		// Days other than yesterday, today and tomorrow are labelled with weekday and date.
		assertDay(today + 10, DateUtils.formatDateTime(app, (today + 10) * DAY,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
	}

	@Test
	public void tappingACardChangesItsStatusDeletesOrOpensThePrescription() throws Exception {
		Prescription p = aspirin();
		start();
		RecyclerView list = list(3);
		ScheduleManager schedules = dependency(ScheduleManager.class);
		long id = list.getAdapter().getItemId(0);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Cancels the check alarm first and counts the alarms that remain, so the later count
		// shows that one alarm was added by the status change.
		alarms.cancel(SimpleAlarmReceiver.getPendingIntent(app, "ru.alvelia.android.ACTION_SCHEDULE_CHECK"));
		int others = shadowOf(alarms).getScheduledAlarms().size();

		// Taken (entry 0) stores status 1, with a change time no earlier than this.
		long before = System.currentTimeMillis();
		assertArrayEquals(new String[]{"Taken", "Skipped", "Not taken", "Delete", "Open prescription"},
				choose(list, 0, 0));
		assertEquals(1, schedules.read(id).status);
		assertTrue(schedules.read(id).statusChangedDateTime >= before);
		assertEquals(others + 1, shadowOf(alarms).getScheduledAlarms().size());
		waitFor(() -> list.getChildAt(0).findViewById(R.id.statusChangedTime).isShown());
		assertEquals(app.getResources().getColor(R.color.schedule_taken_text),
				((TextView) list.getChildAt(0).findViewById(R.id.drug_name)).getCurrentTextColor());

		// Skipped stores 2 and Not taken stores 0; after Not taken the change time is hidden
		// again.
		choose(list, 0, 1);
		assertEquals(2, schedules.read(id).status);
		choose(list, 0, 2);
		assertEquals(0, schedules.read(id).status);
		waitFor(() -> !list.getChildAt(0).findViewById(R.id.statusChangedTime).isShown());

		// Delete removes the row from the database, shows a toast and leaves two cards.
		choose(list, 0, 3);
		assertNull(schedules.read(id));
		assertEquals("Schedule item deleted", ShadowToast.getTextOfLatestToast());
		list(2);

		// Open prescription switches to the prescriptions section and starts the detail screen
		// with the prescription id as item_id.
		choose(list, 0, 4);
		assertTrue(section() instanceof PrescriptionListFragment);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrescriptionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(p.id, detail.getLongExtra("item_id", 0));
	}

	@Test
	public void drawerSwitchesSectionsBackReturnsAndLinksOpenWhereAnAppIsThere() {
		start();
		drawer(R.id.drawer_action_prescriptions);
		assertTrue(section() instanceof PrescriptionListFragment);
		assertEquals("Prescriptions", activity.getSupportActionBar().getTitle());
		// Back from another section returns to the schedule instead of finishing the activity.
		activity.onBackPressed();
		run(1);
		assertTrue(section() instanceof ScheduleCardListFragment);
		drawer(R.id.drawer_action_medication);
		assertTrue(section() instanceof PrescriptionDrugListFragment);
		activity.onBackPressed();
		run(1);
		assertTrue(section() instanceof ScheduleCardListFragment);
		assertFalse(activity.isFinishing());
		drawer(R.id.drawer_action_settings);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// With no activity able to handle them, the three links start nothing.
		int[] links = {R.id.drawer_action_privacy_policy, R.id.drawer_action_rate_app, R.id.drawer_action_support};
		for (int link : links) drawer(link);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Registers a browser for http and https views and a mail app for mailto sends. After that
		// each link starts its intent, and only the action and data are compared.
		ComponentName browser = new ComponentName("web", "web.Browser"), mail = new ComponentName("mail", "mail.Mail");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW), mailto = new IntentFilter(Intent.ACTION_SENDTO);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		mailto.addCategory(Intent.CATEGORY_DEFAULT);
		mailto.addDataScheme("mailto");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);
		String[] opened = new String[3];
		for (int i = 0; i < 3; i++) {
			drawer(links[i]);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			opened[i] = intent.getAction() + " " + intent.getDataString();
		}
		assertArrayEquals(new String[]{Intent.ACTION_VIEW + " http://www.medreminder.example/legal",
				Intent.ACTION_VIEW + " https://play.google.com/store/apps/details?id=ru.alvelia.android",
				Intent.ACTION_SENDTO + " mailto:support@medreminder.example"}, opened);
	}

	@Test
	public void batteryWarningUntilDontAskAgainAndHintsShowOnce() throws Exception {
		aspirin();
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		start();
		// 1.6 s of looper time is long enough for the delayed battery warning to appear.
		run(1600);
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		assertEquals("Don't ask again", warning.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// No hint shows while the warning is up on this first start.
		assertNull(hint());
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Open settings
		run(1);
		assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());

		// Once the app ignores battery optimizations, a new start adds no dialog. The main hints
		// then show one after the other, each dismissed by a click.
		shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		start();
		run(1600);
		assertSame(warning, ShadowDialog.getLatestDialog());
		for (int text : new int[]{R.string.showcase_main_1, R.string.showcase_main_3}) {
			assertEquals(app.getString(text), hint());
			find(activity.getWindow().getDecorView(), MaterialShowcaseView.class).performClick();
			run(600);
		}
		assertNull(hint());

		// With optimizations back on, the warning returns and the schedule hint shows alongside
		// it.
		shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), false);
		start();
		run(1600);
		warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		assertEquals(app.getString(R.string.showcase_schedule_1), hint());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Don't ask again
		run(1);
		assertTrue(Prefs.isAlarmWarningShown(app));
		find(activity.getWindow().getDecorView(), MaterialShowcaseView.class).performClick();

		// After Don't ask again, and with these hints already dismissed, a start shows neither the
		// warning nor a hint.
		start();
		run(1600);
		assertSame(warning, ShadowDialog.getLatestDialog());
		assertNull(hint());
	}
}
