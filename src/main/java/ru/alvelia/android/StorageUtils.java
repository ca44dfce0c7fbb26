package ru.alvelia.android;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the files attached to prescriptions: picking them, resolving their paths and names,
 * and opening them in other apps.
 */
public class StorageUtils {
    private static final String FILE_PROVIDER_AUTHORITY = "ru.alvelia.android.fileprovider";

    /**
     * Returns the file system path of a file URI, or the media DATA column of a content URI.
     * Returns null when the URI has no path that this app can read.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String path = queryString(context, uri, MediaStore.MediaColumns.DATA);
            // Only a path this app can read is usable.
            if (path != null && new File(path).canRead()) {
                return path;
            }
        }
        return null;
    }

    /**
     * An ACTION_VIEW intent for the given URI and type. File URIs are handed out through the
     * app's FileProvider where its paths allow it, since other apps may not read file URIs.
     */
    public static Intent createViewIntent(Context context, Uri uri, String type) {
        Uri viewUri = uri;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            try {
                viewUri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(uri.getPath()));
            } catch (IllegalArgumentException e) {
                // The file lies outside the provider's paths: the file URI is kept.
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(viewUri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * An ACTION_GET_CONTENT intent for openable images; allowMultiple lets the user pick several.
     */
    public static Intent createGetContentIntent(boolean allowMultiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        return intent;
    }

    /**
     * The URIs of a picker result: all items of its clip data when several were picked, else its
     * data URI. Empty when there is none.
     */
    public static List<Uri> getDataUris(Context context, Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                if (clipData.getItemAt(i).getUri() != null) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /**
     * A content URI whose file path is known becomes a file URI, which stays readable after the
     * picker's temporary grant ends. Other URIs are returned unchanged.
     */
    public static Uri tryToConvertToFileUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = getPath(context, uri);
        return path != null ? Uri.fromFile(new File(path)) : uri;
    }

    /**
     * The file name of a file URI or the display name a content provider reports; null when
     * unknown.
     */
    public static String getDisplayName(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return new File(uri.getPath()).getName();
        }
        return queryString(context, uri, OpenableColumns.DISPLAY_NAME);
    }

    /**
     * Reads one column of the first row; null when the provider fails or lacks the column.
     */
    private static String queryString(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Providers may reject unknown columns.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
