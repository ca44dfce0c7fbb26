/*
 * Copies a database passed in as a stream into a temporary cache file, checks it and swaps it in
 * as the app's database. The copy is accepted only if it opens read-only, passes SQLite's
 * integrity check and contains a table named "prescriptions"; only then is Utils.replaceDBFile
 * called. onPostExecute reports the RetrieveResult with a toast. On success it also posts
 * MainActivity.EVENT_DATABASE_UPDATED and sets MainActivity.databaseWasUpdated, which
 * doInBackground clears at the start. The task closes the stream it was given on every path.
 */
package ru.alvelia.android.task;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.droidparts.bus.EventBus;
import org.droidparts.util.L;

import ru.alvelia.android.R;
import ru.alvelia.android.Utils;
import ru.alvelia.android.a.MainActivity;

/**
 * Copies an SQLite database passed in an InputStream and, if it is a Alvelia
 * database, replaces the application database with it
 *
 */
public class RetrieveDBFromInputStreamTask extends AsyncTask<Void, Void, RetrieveResult> {

    private final InputStream mInputStream;
    private final Context mContext;
    private File mTempDBFile;

    public RetrieveDBFromInputStreamTask(Context context, InputStream inputStream) {
        mContext = context;
        mInputStream = inputStream;
        
    }

    @Override
    protected RetrieveResult doInBackground(Void... params) {
        MainActivity.databaseWasUpdated = false;
        
        // A failure during the copy stays RESULT_ERROR. Once the copy completes, the result is
        // switched to RESULT_NOT_ALVELIA_DB, so a failed check reports "not a database" rather
        // than a generic error.
        RetrieveResult result = RetrieveResult.RESULT_ERROR;
        SQLiteDatabase maybeUpdatedScheduleDatabase = null;
        OutputStream out = null;
        try {
            mTempDBFile = File.createTempFile("pill", ".db", mContext.getCacheDir());
            
            out = new FileOutputStream(mTempDBFile);
            byte[] buf = new byte[1024];
            int len;
            // Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = mInputStream.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // Close the stream
            out.close();

            // Try to open the copied file as a database and check the tables
            result = RetrieveResult.RESULT_NOT_ALVELIA_DB;
            // A file that is not an SQLite database throws SQLiteException here, which the catch
            // below maps to RESULT_NOT_ALVELIA_DB.
            maybeUpdatedScheduleDatabase = SQLiteDatabase.openDatabase(mTempDBFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            if (maybeUpdatedScheduleDatabase.isDatabaseIntegrityOk()) {
                // Looks in sqlite_master for a table named prescriptions; any returned row means
                // the table exists.
                Cursor cursor = maybeUpdatedScheduleDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'prescriptions'", null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        result = RetrieveResult.RESULT_OK;
                    }
                    cursor.close();
                }
            }
            // The database is closed before the file replacement is tried. The finally block
            // closes it again only if it is still open.
            maybeUpdatedScheduleDatabase.close();

            if (result == RetrieveResult.RESULT_OK) {
                // If replaceDBFile returns false, the result drops from OK to RESULT_ERROR.
                if (!Utils.replaceDBFile(mTempDBFile)) {
                    result = RetrieveResult.RESULT_ERROR;
                }
            }
        } catch (SQLiteException sqle) {
            L.e("SQLiteException while trying to open database", sqle);
            result = RetrieveResult.RESULT_NOT_ALVELIA_DB;
            
            Crashlytics.logException(sqle);    
        } catch (Exception e) {
            // Covers every non-SQLite failure, including I/O errors while reading the stream or
            // writing the temporary file.
            L.e("IOException while reading from the stream", e);
            result = RetrieveResult.RESULT_ERROR;
            
            Crashlytics.logException(e);    
        } finally {
            if (maybeUpdatedScheduleDatabase != null && maybeUpdatedScheduleDatabase.isOpen()) {
                maybeUpdatedScheduleDatabase.close();
            }
            if (mInputStream != null) {
                // Close failures are ignored here, because the result has already been decided.
                try {
                    mInputStream.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(RetrieveResult result) {
        switch (result) {
            case RESULT_OK:
                Toast.makeText(mContext, mContext.getString(R.string.database_imported_ok), Toast.LENGTH_SHORT).show();
                EventBus.postEvent(MainActivity.EVENT_DATABASE_UPDATED);
                MainActivity.databaseWasUpdated = true;
                break;
            case RESULT_NOT_ALVELIA_DB:
                L.e("Not a Alvelia database!");
                Toast.makeText(mContext, mContext.getString(R.string.not_a_database), Toast.LENGTH_SHORT).show();
                break;
            // Handles RESULT_ERROR and also RESULT_GOOGLE_DRIVE_ERROR, which this task never
            // returns.
            default:
                L.e("Error importing database");
                Toast.makeText(mContext, mContext.getString(R.string.error_importing_database), Toast.LENGTH_SHORT).show();
        }
    }
}
