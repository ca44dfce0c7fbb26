/*
 * Runs the app's main screen: a navigation drawer whose choices swap cached list fragments into
 * one container, plus an optional side container for prescription details on two-pane layouts.
 * onNavigationItemSelected is the single switching point. The back button, event-bus messages, the
 * database refresh and option items reach it through performIdentifierAction on the drawer menu,
 * and the three content sections record currentSection and the toolbar title through
 * onSectionAttached. Lifecycle callbacks bind the in-app billing service to check pro status,
 * schedule notification alarms, register with the event bus, and after each start show either a
 * battery-optimization warning or a showcase tour. The section id and title survive recreation
 * through the saved instance state.
 */
package ru.alvelia.android.a;

import android.annotation.TargetApi;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.ArrayList;

import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.bus.EventBus;
import org.droidparts.util.L;
import org.json.JSONObject;

import ru.alvelia.android.PendingMedicationNotification;
import ru.alvelia.android.Prefs;
import ru.alvelia.android.R;
import ru.alvelia.android.SimpleAlarmReceiver;
import ru.alvelia.android.Utils;
import ru.alvelia.android.WorkerIntentService;
import ru.alvelia.android.db.ScheduleManager;
import ru.alvelia.android.f.PrescriptionDetailFragment;
import ru.alvelia.android.f.PrescriptionDrugListFragment;
import ru.alvelia.android.f.PrescriptionListFragment;
import ru.alvelia.android.f.ScheduleCardListFragment;
import ru.alvelia.android.model.Schedule;
import ru.alvelia.android.task.CheckProVersion;
import ru.alvelia.android.task.ExportScheduleToCSVTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Main activity with the navigation drawer. Shows the schedule, prescriptions and
 * medication sections, and a detail pane when the layout has two panes.
 */
