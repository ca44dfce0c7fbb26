/*
 * Stand-in for DriveId of play-services-drive (not served by any registry).
 */
package com.google.android.gms.drive;

/**
 * Names one file of the Drive stand-in; its string form is "DriveId:" and the file's name.
 */
public class DriveId {

    private static final String PREFIX = "DriveId:";

    final String name;

    DriveId(String name) {
        this.name = name;
    }

    public static DriveId decodeFromString(String s) {
        if (!s.startsWith(PREFIX))
            throw new IllegalArgumentException("Invalid DriveId: " + s);
        return new DriveId(s.substring(PREFIX.length()));
    }

    public String encodeToString() {
        return PREFIX + name;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }
}
