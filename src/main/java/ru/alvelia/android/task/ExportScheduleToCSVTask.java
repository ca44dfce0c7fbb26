/*
 * Writes every schedule row, ordered by date, as a UTF-16 CSV file in the cache's "export" folder,
 * then offers that file to other apps through a share chooser. doInBackground returns the file, or
 * null on any failure. On a file, onPostExecute turns it into a FileProvider content URI, grants
 * read access to each app that can handle the send intent and opens the chooser. On null it shows
 * an error toast. The constructor obtains the ScheduleManager from the Injector.
 */
package ru.alvelia.android.task;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.opencsv.CSVWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.droidparts.Injector;

import ru.alvelia.android.R;
import ru.alvelia.android.db.ScheduleManager;
import ru.alvelia.android.model.Schedule;

/**
 * Exports schedule to CSV and passes the file to other applications by share
 * intent
 *
 */
public class ExportScheduleToCSVTask extends AsyncTask<Void, Void, File> {

    private static final String CSV_MIME_TYPE = "text/csv";
    private static final String OUTPUT_PATH = "export";
    
    private ScheduleManager scheduleManager;
    private Context mContext;
    
    /**
     * Column order for the export. Each row array is sized from this header and filled at indices
     * 0..3 in the same order.
     */
    private static final String[] CSV_HEADER = {
            "Date",
            "Medication",
            "Status",
            "StatusChanged"
        };
        
    public ExportScheduleToCSVTask(Context context) {
        mContext = context;
        
        scheduleManager = Injector.getDependency(mContext, ScheduleManager.class);
    }
    
    @Override
    protected File doInBackground(@NonNull Void... params) {

        // The result of mkdir is ignored, because it returns false when the folder already exists.
        // If the folder cannot be created, opening the output stream throws and the outer catch
        // returns null.
        File outputDir = new File(mContext.getCacheDir(), OUTPUT_PATH);
        outputDir.mkdir();
        // The name carries only the day, so a second export on the same day overwrites the first
        // file.
        String filename = "Alvelia-Schedule-"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        .format(new Date()) + ".csv";
        File outputFile = new File(outputDir, filename);
        
        try {
            // Java's "UTF-16" encoder writes a byte-order mark before the text.
            BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile),Charset.forName("UTF-16")));
            CSVWriter csvWriter = new CSVWriter(bufWriter);
            Cursor cursor = null;
            try {
                //Write the header
                csvWriter.writeNext(CSV_HEADER, true);
                
                //---------------------
                // Fields
                //---------------------
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                
                // The cursor is ordered by the date column. The true flag passed to orderBy
                // selects the sort direction.
                cursor = scheduleManager.select().orderBy("date", true).execute();
                // Moving to position -1 places the cursor before the first row, so the first
                // moveToNext reads row 0.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Schedule schedule = scheduleManager.readRow(cursor);
                    // This loads the related PrescriptionDrug so that row[1] can read its name.
                    scheduleManager.fillForeignKeys(schedule);
                    String[] row = new String[CSV_HEADER.length];
                    row[0] = df.format(schedule.date.getTime());
                    row[1] = schedule.prescriptionDrug.name;
                    row[2] = schedule.getStatusText(mContext);
                    // A change time of 0 means the status was never changed (see the Schedule
                    // constructors), so the cell is left empty.
                    if (schedule.statusChangedDateTime > 0)
                        row[3] = df.format(schedule.statusChangedDateTime);
                    else row[3] = "";      
                    
                    csvWriter.writeNext(row, true);
                }                
                                                               
                // The finally block still runs before the file is returned, closing the cursor and
                // flushing the writers so the file is complete.
                return outputFile;
                
            } catch (Exception e) {              
                Crashlytics.logException(e);
                return null;
            } finally {
                if (cursor != null) cursor.close();
                //---------------------
                // Close writers
                //---------------------
                csvWriter.close();
                bufWriter.close();
            }
        } catch (Exception ex) {
            // Catches failures while opening the output stream and exceptions thrown by the closes
            // in the finally block. Such an exception replaces a file that was already returned,
            // so the result becomes null.
            Crashlytics.logException(ex);            
            return null;
        }
    }

    @Override
    protected void onPostExecute(File resultFile) {
        if (resultFile != null) {
            // The authority string must match the one the FileProvider is registered with, or
            // getUriForFile throws.
            Uri u = FileProvider.getUriForFile(mContext, "ru.alvelia.android.fileprovider", resultFile);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, u);
            intent.setType(CSV_MIME_TYPE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            List<ResolveInfo> resInfoList = mContext.getPackageManager()
                    .queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);

            // Grants read access to every app that can receive the send intent, not only through
            // the intent flag, so whichever target is picked in the chooser can open the URI.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mContext.grantUriPermission(
                        packageName,
                        u,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            mContext.startActivity(Intent.createChooser(intent,
                    mContext.getResources().getText(R.string.export_file_via)));

        } else {            
            Toast.makeText(mContext, R.string.error_creating_csv, Toast.LENGTH_SHORT).show();
        }

    }

}
