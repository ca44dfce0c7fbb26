/*
 * Installs a process-wide handler for uncaught exceptions that logs the error, writes a text
 * report to external storage when it is mounted, and then passes the crash on to the handler that
 * was installed before. registerExceptionHandler must run before any crash, so the package name
 * and version are known and the chain is in place.
 */
package ru.alvelia.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashReport {

    private static String appVersion, appPackage;
    private static Thread.UncaughtExceptionHandler defaultExceptionHandler;

    public static void registerExceptionHandler(Context c) {
        try {
            // If the lookup fails, the error is ignored and the report header reads null:null.
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            appVersion = pi.versionName;
            appPackage = pi.packageName;
        } catch (Exception e) {
        }

        // Saved so the earlier handler still receives every crash once the report has been
        // written.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handleAppCrash);
    }

    // handler listener
    private static final Thread.UncaughtExceptionHandler handleAppCrash = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(final Thread thread, final Throwable e) {
            Log.e("uncaughtException:", e.toString());
            if (Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED)) {
                StringWriter stackTrace = new StringWriter();
                e.printStackTrace(new PrintWriter(stackTrace));
                String path = Environment.getExternalStorageDirectory().getPath() + "/Alvelia/reports/";
                File file = new File(path);
                file.mkdirs();
                // Milliseconds in the file name keep two reports from the same second apart, and
                // Locale.US keeps the digits ASCII.
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
                String timeNow = dateFormat.format(new Date());
                try {
                    // Report lines are package:version, device model, release name and SDK level,
                    // then the full stack trace. Write failures are ignored, so the hand-off below
                    // still happens.
                    BufferedWriter buf = new BufferedWriter(new FileWriter(file.getAbsolutePath() + "/crash_report_" + timeNow + ".txt"));
                    buf.write(appPackage + ":" + appVersion + "\n");
                    buf.write(Build.MODEL + "\n");
                    buf.write(Build.VERSION.RELEASE + "\n");
                    buf.write(String.valueOf(Build.VERSION.SDK_INT) + "\n");
                    buf.write(stackTrace.toString());
                    buf.flush();
                    buf.close();
                } catch (Exception ex) {
                }
            }
            defaultExceptionHandler.uncaughtException(thread, e);
        }
    };
}