@SuppressWarnings("UnusedDeclaration")
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        GoogleApiClient.OnConnectionFailedListener,
        PrescriptionDetailFragment.Callbacks, PrescriptionListFragment.Callbacks
{
    /**
     * Passed to startResolutionForResult; onActivityResult matches it to reconnect the Drive
     * client after Play services resolves a connection problem.
     */
    private static final int REQUEST_CODE_RESOLUTION = 1;
    /**
     * Passed to the upgrade flows in Utils; onActivityResult matches it to parse the returned
     * purchase data.
     */
    private static final int REQUEST_CODE_BUY_PRO = 3;
    public static final String SHOWCASE_MAIN_ID = "showcase_main";

    /**
     * Static, so it is shared by every instance and can be set while this activity is not running.
     * onResume reads and clears it, and a true value discards all cached fragments and reopens the
     * schedule.
     */
    public static boolean databaseWasUpdated = false;

    // An object for loading details for a group of drugs for a single prescription
    public static final int LOADER_DRUG_PRESCRIPTION = 2;

    // An object for loading details for a single drug
    public static final int LOADER_DRUG = 3;

    // For loading a group of images -- i.e. drawables.
    public static final int LOADER_DRUG_IMAGES = 4;

    // Load a list of drugs
    public static final int LOADER_DRUG_LIST = 5;

    // Load a list of prescriptions
    public static final int LOADER_PRESCRIPTIONS = 1;

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;

    /**
     * Fragments are cached across drawer switches, so returning to a section reuses the same
     * instance. onDatabaseUpdated removes them and sets them to null so fresh ones are built.
     */
    private PrescriptionDetailFragment prescriptionDetailFragment;
    private PrescriptionListFragment prescriptionListFragment;
    private PrescriptionDrugListFragment prescriptionDrugListFragment;
    private ScheduleCardListFragment scheduleListFragment;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    static final String STATE_SECTION = "currentSection";
    static final String STATE_TITLE = "mTitle";

    /**
     * Menu item id of the section now shown, or -1 for none. onNavigationItemSelected ignores a
     * selection equal to this value, so resetting it to -1 forces the next selection to reload.
     */
    private int currentSection = -1;

    private CharSequence mTitle;
    /**
     * Final value is true when the resource flag says so or when the inflated layout contains
     * detail_container.
     */
    private boolean mTwoPane;
    /**
     * Prescription id the list should activate the next time the prescriptions section opens; -1
     * means none.
     */
    private long mActivatedPrescriptionId = -1;
    private Toolbar mToolbar;
    /**
     * Built lazily in connectGoogleApi and kept for reuse; disconnected in onStop.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Event names matched in onAnyEvent, posted through the droidparts EventBus.
     */
    public static final String EVENT_DATABASE_UPDATED = "DATABASE_UPDATED";
    public static final String EVENT_SCHEDULE_UPDATE = "SCHEDULE_UPDATE";
    public static final String EVENT_OPEN_PRESCRIPTION = "OPEN_PRESCRIPTION";
    public static final String EVENT_NAV_SWITCH_TO_PRESCRIPTIONS = "NAV_SWITCH_TO_PRESCRIPTIONS";

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. The upgrade dialogs may
     * therefore receive null if the user opens them before binding completes.
     */
    private IInAppBillingService iabService;
    private ServiceConnection iabConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Starting value only; the layout check below can still switch it on.
        mTwoPane = getResources().getBoolean(R.bool.has_two_panes);
        setContentView(R.layout.activity_main);

        /*
         * ToolBar initialization
         */
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(mToolbar);

        // System bars tinting is applied manually on KitKat only
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
        {
            Utils.applySystemBarsTint(this);
            Utils.setInsets(this, mToolbar);
        }

        /*
         * Navigation drawer initialization
         */
        mDrawerLayout = findViewById(R.id.drawer_layout);

        // Load the default settings
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, true);

        mNavigationView = findViewById(R.id.navigation);
        mNavigationView.setNavigationItemSelectedListener(this);
        mTitle = getTitle();

        // The actual layout overrides the resource flag: if the detail container exists, two-pane
        // handling is used.
        if (findViewById(R.id.detail_container) != null)
        {
            mTwoPane = true;
        }

        // On recreation only the section id and title are reapplied to the toolbar and menu state.
        // On a first launch the schedule item is triggered, which runs through
        // onNavigationItemSelected exactly like a user tap.
        if (savedInstanceState != null)
        {
            currentSection = savedInstanceState.getInt(STATE_SECTION);
            mTitle = savedInstanceState.getString(STATE_TITLE);
            onSectionAttached(currentSection);
        }
        else
        {
            mNavigationView.getMenu().performIdentifierAction(R.id.drawer_action_schedule, 0);
        }

        // Both alarms are scheduled again every time the activity is created.
        PendingMedicationNotification.scheduleNotificationsAlarm(getApplicationContext());
        PendingMedicationNotification.scheduleProlongationAlarm(getApplicationContext());

        // Once the billing service binds, the binder is kept and the pro check starts immediately.
        iabConnection = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                iabService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                iabService = IInAppBillingService.Stub.asInterface(service);

                // Initialize check for the pro version
                new CheckProVersion(iabService).execute();
            }
        };

        // The bind intent names its package explicitly because Android 5.0 and later reject
        // implicit intents in bindService.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        try
        {
            // A failed bind is reported to Crashlytics instead of aborting creation; iabService
            // then stays null.
            bindService(serviceIntent, iabConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
        }

        // Registers the @ReceiveEvents method onAnyEvent; the matching unregister call is in
        // onDestroy.
        EventBus.registerAnnotatedReceiver(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Stores the section and title so onCreate can restore them without replaying the drawer
        // selection.
        savedInstanceState.putInt(STATE_SECTION, currentSection);
        savedInstanceState.putString(STATE_TITLE, (String) mTitle);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // On every pause, tells the Android backup manager that this package's data changed, so a
        // backup pass gets scheduled.
        BackupManager.dataChanged("ru.alvelia.android");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Drops the Drive connection whenever the activity stops being visible; connectGoogleApi
        // later reconnects the same client object.
        disconnectGoogleApi();
    }

    @Override
    protected void onResume()
    {
        // The static flag is consumed once: the fragments are discarded and the schedule
        // reselected, then the flag is cleared so later resumes do nothing.
        if (databaseWasUpdated)
        {
            onDatabaseUpdated();
            databaseWasUpdated = false;
        }

        super.onResume();

        /* In two-pane mode the detail container is shown only in the
         * prescriptions section and hidden otherwise. */
        if (mTwoPane)
        {
            setDetailContainerVisible(currentSection == R.id.drawer_action_prescriptions);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Posted with a 500 ms delay on every start. The warning therefore comes back on each
        // start until "do not ask again" is stored or battery optimizations are disabled.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showBatteryOptimizationSettingsIfNeeded();
            }
        }, 500);
    }

    @Override
    public void onBackPressed()
    {
        // Do not leave app by back button from any section apart from 'Schedule'
        if (mDrawerLayout.isDrawerOpen(Gravity.START))
        {
            mDrawerLayout.closeDrawers();

        }
        else if (currentSection != R.id.drawer_action_schedule)
        {
            // Goes through the drawer menu so the checked item, title and fragment change exactly
            // as after a tap.
            mNavigationView.getMenu().performIdentifierAction(R.id.drawer_action_schedule, 0);

        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Removes the four cached fragments in one transaction and clears the fields. After 200 ms it
     * resets currentSection to -1 and reselects the schedule. The reset matters because
     * onNavigationItemSelected returns early when the id equals currentSection, so a user already
     * on the schedule would otherwise get no rebuilt fragment.
     */
    private void onDatabaseUpdated()
    {
        FragmentTransaction trans = getSupportFragmentManager()
                .beginTransaction();

        // Drop all cached fragments so they are recreated with the new data
        if (scheduleListFragment != null)
        {
            trans.remove(scheduleListFragment);
            scheduleListFragment = null;
        }

        if (prescriptionListFragment != null)
        {
            trans.remove(prescriptionListFragment);
            prescriptionListFragment = null;
        }

        if (prescriptionDetailFragment != null)
        {
            trans.remove(prescriptionDetailFragment);
            prescriptionDetailFragment = null;
        }

        if (prescriptionDrugListFragment != null)
        {
            trans.remove(prescriptionDrugListFragment);
            prescriptionDrugListFragment = null;
        }

        // commitAllowingStateLoss does not throw if the instance state has already been saved; in
        // that case the removal may not survive a restore.
        trans.commitAllowingStateLoss();

        // The reselection is posted 200 ms later, after the removal transaction has been
        // committed, so a new schedule fragment is created instead of reusing a removed one.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                currentSection = -1;
                mNavigationView.getMenu().performIdentifierAction(R.id.drawer_action_schedule, 0);
            }
        }, 200);
    }

    /**
     * Receives every event posted on the bus with its name and payload and dispatches on the name;
     * names that match no branch are ignored.
     */
    @ReceiveEvents
    private void onAnyEvent(String name, Object data)
    {
        if (name.contentEquals(EVENT_DATABASE_UPDATED))
        {
            // See onResume() handler
            return;

        }
        else if (name.contentEquals(EVENT_SCHEDULE_UPDATE)
                || name.contentEquals(EVENT_DATABASE_UPDATED))
        {
            // Refresh the visible list in place instead of replacing the fragment
            if (scheduleListFragment != null && currentSection == R.id.drawer_action_schedule)
            {
                // Refreshes the list that is already shown instead of replacing the fragment, and
                // only for the section that is currently visible.
                scheduleListFragment.updateUI();

            }
            else if (prescriptionDrugListFragment != null && currentSection == R.id.drawer_action_medication)
            {
                prescriptionDrugListFragment.updateUI();
            }

            // Notification alarms are scheduled again on every schedule update, even when neither
            // list is visible.
            PendingMedicationNotification.scheduleNotificationsAlarm(this);

        }
        else if (name.contentEquals(EVENT_OPEN_PRESCRIPTION))
        {
            // If another section is showing, the id is stored first. onNavigationItemSelected then
            // hands it to the prescription list and resets it to -1.
            if (currentSection != R.id.drawer_action_prescriptions)
            {
                // Let the prescription list activate this ID when it is shown
                mActivatedPrescriptionId = ((Long) data).longValue();

                mNavigationView.getMenu().performIdentifierAction(R.id.drawer_action_prescriptions, 0);
            }

            // On a single-pane layout the detail opens at once in its own activity; in two-pane
            // mode the list's activation of the stored id is relied on instead.
            if (!mTwoPane)
            {
                onPrescriptionItemSelected(((Long) data).longValue());
            }

        }
        else if (name.contentEquals(EVENT_NAV_SWITCH_TO_PRESCRIPTIONS))
        {
            if (currentSection != R.id.drawer_action_prescriptions)
            {
                mNavigationView.getMenu().performIdentifierAction(R.id.drawer_action_prescriptions, 0);
            }

        }
        else if (name.contentEquals("alvelia"))
        {
            // Uses the same name that onActivityResult requires as the product id before granting
            // pro.
            onUpdatedToProVersion();
        }
    }

    /**
     * The client is built once, with the callback from the first call. Callbacks passed on later
     * calls are not added to the client; they run only when the client is already connected.
     */
    private void connectGoogleApi(GoogleApiClient.ConnectionCallbacks callback)
    {
        if (mGoogleApiClient == null)
        {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(callback)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        if (mGoogleApiClient.isConnected())
        {
            // Already connected: the callback runs immediately with a null connection hint.
            callback.onConnected(null);
        }
        else
        {
            mGoogleApiClient.connect();
        }
    }

    private void disconnectGoogleApi()
    {
        if (mGoogleApiClient != null)
        {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        L.i("GoogleApiClient connection failed: " + connectionResult.toString());

        // Without a resolution, the Play services error dialog is shown with request code 0 and
        // nothing more is tried.
        if (!connectionResult.hasResolution())
        {
            // show the localized error dialog.
            GooglePlayServicesUtil.getErrorDialog(
                    connectionResult.getErrorCode(), this, 0).show();
            return;
        }

        // Let Google Play services try to fix the issue
        try
        {
            // The resolution activity reports back to onActivityResult under
            // REQUEST_CODE_RESOLUTION.
            connectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);

        }
        catch (Exception e)
        {
            L.e("Exception while starting resolution activity", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Removes the Pro drawer entry and reveals the header's pro label. The header view may not be
     * inflated yet, which is why there is a null check. Called both from the pro event and after a
     * successful purchase.
     */
    private void onUpdatedToProVersion()
    {
        mNavigationView.getMenu().removeItem(R.id.drawer_action_pro);
        TextView tv = findViewById(R.id.nav_header_pro_text);
        if (tv != null)
        {
            tv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_RESOLUTION:
                if (resultCode == RESULT_OK)
                {
                    // After a successful resolution the existing client connects again.
                    mGoogleApiClient.connect();
                }
                // Falls through to the purchase result handling
            case REQUEST_CODE_BUY_PRO:
                if (resultCode == RESULT_OK)
                {
                    try
                    {
                        // getStringExtra and the JSON getString calls throw on a missing extra or
                        // field; every such failure ends in the catch below.
                        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                        JSONObject purchaseDataObject = new JSONObject(purchaseData);

                        String productId = purchaseDataObject.getString("productId");
                        String purchaseState = purchaseDataObject.getString("purchaseState");
                        String developerPayload = purchaseDataObject.getString("developerPayload");

                        // Pro is granted only when the product id matches, purchaseState is "0"
                        // and the payload equals the fixed string. Any other result does nothing
                        // and shows no message.
                        if (productId.contentEquals("alvelia")
                                && purchaseState.contentEquals("0")
                                && developerPayload.contentEquals("bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ"))
                        {
                            Toast.makeText(this, R.string.now_you_have_pro, Toast.LENGTH_LONG).show();
                            // Static flag that onExportToCSVSelected reads to allow the CSV
                            // export.
                            CheckProVersion.isPro = true;
                            onUpdatedToProVersion();
                        }
                    }
                    catch (Exception e)
                    {
                        L.e("Failed to parse purchase data.");
                        Crashlytics.logException(e);
                    }
                }
                break;
            default:
                // Other request codes go to the superclass, which delivers results for requests
                // that fragments started.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Exposes the final two-pane decision made in onCreate.
     */
    public boolean isTwoPane()
    {
        return mTwoPane;
    }

    /**
     * Does nothing on layouts without a detail container.
     */
    public void setDetailContainerVisible(boolean visible)
    {
        View view = findViewById(R.id.detail_container);
        if (view != null)
        {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the billing connection created in onCreate and stops bus delivery to this
        // instance.
        if (iabConnection != null)
        {
            unbindService(iabConnection);
        }

        EventBus.unregisterAnnotatedReceiver(this);
    }

    /**
     * Handles a drawer choice. The item is checked and the drawer closed before the same-section
     * test, so choosing the current section only closes the drawer and returns false.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem)
    {
        menuItem.setChecked(true);
        mDrawerLayout.closeDrawers();

        int id = menuItem.getItemId();
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (id == currentSection)
        {
            return false;
        }

        switch (id)
        {
            // Settings, Pro and the external links open other screens without touching
            // currentSection, so coming back leaves the previous section in place.
            case R.id.drawer_action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            case R.id.drawer_action_schedule:
                if (mTwoPane)
                {
                    setDetailContainerVisible(false);
                }

                // The cached fragment is reused when one exists; after onDatabaseUpdated it is
                // null, so a new one is built.
                if (scheduleListFragment == null)
                {
                    scheduleListFragment = new ScheduleCardListFragment();
                }

                FragmentTransaction trans = fragmentManager.beginTransaction()
                        .replace(R.id.container, scheduleListFragment);

                // Removes the prescription detail so it does not stay attached inside the hidden
                // detail container.
                if (prescriptionDetailFragment != null)
                {
                    trans.remove(prescriptionDetailFragment);
                }

                // Allowing state loss lets this run from onCreate, event handlers and delayed
                // runnables without throwing after the state has been saved.
                trans.commitAllowingStateLoss();

                mTitle = getString(R.string.navigation_schedule);
                onSectionAttached(id);
                break;

            case R.id.drawer_action_prescriptions:
                if (prescriptionListFragment == null)
                {
                    prescriptionListFragment = new PrescriptionListFragment();
                }

                // Hands the pending activation id to the list before it is attached. It is reset
                // to -1 afterwards so a later manual switch does not reactivate the same
                // prescription.
                prescriptionListFragment.mActivatedId = mActivatedPrescriptionId;
                if (mTwoPane)
                {
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, prescriptionListFragment)
                            .commitAllowingStateLoss();
                }
                else
                {
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, prescriptionListFragment)
                            .commitAllowingStateLoss();
                }

                mTitle = getString(R.string.navigation_prescriptions);
                onSectionAttached(id);
                mActivatedPrescriptionId = -1;
                break;

            case R.id.drawer_action_medication:
                if (mTwoPane)
                {
                    setDetailContainerVisible(false);
                }

                if (prescriptionDrugListFragment == null)
                {
                    // The medication list is built through its factory method rather than its
                    // constructor.
                    prescriptionDrugListFragment = PrescriptionDrugListFragment.newInstance();
                }

                FragmentTransaction tran = fragmentManager.beginTransaction()
                        .replace(R.id.container, prescriptionDrugListFragment);

                if (prescriptionDetailFragment != null)
                {
                    tran.remove(prescriptionDetailFragment);
                }

                tran.commitAllowingStateLoss();

                mTitle = getString(R.string.navigation_medication);
                onSectionAttached(id);
                break;

            case R.id.drawer_action_pro:
                // iabService may still be null here if billing has not bound yet.
                Utils.showUpgradeToProDialog(this, iabService, REQUEST_CODE_BUY_PRO);
                break;

            case R.id.drawer_action_privacy_policy:
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.medreminder.example/legal"));
                // Each external intent starts only if some app can handle it. Otherwise the tap
                // does nothing visible beyond closing the drawer.
                if (browserIntent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(browserIntent);
                }
                break;
            }

            case R.id.drawer_action_rate_app:
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.alvelia.android"));
                if (intent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(intent);
                }
                break;
            }

            case R.id.drawer_action_support:
            {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@medreminder.example"));
                intent.putExtra(Intent.EXTRA_EMAIL, "support@medreminder.example");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                if (intent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(intent);
                }
                break;
            }
        }
        // True for every id other than the current section, including ids without a case.
        return true; // If item is handled, return true
    }

    /**
     * Records the section, shows mTitle in the toolbar and invalidates the options menu so it is
     * rebuilt for the new section.
     */
    public void onSectionAttached(int sectionId)
    {
        currentSection = sectionId;
        restoreActionBar();
        invalidateOptionsMenu();
    }

    private void restoreActionBar()
    {
        // There is no action bar until setSupportActionBar has run in onCreate.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setTitle(mTitle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            // Switches to prescriptions first, so the list is showing when the user returns from
            // the editor.
            case R.id.action_prescription_add:
                if (currentSection != R.id.drawer_action_prescriptions)
                {
                    mNavigationView.getMenu().performIdentifierAction(R.id.drawer_action_prescriptions, 0);
                }

                startActivity(new Intent(this, PrescriptionEditActivity.class));
                return true;

            case android.R.id.home:
                // The toolbar's navigation icon arrives as android.R.id.home and opens the drawer.
                mDrawerLayout.openDrawer(Gravity.START);
                return true;

            case R.id.action_export_schedule_csv:
                onExportToCSVSelected();
                return true;

            // The three debug items send the prolong action through the alarm receiver's intent,
            // open the not-taken screen, or post the pending-medication notification directly.
            case R.id.action_debug_prolong:
                sendBroadcast(SimpleAlarmReceiver.getIntent(this, WorkerIntentService.ACTION_PROLONG));
                return true;

            case R.id.action_debug_nottaken:
                startActivity(new Intent(this, ShowNotTakenActivity.class));
                return true;

            case R.id.action_debug_notification:
                // Reads the not-taken schedules on the calling main thread before posting the
                // notification.
                ScheduleManager manager = new ScheduleManager(getApplicationContext());
                ArrayList<Schedule> schedules = manager.readAll(manager.selectNotTaken());
                PendingMedicationNotification.notify(getApplicationContext(), schedules);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The CSV export runs only when the static pro flag is set; otherwise a dialog offers the
     * upgrade.
     */
    private void onExportToCSVSelected()
    {
        if (CheckProVersion.isPro)
        {
            new ExportScheduleToCSVTask(this).execute();

        }
        else
        {
            showAvailableInProDialog();
        }
    }

    private void showAvailableInProDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.pro_only_available)
                .setPositiveButton(R.string.navigation_pro, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Starts the purchase flow; its result arrives in onActivityResult under
                        // REQUEST_CODE_BUY_PRO.
                        Utils.startUpgradeToPro(MainActivity.this, iabService, REQUEST_CODE_BUY_PRO);
                    }
                })
                .setNegativeButton(R.string.import_cancel, null);

        builder.show();
    }

    @Override
    public void onPrescriptionItemSelected(long itemId)
    {
        // In two-pane mode the fragment already in the detail container is looked up first. For
        // example, selecting id 5 twice finds getItemId() == 5 on the second call and skips
        // rebuilding. Id 0 hides the container, and any other id replaces the detail with a new
        // fragment.
        if (mTwoPane)
        {
            // Prevent re-UI / DB hit when nothing changes.
            prescriptionDetailFragment = (PrescriptionDetailFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.detail_container);

            if (itemId == 0L)
            {
                setDetailContainerVisible(false);

            }
            else if (prescriptionDetailFragment == null
                    || prescriptionDetailFragment.getItemId() != itemId)
            {
                setDetailContainerVisible(true);

                // User selected a list-item.
                Bundle arguments = new Bundle();
                arguments.putLong(PrescriptionDetailFragment.ARG_ITEM_ID, itemId);
                prescriptionDetailFragment = new PrescriptionDetailFragment();
                prescriptionDetailFragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detail_container, prescriptionDetailFragment)
                        .commitAllowingStateLoss();
            }

        }
        else
        {
            // For handset, just start a separate activity.
            Intent detailIntent = new Intent(this, PrescriptionDetailActivity.class);
            // The detail activity receives the id under the same argument key that the fragment
            // reads.
            detailIntent.putExtra(PrescriptionDetailFragment.ARG_ITEM_ID, itemId);
            startActivity(detailIntent);
        }
    }

    /**
     * Required by the list callbacks; deletions need no handling in this activity.
     */
    @Override
    public void onPrescriptionItemDeleted(long itemId)
    {
        // noop
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context with Calligraphy so views inflated here get its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Builds the tour. The first step targets the toolbar's first child, or the create button when
     * there is no toolbar. The second step is added only on devices that Utils flags, and the
     * third only when the create button exists in the current layout.
     */
    private void presentShowcaseMain()
    {
        View menuButtonView = findViewById(R.id.create_prescription_button);
        View toolbarView = mToolbar != null ? mToolbar.getChildAt(0) : menuButtonView;

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500); // half second between each showcase view

        // The sequence is keyed by SHOWCASE_MAIN_ID, which the library uses to remember whether
        // the tour has been shown.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, SHOWCASE_MAIN_ID);
        sequence.setConfig(config);

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(toolbarView)
                .setContentText(R.string.showcase_main_1)
                .setDismissText(R.string.showcase_dismiss_text)
                .setDismissOnTouch(true)
                .build());

        if (Utils.isDeviceWithBrokenAlarmManager())
        {
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(toolbarView)
                    .setContentText(R.string.showcase_main_2)
                    .setDismissText(R.string.showcase_dismiss_text)
                    .setDismissOnTouch(true)
                    .build());
        }

        if (menuButtonView != null)
        {
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(menuButtonView)
                    .setContentText(R.string.showcase_main_3)
                    .setDismissText(R.string.showcase_dismiss_text)
                    .setDismissOnTouch(true)
                    .build());
        }

        sequence.start();
    }

    /**
     * Marked for API 23 because it is reached only after the SDK check in
     * showBatteryOptimizationSettingsIfNeeded.
     */
    @TargetApi(23)
    private void showAlarmManagerWarning()
    {
        // "Open settings" goes on the negative button and "do not ask again" on the positive one.
        // Dismissing the dialog without either stores nothing, so it shows again on the next
        // start.
        new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.please_disable_battery_optimizations)
                .setNegativeButton(R.string.open_settings, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Utils.openBatteryOptimizationSettings(MainActivity.this);
                    }
                })
                .setPositiveButton(R.string.do_not_ask_again, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Prefs.setAlarmWarningShown(MainActivity.this);
                    }
                })
                .show();
    }

    /**
     * The warning needs API 23 or later, a power manager, no stored "do not ask again" flag, and
     * the app not exempt from battery optimizations. In every other case the tour runs, so the two
     * never appear on the same start.
     */
    private void showBatteryOptimizationSettingsIfNeeded()
    {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager != null && !Prefs.isAlarmWarningShown(this) &&
                !powerManager.isIgnoringBatteryOptimizations(getPackageName()))
        {
            showAlarmManagerWarning();
        }
        else
        {
            presentShowcaseMain();
        }
    }
}
