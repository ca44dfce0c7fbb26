/*
 * Stand-in for DriveContents of play-services-drive (not served by any registry).
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * New contents for a file, written to a scratch file until DriveResourceClient commits them.
 */
public class DriveContents {

    /** The file the contents are committed to; null for contents of a file not yet created. */
    final DriveId driveId;
    final File scratch;

    DriveContents(DriveId driveId, File scratch) {
        this.driveId = driveId;
        this.scratch = scratch;
    }

    /**
     * Gives null when the scratch file cannot be opened.
     */
    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(scratch);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
