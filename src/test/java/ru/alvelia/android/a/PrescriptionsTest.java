/*
 * Drives the prescription screens end to end under Robolectric: the list in MainActivity's
 * prescriptions section, the editor, the detail screen, the two-pane wide layout, image
 * attachments and the medication tab. Each test seeds rows through the managers that AppTestBase's
 * dependency lookup returns, then follows the intents each screen starts with next or open, and
 * ends editors with close so their save-on-exit lifecycle runs. After each user action, idle
 * drains both the main looper and the support loaders' thread pool, so assertions see loaded data.
 * setUp makes async tasks run inline and grants storage writing before any activity starts.
 */
package ru.alvelia.android.a;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import ru.alvelia.android.AppTestBase;
import ru.alvelia.android.R;
import ru.alvelia.android.StorageUtils;
import ru.alvelia.android.db.PrescriptionImageManager;
import ru.alvelia.android.db.PrescriptionManager;
import ru.alvelia.android.db.ScheduleManager;
import ru.alvelia.android.f.PrescriptionEditImageFragment;
import ru.alvelia.android.f.PrescriptionEditMedicationFragment;
import ru.alvelia.android.model.Prescription;
import ru.alvelia.android.model.PrescriptionDrug;
import ru.alvelia.android.model.PrescriptionImage;
import ru.alvelia.android.model.Schedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PrescriptionsTest extends AppTestBase {

	/**
	 * Looked up fresh in setUp and used by every test both to seed rows and to check what the
	 * screens saved.
	 */
	private PrescriptionManager prescriptions;

	@Before
	public void setUp() {
		// AsyncTasks now run on the calling thread and finish before the next step; loaders use a
		// separate pool, which idle waits for.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Granted before any screen opens, so code that checks storage writing finds it allowed
		// without a runtime request.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		prescriptions = dependency(PrescriptionManager.class);
	}

	/**
	 * Adding from the list opens an editor that already has a stored row, because the first row is
	 * read while the editor is still open.
	 */
	@Test
	public void createsFromListButtonAndDropsAnEmptyOne() {
		MainActivity main = prescriptionsSection();
		main.findViewById(R.id.add_prescription_button).performClick();
		ActivityController<PrescriptionEditActivity> editor = next(main, PrescriptionEditActivity.class);
		Activity edit = editor.get();
		edit.findViewById(R.id.buttonDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 2 is March; the expected text below uses
		// GregorianCalendar, which counts the same way.
		picker.updateDate(2024, 2, 15);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		((TextView) edit.findViewById(R.id.textViewDoctor)).setText("Dr. Lee");
		((TextView) edit.findViewById(R.id.textViewNote)).setText("after meals");
		Prescription p = prescriptions.readAll(prescriptions.select()).get(0);
		drug(p, "Aspirin");
		drug(p, "Ibuprofen");
		// Closing the editor is what stores the doctor and note typed into the fields.
		close(editor);

		String date = DateFormat.getDateInstance().format(new GregorianCalendar(2024, 2, 15).getTime());
		// The row reads state, date, drug names joined by ", ", doctor and note, in layout order.
		assertEquals("Active|" + date + "|Aspirin, Ibuprofen|Dr. Lee|after meals", texts(main.findViewById(android.R.id.list)));

		// A second prescription is started from the floating button and closed untouched; the
		// count staying at 1 shows an empty one is not kept.
		main.findViewById(R.id.floating_action_button).performClick();
		close(next(main, PrescriptionEditActivity.class));
		assertEquals(1, prescriptions.select().count());
	}

	@Test
	public void detailShowsItThenEditAndDelete() {
		Prescription p = prescription("Dr. Lee", "after meals");
		drug(p, "Aspirin");
		image(p, "scan.png");
		MainActivity main = prescriptionsSection();
		clickItem(main, p.id);
		ActivityController<PrescriptionDetailActivity> detail = next(main, PrescriptionDetailActivity.class);
		Activity d = detail.get();
		// The general block holds the date, doctor and note, in that order.
		assertEquals(DateFormat.getDateInstance().format(p.date) + "|Dr. Lee|after meals",
				texts(d.findViewById(R.id.detailGeneral)));
		assertEquals("Aspirin", text(d.findViewById(R.id.listViewDrugs), R.id.drug_name));
		// Each pager page shows the image's display name in text1.
		assertEquals("scan.png", text(d.findViewById(R.id.pager), android.R.id.text1));

		menu(d, R.id.action_prescription_edit);
		ActivityController<PrescriptionEditActivity> editor = next(d, PrescriptionEditActivity.class);
		((TextView) editor.get().findViewById(R.id.textViewDoctor)).setText("Dr. Kim");
		// Closing the editor returns to the detail screen, which must show the edited doctor
		// without being reopened.
		close(editor);
		assertEquals("Dr. Kim", text(d, R.id.prescrDoctor));

		menu(d, R.id.action_prescription_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(prescriptions.read(p.id));
		assertTrue(d.isFinishing());
		assertEquals(0, ((AdapterView<?>) main.findViewById(android.R.id.list)).getCount());
		assertEquals(View.VISIBLE, main.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	@Config(qualifiers = "w1000dp-h700dp-land")
	public void wideScreenShowsDetailBesideListFollowingSelection() {
		drug(prescription("Dr. Lee", ""), "Aspirin");
		Prescription older = prescription("Dr. Kim", "");
		// Moved back one day (86400000 ms) so the two prescriptions have different dates; the pane
		// starts on the Aspirin one, the later dated.
		older.date = new Date(older.date.getTime() - 86400000L);
		prescriptions.update(older);
		drug(older, "Ibuprofen");
		MainActivity main = prescriptionsSection();
		View pane = main.findViewById(R.id.detail_container);
		assertEquals(View.VISIBLE, pane.getVisibility());
		assertEquals("Aspirin", text(pane, R.id.drug_name));

		clickItem(main, older.id);
		assertEquals("Ibuprofen", text(pane, R.id.drug_name));
		// On the wide layout a tap only changes the pane; no detail activity is started.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void attachesTwoImagesDeletesOneByLongPressAndDetailPagesThem() throws Exception {
		Prescription p = prescription("Dr. Lee", "");
		// Both intents get an outside handler, so the package manager resolves them when the
		// fragment starts them.
		handles(StorageUtils.createGetContentIntent(true));
		handles(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		ActivityController<PrescriptionEditActivity> editor = open(PrescriptionEditActivity.class, withId(p.id));
		Activity edit = editor.get();
		View images = fragment(edit, PrescriptionEditImageFragment.class).getView();

		images.findViewById(R.id.select_photo_button).performClick();
		// The picker and the camera answer through the activity results.
		IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		// The select button starts a chooser whose wrapped intent is the GET_CONTENT request.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The picked result is a file Uri named scan.png under the files directory; that name is
		// what the list shows.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(app.getFilesDir(), "scan.png"))));
		images.findViewById(R.id.take_photo_button).performClick();
		IntentForResult photo = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
		// The camera writes a 60x40 JPEG where it is told.
		try (OutputStream out = app.getContentResolver().openOutputStream(photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", out);
		}
		// The screen turns while the camera is open.
		edit = editor.recreate().get();
		// Recreation gives a new fragment instance, so its view has to be found again.
		images = fragment(edit, PrescriptionEditImageFragment.class).getView();
		// The result carries no data, so the new entry can only come from the output location the
		// fragment chose before recreation.
		shadowOf(edit).callOnActivityResult(photo.requestCode, Activity.RESULT_OK, null);
		idle();

		AdapterView<?> list = images.findViewById(android.R.id.list);
		// The picked file comes first and the photo second, named with a .jpg ending.
		assertEquals(2, list.getChildCount());
		assertEquals("scan.png", text(list.getChildAt(0), android.R.id.text1));
		assertTrue(text(list.getChildAt(1), android.R.id.text1).endsWith(".jpg"));
		for (int i = 0; i < 2; i++) {
			ImageView thumbnail = list.getChildAt(i).findViewById(android.R.id.icon);
			assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
		}
		Bitmap photoThumbnail = ((BitmapDrawable) ((ImageView) list.getChildAt(1).findViewById(android.R.id.icon)).getDrawable()).getBitmap();
		assertEquals(60, photoThumbnail.getWidth()); // the photo itself, not the 96x96 placeholder
		assertEquals(40, photoThumbnail.getHeight());

		// A detail screen opened now pages both images; it stays open to check that it follows the
		// deletion.
		Activity detail = open(PrescriptionDetailActivity.class, withId(p.id)).get();
		ViewGroup pager = detail.findViewById(R.id.pager);
		assertEquals(2, pager.getChildCount());

		// Long-pressing the first entry opens a dialog whose first item deletes it; both the
		// editor list and the open pager drop to the photo alone.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		idle();
		assertEquals(1, list.getCount());
		assertEquals(1, pager.getChildCount());
		assertTrue(text(pager, android.R.id.text1).endsWith(".jpg"));
	}

	@Test
	public void editorMedicationTapEditsDrugAndLongPressFinishesCourse() {
		Prescription p = prescription("Dr. Lee", "");
		PrescriptionDrug drug = drug(p, "Aspirin");
		ScheduleManager schedules = dependency(ScheduleManager.class);
		long now = System.currentTimeMillis();
		// One schedule an hour in the past and one an hour ahead, so finishing the course has each
		// case to handle.
		Schedule past = new Schedule(drug, new Date(now - 3600000L));
		Schedule future = new Schedule(drug, new Date(now + 3600000L));
		schedules.create(past);
		schedules.create(future);
		ActivityController<PrescriptionEditActivity> editor = open(PrescriptionEditActivity.class, withId(p.id));
		Activity edit = editor.get();
		RecyclerView list = fragment(edit, PrescriptionEditMedicationFragment.class).getView()
				.findViewById(android.R.id.list);
		View card = list.getChildAt(0);
		assertEquals("Aspirin", text(card, R.id.drug_name));

		// Tapping a card opens the drug editor with both the prescription id and the drug id.
		card.performClick();
		Intent started = shadowOf(edit).getNextStartedActivity();
		assertEquals(PrescriptionEditDrugActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(p.id, started.getLongExtra(PrescriptionEditDrugActivity.ARG_PRESCR_ID, 0));
		assertEquals(drug.id, started.getLongExtra(PrescriptionEditDrugActivity.ARG_DRUG_ID, 0));

		// Long press then confirm finishes the course: the past schedule turns skipped, the future
		// one is removed.
		card.performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Schedule.STATUS_SKIPPED, schedules.read(past.id).status);
		assertNull(schedules.read(future.id));
		close(editor); // saves the general tab, which keeps the state the finished course gave
		assertEquals(Prescription.STATE_DONE, prescriptions.read(p.id).state);
	}

	/**
	 * Stores an image record pointing at a name in the files directory; the file itself is not
	 * written here.
	 */
	private void image(Prescription p, String name) {
		dependency(PrescriptionImageManager.class).create(
				new PrescriptionImage(p, Uri.fromFile(new File(app.getFilesDir(), name)), name));
	}

	/**
	 * Registers a resolvable handler in an outside package for the given intent.
	 */
	private void handles(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "other.app";
		info.activityInfo.name = "other.app.Handler";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/**
	 * The edit and detail screens are opened with the prescription id under this extra key.
	 */
	private Intent withId(long id) {
		return new Intent().putExtra("item_id", id);
	}

	/**
	 * Returns the first attached fragment of the type and fails the test with the type's name when
	 * there is none.
	 */
	private static Fragment fragment(Activity activity, Class<? extends Fragment> type) {
		for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) return f;
		}
		throw new AssertionError(type);
	}

	/**
	 * Finds the row by adapter item id; the child view index is the position minus the first
	 * visible position, since only visible rows have child views. Fails if the id is not in the
	 * adapter.
	 */
	private static void clickItem(MainActivity main, long id) {
		AdapterView<?> grid = main.findViewById(android.R.id.list);
		for (int i = 0; i < grid.getCount(); i++) {
			if (grid.getItemIdAtPosition(i) == id) {
				grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, id);
				idle();
				return;
			}
		}
		fail("not listed: " + id);
	}

	/**
	 * Fails unless the toolbar menu handled the item id.
	 */
	private static void menu(Activity activity, int id) {
		assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
		idle();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole window, not just the content view.
	 */
	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * Starts MainActivity and switches it to the prescriptions section through the drawer.
	 */
	private MainActivity prescriptionsSection() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((NavigationView) main.findViewById(R.id.navigation)).getMenu()
				.performIdentifierAction(R.id.drawer_action_prescriptions, 0);
		idle();
		return main;
	}

	/**
	 * Takes the next started intent, checks its target class and builds that activity from the
	 * same intent, so its extras reach it.
	 */
	private <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/**
	 * setup runs create, start, resume and visible before idling.
	 */
	private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller;
	}

	/**
	 * finish comes before the lifecycle calls so the activity takes the finishing path while it
	 * pauses, stops and is destroyed.
	 */
	private void close(ActivityController<?> controller) {
		controller.get().finish();
		controller.pause().stop().destroy();
		idle();
	}

	/** The visible texts under the view, in layout order, joined by "|". */
	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		// A sticky grid keeps each header view in the tag of the filler that takes its place.
		if (view.getTag() instanceof View) return texts((View) view.getTag());
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = texts(((ViewGroup) view).getChildAt(i));
				if (!text.isEmpty()) all.append(all.length() > 0 ? "|" : "").append(text);
			}
		}
		return all.toString();
	}

	/** Runs the main looper until it and the loaders' background threads are idle. */
	private static void idle() {
		ThreadPoolExecutor loaders = ReflectionHelpers.getStaticField(
				ReflectionHelpers.loadClass(PrescriptionsTest.class.getClassLoader(),
						"android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			if (loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty()
					&& ShadowLooper.shadowMainLooper().isIdle()) {
				return;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("still busy");
	}
}
