/*
 * Static helpers used across the app: database export and restore, Google Drive backup, launching
 * an in-app purchase, date labels, system bar tinting, a file picker and device checks. The backup
 * path is storeDbToGoogleDrive. It reads the saved DriveId through getDBDriveId, makes a dated
 * snapshot with getDBcopy (built on copyFile), streams it into the Drive file with file2Contents
 * and commits it. replaceDBFile is the restore side: it closes the open database through
 * DependencyReader before swapping files. Most failures here are sent to Crashlytics and come back
 * as null or false rather than being thrown.
 */
package ru.alvelia.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.droidparts.inner.reader.DependencyReader;
import org.droidparts.util.L;

import ru.alvelia.android.db.DBOpenHelper;
import ru.alvelia.android.task.CheckProVersion;

public class Utils {
    public static final String DATABASE_MIME_TYPE = "application/octet-stream";
    /**
     * Subfolder of the app cache directory where getDBcopy writes its snapshots.
     */
    private static final String DATABASE_OUTPUT_PATH = "export";

    /**
     * Copies all of file into the Drive contents' output stream and returns cnt, or null if
     * reading or writing threw. When cnt has no output stream, nothing is written and cnt is still
     * returned.
     */
    public static DriveContents file2Contents(final DriveContents cnt, File file) {
        final OutputStream outputStream = cnt.getOutputStream();
        if (outputStream != null) {
            try {
                InputStream istr = new FileInputStream(file);
                // Copies in 8 KB chunks and flushes each one before the next read; the loop ends
                // at end of file, when read returns -1.
                byte[] buf = new byte[8192];
                int ret;
                while ((ret = istr.read(buf, 0, buf.length)) > 0) {
                    outputStream.write(buf, 0, ret);
                    outputStream.flush();
                }
                istr.close();
            } catch(Exception ex) {
                Crashlytics.logException(ex);
                return null;
            } finally {
                // The stream is closed on success and failure alike, and a failing close is
                // swallowed so it cannot replace the result.
                try {
                    outputStream.close();
                } catch (Exception ex) { }
            }
        }
        return cnt;
    }

    /**
     * Overwrites dst with the bytes of src, creating dst's parent folders first. The
     * FileOutputStream truncates an existing dst before the transfer.
     */
    public static void copyFile(File src, File dst) throws IOException {
        if (!dst.getParentFile().exists())
            dst.getParentFile().mkdirs();
        if (!dst.exists())
            dst.createNewFile();

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // A single transferFrom call, from position 0, for the full source size.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            // Both channels are closed even when the transfer throws, and the IOException still
            // reaches the caller.
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Starts the in-app purchase flow for the "alvelia" item through billing API version 3 and
     * does nothing when iabService is null. The purchase result returns to the activity's
     * onActivityResult under requestCode.
     */
    public static void startUpgradeToPro(Activity context, IInAppBillingService iabService, int requestCode) {
        if (iabService != null) {
            Bundle buyIntentBundle = null;
            try {
                buyIntentBundle = iabService.getBuyIntent(3, context.getPackageName(),
                        "alvelia", "inapp", "YOUR_DEVELOPER_PAYLOAD");
            } catch (Exception e) {
                // A failing billing call is logged and ends the attempt with no feedback to the
                // user.
                Crashlytics.logException(e);
                L.d("RemoteException: " + e.getMessage());
                return;
            }

            PendingIntent pendingIntent = null;
            if (buyIntentBundle != null)
                //noinspection ResourceType
                pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // If the reply has no BUY_INTENT, no purchase screen is shown; instead the pro flag is
            // set directly and the "alvelia" event is posted to EventBus listeners.
            if (pendingIntent == null) {
                CheckProVersion.isPro = true;
                EventBus.postEvent("alvelia");
            } else {
                try {
                    // The empty Intent and the zero flag arguments supply no fill-in data and
                    // change no flags on the sender.
                    context.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            requestCode, new Intent(), 0, 0, 0);
                } catch (Exception e) {
                    L.d("SendIntentException: " + e.getMessage());
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Shows a dialog describing the pro version. Only its positive button starts the purchase, so
     * closing it any other way does nothing.
     */
    public static void showUpgradeToProDialog(final Activity context,
                                              final IInAppBillingService iabService,
                                              final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.pro_alvelia);
        builder.setMessage(R.string.pro_description);
        builder.setPositiveButton(R.string.navigation_pro, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Utils.startUpgradeToPro(context, iabService, requestCode);
            }
        });
        builder.show();
    }

    /**
     * Restores a database from backup by deleting the live file and renaming backup into its
     * place. Returns true only when both steps succeed.
     */
    public static boolean replaceDBFile(File backup) {
        Context context = Injector.getApplicationContext();

        // Close DB
        DependencyReader.tearDown();

        File db_file = context.getDatabasePath(DBOpenHelper.DB_FILE);
        // If the delete fails, backup is left untouched and false is returned. If the delete
        // succeeds but the rename fails, false is returned and no file remains at the database
        // path.
        if (db_file.delete())
            return backup.renameTo(db_file);
        return false;
    }

    /**
     * Writes a snapshot of the database into the cache "export" folder and returns it, or logs and
     * returns null if the checkpoint or the copy throws.
     */
    public static File getDBcopy(Context context) {
        File db_file = context.getDatabasePath(DBOpenHelper.DB_FILE);
        try {
            // The database is in WAL mode: move the log into the file before copying the file.
            DatabaseUtils.longForQuery(DependencyReader.getDB(context), "PRAGMA wal_checkpoint(FULL)", null);
            File dir = new File(context.getCacheDir(), DATABASE_OUTPUT_PATH);
            // Uses the yyyy-MM-dd pattern with Locale.US so the digits stay ASCII whatever the
            // device language. Two copies made on the same day share a name, so the second
            // overwrites the first.
            String name = "Alvelia-" +
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".db";
            File file = new File(dir, name);
            copyFile(db_file, file);
            return file;
        } catch (Exception e) {
            Crashlytics.logException(e);
            return null;
        }
    }

    /**
     * Returns the Drive file chosen for backups, which is kept as an encoded string in the default
     * preferences, or null while none has been saved.
     */
    public static DriveId getDBDriveId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String driveIdStr = prefs.getString("backup_to_google_drive_driveid", "");
        if (driveIdStr.length() == 0)
            return null;
        return DriveId.decodeFromString(driveIdStr);
    }

