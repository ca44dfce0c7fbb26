/*
 * Stand-in for Metadata of play-services-drive (not served by any registry).
 */
package com.google.android.gms.drive;

import java.util.Date;

/**
 * Title and modification time of a file of the Drive stand-in.
 */
public class Metadata {

    private final String title;
    private final Date modifiedDate;

    Metadata(String title, Date modifiedDate) {
        this.title = title;
        this.modifiedDate = modifiedDate;
    }

    public String getTitle() {
        return title;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }
}
