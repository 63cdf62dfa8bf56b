/*
 * Maps a Uri to a filesystem path. An external-storage document is turned straight into a path
 * from its document id. A media-provider document becomes a one-row MediaStore query by row id. A
 * file Uri gives its own path, and a content Uri is looked up through the DATA column. Anything
 * else, or a query that finds no row or throws, yields null.
 */
package com.valrenix.afrimus.Utilities;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.net.URISyntaxException;

/** Resolves a file:// or content:// Uri to a file path (null when it can't). */
public class AwsS3Util {

    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        String selection = null;
        String[] selectionArgs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            // The document id is split at ':'. Index 0 is compared against media type names, and
            // index 1 is used as a relative path or a row id.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // split[0] is not consulted here, so the path is always built under the primary
                // external storage directory.
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                if ("video".equals(split[0])) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // Any media type other than video or audio is looked up in the images table.
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                // The row id becomes the selection argument, so the content branch below reads a
                // single row of the chosen MediaStore table.
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }
        // This point is also reached by document Uris of other authorities, which keep a null
        // selection and are queried as given.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // The DATA column name is common to the MediaStore media tables, so the images
            // constant also serves video and audio rows.
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