    /**
     * Formats then as a time of day when it falls on the same calendar day as now, and as a date
     * otherwise, using the device's chosen formats.
     */
    public static CharSequence formatSameDayTime(Context context, long then, long now) {
        Calendar thenCal = new GregorianCalendar();
        thenCal.setTimeInMillis(then);
        Date thenDate = thenCal.getTime();

        Calendar nowCal = new GregorianCalendar();
        nowCal.setTimeInMillis(now);

        java.text.DateFormat tf;
        // Compares year, month and day in the default time zone. For example, 23:59 one day and
        // 00:01 the next are different days, so a date is shown.
        if ((thenCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR))
                && (thenCal.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH))
                && (thenCal.get(Calendar.DAY_OF_MONTH) == nowCal.get(Calendar.DAY_OF_MONTH)))
            tf = android.text.format.DateFormat.getTimeFormat(context);
        else
            tf = android.text.format.DateFormat.getDateFormat(context);

        return tf.format(thenDate);
    }

    public static void applySystemBarsTint(Activity context) {
        // create our manager instance after the content view is set
        SystemBarTintManager tintManager = new SystemBarTintManager(context);
        // enable status bar tint
        tintManager.setStatusBarTintEnabled(true);
        // set a custom tint color for the status bar
        tintManager.setStatusBarTintColor(context.getResources().getColor(R.color.alvelia_primary_dark));
    }

    /**
     * On API 19 only, replaces the view's padding with the system bar insets reported by
     * SystemBarTintManager; on every other version the view is left unchanged.
     */
    public static void setInsets(Activity activity, View view) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
            // Left padding is set to zero, and the false argument leaves the action bar height out
            // of the top inset.
            view.setPadding(0, config.getPixelInsetTop(false),
                            config.getPixelInsetRight(),
                            config.getPixelInsetBottom());
        }
    }

    /**
     * Opens a chooser for picking a file of any type and delivers the result to the activity under
     * requestCode.
     */
    public static void openFile(Activity activity, String intentTitle, int requestCode) {
        // The MIME data type filter
        String mimeType = "*/*";

        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType(mimeType);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);

        // A vendor file-manager action that carries its own type extra; it is used only if some
        // activity resolves it.
        Intent samsungIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        samsungIntent.putExtra("CONTENT_TYPE", mimeType);
        samsungIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooserIntent;
        // If it resolves, the vendor picker becomes the chooser's main target and the standard
        // GET_CONTENT intent is added as an extra choice; otherwise the chooser holds only
        // GET_CONTENT.
        if (activity.getPackageManager().resolveActivity(samsungIntent, 0) != null) {
            chooserIntent = Intent.createChooser(samsungIntent, intentTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{getContentIntent});
        } else {
            chooserIntent = Intent.createChooser(getContentIntent, intentTitle);
        }

        try {
            activity.startActivityForResult(chooserIntent, requestCode);
        } catch (ActivityNotFoundException e) {
            // Runs when no activity can take the chooser; the caller's onActivityResult is then
            // never called.
            Toast.makeText(activity.getApplicationContext(), R.string.error_choosing_source_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only when an active network exists and reports itself connected; missing network info
     * counts as offline.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Labels a schedule time in one of three ways: a date with weekday when it is more than a day
     * from today's midnight, the "today" string for times today, and a relative day phrase
     * otherwise.
     */
    public static CharSequence getScheduleDateString(Context context, long when) {
        // Sets cal to midnight at the start of today in the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // For example, a time 30 hours after that midnight is more than DAY_IN_MILLIS away, so the
        // weekday date is shown. Adding the two flags works like a bitwise OR because they are
        // distinct bits.
        if (Math.abs(when - cal.getTimeInMillis()) > DateUtils.DAY_IN_MILLIS)
            return DateUtils.formatDateTime(context, when, DateUtils.FORMAT_SHOW_DATE + DateUtils.FORMAT_SHOW_WEEKDAY);

        if (DateUtils.isToday(when))
            return context.getString(R.string.today);

        // Reached for times within a day before that midnight, for example 18:00 yesterday, which
        // gives a relative string at day resolution.
        return DateUtils.getRelativeTimeSpanString(when, System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_UTC);
    }

    /**
     * True for one manufacturer, and only on API 21 and 22.
     */
    public static boolean isBrokenSamsungDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
                isBetweenAndroidVersions(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    private static boolean isBetweenAndroidVersions(
            final int min,
            final int max) {
        // Both bounds are inclusive.
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }

    private static boolean isSamsungDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }

    private static boolean isXiaomiDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
    }

    private static boolean isHuaweiDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("Huawei");
    }

    /**
     * True from API 21 onward for any of the three manufacturers checked above.
     */
    public static boolean isDeviceWithBrokenAlarmManager() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                (isSamsungDevice() || isXiaomiDevice() || isHuaweiDevice());
    }

    /**
     * Returns the label of the vendor's battery-management screen for the detected manufacturer,
     * or an empty string when none is listed.
     */
    public static String getBatteryManagerAppName() {
        if (isSamsungDevice())
            return "Smart Manager";
        else if (isXiaomiDevice())
            return "AutoStart";
        else if (isHuaweiDevice())
            return "";
        return "";
    }

    /**
     * Uploads a fresh database snapshot over the Drive backup file. It quietly does nothing if no
     * backup file id is saved or no account is signed in.
     */
    public static void storeDbToGoogleDrive(final Context context, final boolean showToast) {
        DriveId dbDriveId = getDBDriveId(context);
        if (dbDriveId == null)
            return;

        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (signInAccount == null)
            return;

        final DriveResourceClient client = Drive.getDriveResourceClient(context, signInAccount);
        // Open, write and commit run as one chained Task, and the listeners report on how the
        // chain ends; toasts appear only when showToast is set.
        client
                .openFile(dbDriveId.asDriveFile(), DriveFile.MODE_WRITE_ONLY)
                .continueWithTask(new Continuation<DriveContents, Task<Void>>() {
                    @Override
                    public Task<Void> then(@NonNull Task<DriveContents> task) {
                        DriveContents driveContents = task.getResult();
                        // getDBcopy checkpoints the database before copying, so the snapshot
                        // includes recent writes.
                        File db = getDBcopy(context);
                        if (db == null) {
                            L.e("Failed to get DB copy");
                            return null;
                        }
                        DriveContents ret = file2Contents(driveContents, db);
                        if (ret == null) {
                            L.e("Failed to storeDbToGoogleDrive data to DriveContents.");
                            // The temporary cache copy is deleted whether the write fails or
                            // succeeds.
                            db.delete();
                            return null;
                        }
                        db.delete();
                        // Passing null metadata changes no metadata and only commits the new
                        // contents.
                        return client.commitContents(driveContents, null);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        L.d("Database stored successfully to Google Drive");
                        if (showToast) {
                            Toast.makeText(context, R.string.database_backed_up_ok, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        L.e("Error storing database to Google Drive!");
                        if (showToast) {
                            Toast.makeText(context, R.string.error_exporting_database, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Opens the system list of battery optimization exemptions; if the settings screen is missing,
     * the error is logged rather than thrown.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void openBatteryOptimizationSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
