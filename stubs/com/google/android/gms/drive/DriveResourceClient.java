/*
 * Stand-in for DriveResourceClient of play-services-drive (not served by any registry): each file
 * lives in the app's own storage, under files/drive, as its contents plus a .properties file with
 * its title and mime type; its modification time is the time of the last commit.
 */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

/**
 * The Drive calls of the app, done at once on the calling thread; each gives a completed Task.
 */
public class DriveResourceClient {

    private final File dir;

    DriveResourceClient(Context context) {
        dir = new File(context.getFilesDir(), "drive");
    }

    public Task<DriveFolder> getRootFolder() {
        return Tasks.forResult(new DriveFolder());
    }

    public Task<DriveContents> createContents() {
        return newContents(null);
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet,
                                      DriveContents contents) {
        DriveId driveId = new DriveId(UUID.randomUUID().toString());
        try {
            commit(driveId, contents, changeSet);
            return Tasks.forResult(driveId.asDriveFile());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Gives new, empty contents for an existing file; the mode is not looked at.
     */
    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        if (!dataFile(file.getDriveId()).exists())
            return Tasks.forException(new FileNotFoundException(file.getDriveId().encodeToString()));
        return newContents(file.getDriveId());
    }

    public Task<Void> commitContents(DriveContents contents, MetadataChangeSet changeSet) {
        try {
            commit(contents.driveId, contents, changeSet);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Metadata> getMetadata(DriveFile file) {
        DriveId driveId = file.getDriveId();
        try {
            Properties properties = readProperties(driveId);
            return Tasks.forResult(new Metadata(properties.getProperty("title"),
                    new Date(dataFile(driveId).lastModified())));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private Task<DriveContents> newContents(DriveId driveId) {
        try {
            dir.mkdirs();
            return Tasks.forResult(new DriveContents(driveId,
                    File.createTempFile("contents", ".tmp", dir)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private void commit(DriveId driveId, DriveContents contents, MetadataChangeSet changeSet)
            throws IOException {
        File data = dataFile(driveId);
        if (!contents.scratch.renameTo(data))
            throw new IOException("Cannot write " + data);
        data.setLastModified(System.currentTimeMillis());

        Properties properties = propertiesFile(driveId).exists()
                ? readProperties(driveId) : new Properties();
        if (changeSet != null && changeSet.title != null)
            properties.setProperty("title", changeSet.title);
        if (changeSet != null && changeSet.mimeType != null)
            properties.setProperty("mimeType", changeSet.mimeType);
        OutputStream out = new FileOutputStream(propertiesFile(driveId));
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
    }

    private Properties readProperties(DriveId driveId) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(propertiesFile(driveId));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }

    private File dataFile(DriveId driveId) {
        return new File(dir, driveId.name);
    }

    private File propertiesFile(DriveId driveId) {
        return new File(dir, driveId.name + ".properties");
    }
}
