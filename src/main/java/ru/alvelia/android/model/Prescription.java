/*
 * Stores a prescription row with its date, state, doctor and note, and works out where the
 * prescription's image files live. External storage is used when mounted and writable, otherwise
 * the app's internal files directory, each under the same folder name, with the prescription id
 * appended for a single prescription.
 */
package ru.alvelia.android.model;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Date;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

/**
 * Prescription. This is an object where related info and drugs are stored.
 *
 */
@Table(name = "prescriptions")
public class Prescription extends Entity {

    public final static int STATE_DELETED = 0;
    public final static int STATE_ACTIVE = 1;
    public final static int STATE_DONE = 2;
    public static final String IMAGES_FOLDER = "/Alvelia/";
    private static final long serialVersionUID = 2L;
    @Column(nullable = false)
    public Date date = new Date();
    @Column(nullable = false)
    public int state = STATE_ACTIVE;
    @Column
    public String doctor = "";
    @Column
    public String note = "";

    /**
     * True when both doctor and note are null or empty; date and state are not checked.
     */
    public boolean isEmpty() {
        return (doctor == null || doctor.length() <= 0) && (note == null || note.length() <= 0);
    }

    public static String getImagesStorageRootDir(Context context) {
        String state = Environment.getExternalStorageState();
        String filepath = null;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File file = new File(filepath);
            // An external root that is missing, not a directory or not writable falls back to
            // internal storage below.
            if (!file.exists() || !file.isDirectory() || !file.canWrite()) {
                filepath = null;
            } else {
                filepath += IMAGES_FOLDER;
            }
        }
        if (filepath == null) {
            filepath = context.getFilesDir().getAbsolutePath() + IMAGES_FOLDER;
        }
        return filepath;
    }

    public String getImagesStoragePath(Context context) {
        // E.g. a root of <root>/Alvelia/ and id 12 give <root>/Alvelia/12.
        return getImagesStorageRootDir(context) + String.valueOf(id);
    }

}
