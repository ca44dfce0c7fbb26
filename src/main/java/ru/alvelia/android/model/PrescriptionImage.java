/*
 * Links an image to a prescription by Uri, with a file name and a MIME type guessed from it, and
 * produces thumbnails for it. getThumbnail returns a placeholder for a missing Uri. Otherwise it
 * tries, in order, a MediaStore thumbnail found by the file path, then a downsampled decode of a
 * .jpg file, or, when the Uri has no file path, a downsampled decode of the content stream; any
 * failure falls through to the placeholder. deleteImageFile removes only file Uris inside the
 * images folder.
 */
package ru.alvelia.android.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

import ru.alvelia.android.R;
import ru.alvelia.android.StorageUtils;

@Table(name = "prescription_images")
public class PrescriptionImage extends Entity {

    private static final long serialVersionUID = 1L;

    @Column
    public Prescription prescription;

    @Column(nullable = true)
    public String type;

    @Column(nullable = true)
    public String name;

    @Column
    public Uri uri;

    @SuppressWarnings("unused")
    public PrescriptionImage() {
    }

    /**
     * A null name becomes "image.jpg"; the type is guessed from the name's extension, with
     * "image/jpeg" used if guessing throws.
     */
    public PrescriptionImage(Prescription prescription, Uri uri, String name) {
        this.prescription = prescription;
        this.uri = uri;
        if (name == null) name = "image.jpg";
        this.name = name;
        try {
            this.type = URLConnection.guessContentTypeFromName(name);
        } catch (Exception e) {
            Crashlytics.logException(e);
            this.type = "image/jpeg";
        }
    }

    public String getName() {
        // Falls back to the row id as text when no name is stored.
        return name != null ? name : String.valueOf(id);
    }

    /**
     * Returns a thumbnail of the image.
     * If there is no image or anything goes wrong,
     * stock bitmap is returned.
     *
     * @param context context
     * @param width   width
     * @param height  height
     * @return bitmap
     */
    public Bitmap getThumbnail(Context context, int width, int height) {
        Resources res = context.getResources();
        if (uri == null) {
            return BitmapFactory.decodeResource(res, R.drawable.prescription_image_placeholder);
        } else {
            return getThumbnailBitmap(context, uri, width, height);
        }
    }

    private Bitmap getThumbnailBitmap(Context context, Uri uri, int width, int height) {
        // StorageUtils resolves the Uri to a filesystem path when it can; null sends the method to
        // the stream branch below.
        String imgPath = StorageUtils.getPath(context, uri);
        if (imgPath != null) {
            String[] projection = {MediaStore.Images.Media._ID};
            String[] selectionArgs = {imgPath};
            try {
                // Looks up the MediaStore row whose DATA column matches the path to get its image
                // id; loadInBackground runs the query on the calling thread.
                CursorLoader loader = new CursorLoader(context,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Images.Media.DATA + " LIKE ?",
                        selectionArgs, null);
                Cursor cursor = loader.loadInBackground();
                int colId = cursor.getColumnIndexOrThrow(projection[0]);
                cursor.moveToFirst();
                // Only a found row gives an id; if MediaStore returns no mini thumbnail for it,
                // decoding the file below is tried next.
                if (cursor.getCount() > 0) {
                    long id = cursor.getLong(colId);
                    cursor.close();
                    Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                            id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    if (bmp != null) {
                        return bmp;
                    }
                }
                // The cursor was already closed when a row was found.
                if (!cursor.isClosed()) cursor.close();

                // Only paths ending in lowercase ".jpg" are decoded directly.
                if (imgPath.endsWith(".jpg")) {
                    Bitmap bmp = getSampledFromPath(imgPath, width, height);
                    if (bmp != null) {
                        return bmp;
                    }
                }
            } catch (Exception e) {
                // Any exception from the lookup or decode is logged to Crashlytics and the
                // placeholder is returned.
                Crashlytics.logException(e);
            }
        } else {
            try {
                Bitmap bmp = getSampledFromStream(context.getContentResolver(), uri,
                        width, height);
                if (bmp != null) {
                    return bmp;
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        return BitmapFactory.decodeResource(context.getResources(),
                R.drawable.prescription_image_placeholder);
    }

    /**
     * Decodes only the bounds first, then decodes with a sample size equal to the smaller of the
     * width and height ratios; e.g. a 4000 × 3000 image for 400 × 400 gives min(10, 7) = 7.
     */
    private static Bitmap getSampledFromPath(String fileName, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        int w = options.outWidth;
        int h = options.outHeight;
        int inSampleSize = Math.min(w / width, h / height);
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(fileName, options);
    }

    /**
     * Same two passes as getSampledFromPath, reading the content stream once for bounds and once
     * for pixels.
     */
    private static Bitmap getSampledFromStream(ContentResolver resolver, Uri uri,
                                               int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream inputStream = resolver.openInputStream(uri);
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        int w = options.outWidth;
        int h = options.outHeight;
        int inSampleSize = Math.min(w / width, h / height);
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        // the bounds pass consumed the stream, so it is reopened
        inputStream = resolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Deletes associated image if it has a file type and is located in app default storage directory.
     *
     * @return true if the file or directory is successfully deleted; false otherwise
     */
    public boolean deleteImageFile() {
        // Only a file-scheme Uri whose path contains the images folder is deleted; a content Uri
        // or any other path returns false and leaves the file alone.
        if ("file".equalsIgnoreCase(uri.getScheme()) && uri.getPath().contains(Prescription.IMAGES_FOLDER)) {
            return new File(uri.getPath()).delete();
        }
        return false;
    }
}
