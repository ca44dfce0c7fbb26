/*
 * Tests how the paid version is granted and what it unlocks: the upgrade dialog and purchase
 * result, the schedule CSV export, database export and import, the drive backup switch and the
 * CheckProVersion task. Pro state is the static CheckProVersion.isPro, which tests set directly or
 * reach through a purchase; reset clears it and MainActivity.databaseWasUpdated, since statics
 * outlive each test. AsyncTasks run inline and the main looper is idled after each action.
 * Settings are reached with openSettings, which finds the GeneralPreferenceFragment by its tag for
 * click to use.
 */
package ru.alvelia.android.a;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.alvelia.android.AppTestBase;
import ru.alvelia.android.R;
import ru.alvelia.android.SimpleAlarmReceiver;
import ru.alvelia.android.Utils;
import ru.alvelia.android.WorkerIntentService;
import ru.alvelia.android.db.PrescriptionManager;
import ru.alvelia.android.f.GeneralPreferenceFragment;
import ru.alvelia.android.task.CheckProVersion;
import ru.alvelia.android.task.RetrieveDBFromInputStreamTask;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProTest extends AppTestBase {

	/**
	 * Kept so reset can destroy the main activity the test started.
	 */
	private ActivityController<MainActivity> main;
	private SettingsActivity settings;
	private GeneralPreferenceFragment fragment;

	@Before
	public void runTasksAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void reset() {
		CheckProVersion.isPro = false;
		MainActivity.databaseWasUpdated = false;
		if (main != null) main.destroy(); // unregisters it from the app's EventBus
	}

	/** A Play store that sells: it owns "alvelia" when told. */
	private static class Store implements IInAppBillingService {
		/**
		 * Decides whether getPurchases reports the product as bought.
		 */
		boolean owned;

		/**
		 * 0 is the billing API's OK code, so billing counts as supported.
		 */
		public int isBillingSupported(int api, String pkg, String type) {
			return 0;
		}

		/**
		 * The purchase list holds the product id only while owned is set.
		 */
		public Bundle getPurchases(int api, String pkg, String type, String token) {
			Bundle bundle = new Bundle();
			ArrayList<String> items = new ArrayList<>();
			if (owned) items.add("alvelia");
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			return bundle;
		}

		/**
		 * Any PendingIntent serves; the test answers the started purchase activity itself with
		 * receiveResult.
		 */
		public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(
					RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}
	}

	private MainActivity startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return main.get();
	}

	private NavigationView drawer() {
		return main.get().findViewById(R.id.navigation);
	}

	private void openSettings() {
		settings = Robolectric.setupActivity(SettingsActivity.class);
		ShadowLooper.idleMainLooper();
		fragment = (GeneralPreferenceFragment) settings.getSupportFragmentManager()
				.findFragmentByTag(GeneralPreferenceFragment.FRAGMENT_TAG);
	}

	/**
	 * Clicks the preference and lets the posted work run, then returns it for later checks.
	 */
	private Preference click(String key) {
		Preference preference = fragment.findPreference(key);
		preference.performClick();
		ShadowLooper.idleMainLooper();
		return preference;
	}

	private void clickButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Rows in the app's live database.
	 */
	private long prescriptions() {
		return dependency(PrescriptionManager.class).select().count();
	}

	/**
	 * Opens the file read-only and counts its prescriptions rows; the database is closed even when
	 * the query fails.
	 */
	private static long prescriptionsIn(File db) {
		SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.queryNumEntries(database, "prescriptions");
		} finally {
			database.close();
		}
	}

	/**
	 * Sharing goes through a chooser; the wrapped intent carries the MIME type and the stream Uri.
	 */
	private Intent sharedIntent(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Imports as SettingsActivity does and gives the toast it shows. */
	private String importFrom(InputStream in) {
		ShadowToast.reset();
		new RetrieveDBFromInputStreamTask(app, in).execute();
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * A user without pro sees the description dialog; OK does not complete a purchase, so pro
	 * stays off and the drawer entry stays.
	 */
	@Test
	public void notProOffersUpgradeInsteadOfProJobs() {
		MainActivity activity = startMain();
		assertFalse(CheckProVersion.isPro);
		drawer().getMenu().performIdentifierAction(R.id.drawer_action_pro, 0);
		assertEquals(activity.getString(R.string.pro_description), dialogMessage());
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(CheckProVersion.isPro);
		assertNotNull(drawer().getMenu().findItem(R.id.drawer_action_pro));

		// The pro-only CSV export answers with a message and starts nothing.
		shadowOf(activity).clickMenuItem(R.id.action_export_schedule_csv);
		assertEquals(activity.getString(R.string.pro_only_available), dialogMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());

		openSettings();
		// Each pro-only setting is disabled and says why in its summary.
		for (String key : new String[]{"database_import", "database_export", "backup_to_google_drive"}) {
			assertFalse(key, fragment.findPreference(key).isEnabled());
			assertEquals(key, settings.getString(R.string.pro_only_available), fragment.findPreference(key).getSummary());
		}
	}

	@Test
	public void purchaseWithAppPayloadMakesPro() {
		MainActivity activity = startMain();
		Store store = new Store(); // the billing stand-in never sells: a store that does takes its place
		// The activity's billing service field is replaced so the purchase flow gets a service
		// that answers.
		ReflectionHelpers.setField(activity, "iabService", store);
		drawer().getMenu().performIdentifierAction(R.id.drawer_action_pro, 0);
		clickButton(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();

		// Purchase data in JSON whose developerPayload is filled in per attempt.
		String purchase = "{\"productId\":\"alvelia\",\"purchaseState\":0,\"developerPayload\":\"%s\"}";
		shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", String.format(purchase, "other")));
		assertFalse(CheckProVersion.isPro);
		// Only the payload the app expects grants pro, shows the toast, removes the drawer entry
		// and shows the header's pro text.
		shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", String.format(purchase, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ")));
		assertTrue(CheckProVersion.isPro);
		assertEquals(activity.getString(R.string.now_you_have_pro), ShadowToast.getTextOfLatestToast());
		assertNull(drawer().getMenu().findItem(R.id.drawer_action_pro));
		assertEquals(View.VISIBLE, drawer().getHeaderView(0).findViewById(R.id.nav_header_pro_text).getVisibility());
	}

	@Test
	public void proExportsScheduleToUtf16Csv() throws IOException {
		// The schedules for one Aspirin course are generated before the main screen opens.
		WorkerIntentService.populateSchedules(app, drug(prescription("Dr", ""), "Aspirin").id, false, false);
		MainActivity activity = startMain();
		CheckProVersion.isPro = true;
		shadowOf(activity).clickMenuItem(R.id.action_export_schedule_csv);
		ShadowLooper.idleMainLooper();

		Intent shared = sharedIntent(activity);
		assertEquals("text/csv", shared.getType());
		Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
		// The CSV is read as UTF-16, the encoding the export writes.
		BufferedReader csv = new BufferedReader(new InputStreamReader(
				activity.getContentResolver().openInputStream(uri), StandardCharsets.UTF_16));
		assertEquals("\"Date\",\"Medication\",\"Status\",\"StatusChanged\"", csv.readLine());
		long rows = 0;
		String line, last = "";
		while ((line = csv.readLine()) != null) {
			// Every data row is quoted and names the drug, and rows never go down in string order.
			assertTrue(line, line.startsWith("\"") && line.contains("\"Aspirin\""));
			assertTrue(line.compareTo(last) >= 0);
			last = line;
			rows++;
		}
		assertEquals(21, rows); // 7 days, 3 a day
	}

	@Test
	public void confirmedImportReplacesDatabaseAndMainShowsIt() {
		// A copy of the database is taken while it holds one prescription, then the row is deleted
		// so the main screen starts empty.
		long id = prescription("Dr", "").id;
		File copy = Utils.getDBcopy(app);
		dependency(PrescriptionManager.class).delete(id);
		MainActivity activity = startMain();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_empty).getVisibility());
		// Main is paused and stopped as it would be behind the settings screen.
		main.pause().stop();

		CheckProVersion.isPro = true;
		openSettings();
		click("database_import");
		assertEquals(settings.getString(R.string.import_database_confirm), dialogMessage());
		clickButton(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		// The picker returns the copy's file Uri, which the import reads.
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
		ShadowLooper.idleMainLooper();
		assertEquals(settings.getString(R.string.database_imported_ok), ShadowToast.getTextOfLatestToast());

		// Coming back to the front, main must show the imported data; one second of looper time
		// lets delayed posts run.
		main.restart().start().resume();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_main).getVisibility());
		assertEquals(1, prescriptions());
	}

	@Test
	public void exportSharesDatabaseThatImportsBack() throws IOException {
		prescription("Dr", "");
		CheckProVersion.isPro = true;
		openSettings();
		click("database_export");
		Intent shared = sharedIntent(settings);
		assertEquals(Utils.DATABASE_MIME_TYPE, shared.getType());
		Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
		// The exported name is a prefix, a yyyy-MM-dd style date and .db.
		assertTrue(uri.toString(), uri.getLastPathSegment().matches("Alvelia-\\d{4}-\\d\\d-\\d\\d\\.db"));

		// Added after the export, so getting one row back shows the import replaced the database
		// instead of merging.
		prescription("Later", "");
		// Read as a file: closing a FileProvider stream needs java.io opened to Robolectric.
		assertEquals(settings.getString(R.string.database_imported_ok), importFrom(new FileInputStream(new File(app.getCacheDir(), "export/" + uri.getLastPathSegment()))));
		assertEquals(1, prescriptions());
	}

	@Test
	public void driveBackupIsCreatedRewrittenDailyAndForgotten() {
		prescription("Dr", "");
		CheckProVersion.isPro = true;
		openSettings();
		// Switching on writes a backup named by the drive id string without its first 8
		// characters, holding the one prescription.
		SwitchPreferenceCompat backup = (SwitchPreferenceCompat) click("backup_to_google_drive");
		assertTrue(backup.isChecked());
		File file = new File(app.getFilesDir(), "drive/" + Utils.getDBDriveId(app).encodeToString().substring(8));
		assertEquals(1, prescriptionsIn(file));
		assertTrue(backup.getSummary().toString(), backup.getSummary().toString().matches("Alvelia-[-0-9]{10}\\.db \\(.+\\)"));

		prescription("Later", "");
		// The prolong alarm rewrites the backup, which now has both rows.
		app.sendBroadcast(SimpleAlarmReceiver.getIntent(app, WorkerIntentService.ACTION_PROLONG));
		ShadowLooper.idleMainLooper();
		assertEquals(2, prescriptionsIn(file));
		// A backup of another day shows its date.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
		openSettings();
		backup = (SwitchPreferenceCompat) fragment.findPreference("backup_to_google_drive");
		assertTrue(backup.getSummary().toString().endsWith(
				"(" + DateFormat.getDateFormat(app).format(new Date(file.lastModified())) + ")"));

		// Switching off forgets the drive id and clears the summary.
		click("backup_to_google_drive");
		assertFalse(backup.isChecked());
		assertNull(Utils.getDBDriveId(app));
		assertNull(backup.getSummary());
	}

	@Test
	public void retrieveDbRefusesNonDatabasesAndReportsReadErrors() throws IOException {
		prescription("Dr", "");
		String notADatabase = app.getString(R.string.not_a_database);
		// CSV bytes and a SQLite file without the prescriptions table are refused alike; a stream
		// that fails to read reports an import error.
		assertEquals(notADatabase, importFrom(new ByteArrayInputStream("Date,Medication\n".getBytes())));
		File other = new File(app.getCacheDir(), "other.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(other, null);
		db.execSQL("create table notes (text)");
		db.close();
		assertEquals(notADatabase, importFrom(new FileInputStream(other)));
		assertEquals(app.getString(R.string.error_importing_database), importFrom(new InputStream() {
			public int read() throws IOException {
				throw new IOException("unreadable");
			}
		}));
		// After all three refusals the live database still has its row and nothing marks it as
		// updated.
		assertEquals(1, prescriptions());
		assertFalse(MainActivity.databaseWasUpdated);
	}

	@Test
	public void checkProVersionFollowsTheStore() {
		CheckProVersion.isPro = true;
		// A null binder gives no service through Stub.asInterface; the task must then turn pro
		// off.
		new CheckProVersion(IInAppBillingService.Stub.asInterface(null)).execute();
		ShadowLooper.idleMainLooper();
		assertFalse(CheckProVersion.isPro);
		Store store = new Store();
		store.owned = true;
		new CheckProVersion(store).execute();
		ShadowLooper.idleMainLooper();
		assertTrue(CheckProVersion.isPro);
	}
}
