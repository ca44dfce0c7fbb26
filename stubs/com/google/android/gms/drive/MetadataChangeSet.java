/*
 * Stand-in for MetadataChangeSet of play-services-drive (not served by any registry).
 */
package com.google.android.gms.drive;

/**
 * Title and mime type to give a file of the Drive stand-in; null leaves a value as it is.
 */
public class MetadataChangeSet {

    final String title;
    final String mimeType;

    MetadataChangeSet(String title, String mimeType) {
        this.title = title;
        this.mimeType = mimeType;
    }

    public static class Builder {

        private String title;
        private String mimeType;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title, mimeType);
        }
    }
}
