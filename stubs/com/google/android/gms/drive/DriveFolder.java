/*
 * Stand-in for DriveFolder of play-services-drive (not served by any registry).
 */
package com.google.android.gms.drive;

/**
 * A folder of the Drive stand-in; the only one is the root folder.
 */
public class DriveFolder {

    DriveFolder() {
    }
}
