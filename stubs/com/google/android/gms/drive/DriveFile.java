/*
 * Stand-in for DriveFile of play-services-drive (not served by any registry).
 */
package com.google.android.gms.drive;

/**
 * A file of the Drive stand-in.
 */
public class DriveFile {

    public static final int MODE_WRITE_ONLY = 536870912;

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
