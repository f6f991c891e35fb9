/*
 * Turns a Uri into a path string by checking first whether it is a document Uri and which provider
 * owns it, then its scheme. Media and download documents become ordinary content Uris that go to
 * getDataColumn, the only place that queries the content resolver.
 */
package com.ellera.Utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Finds the file path behind a file: or content: Uri picked from the gallery or camera.
 */
public class GetFilePathFromDevice {

    /**
     * Path of the file behind the Uri: the Uri's own path for file:, the media store's data column
     * for content:, resolved through the documents provider when the Uri is a document. Null when
     * there is none.
     */
    public static String getPath(Context context, Uri uri) {
        // A null Uri returns before any provider call.
        if (uri == null) {
            return null;
        }
        // Document Uris are also content: Uris, so they are handled first; otherwise the document
        // Uri itself would go straight to a data-column query.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Document ids have the form "kind:rest", e.g. "image:42" splits into ["image", "42"];
            // an id without a colon gives a single element.
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume is mapped, e.g. "primary:DCIM/a.jpg" becomes the
                // external storage directory plus "/DCIM/a.jpg"; other volumes fall through to the
                // null return.
                if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // A "raw:" id carries the path after its four-character prefix, e.g.
                // "raw:/storage/x.pdf" gives "/storage/x.pdf".
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                try {
                    // Any other download id must be numeric and becomes the row id of the public
                    // downloads Uri; a non-numeric id throws and yields null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                // split[0] picks the media table and split[1] is the row id matched against _ID;
                // any other kind leaves contentUri null and the method returns null.
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null) {
                    return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
                }
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Value of the media store's data column for the Uri, or null.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Only the data column is projected, and only the first row is read.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex gives -1 when the provider has no such column, which leads to the
                // null return.
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Any provider failure is logged and treated as no path.
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the early return of a found value.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
