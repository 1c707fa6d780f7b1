/*
 * Serves files packed in the app's assets to other apps through content URIs, using the URI path
 * with one leading slash removed as the asset path. openAssetFile returns a descriptor from the
 * AssetManager, and getType guesses a MIME type from the file extension. The six-argument query
 * reports the display name and byte length that receivers read through OpenableColumns. Insert,
 * update, delete and the five-argument query return fixed empty results.
 */
package com.zenbevio.nativeshare;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class AssetsProvider extends ContentProvider {
    /**
     * Default projection for query when the caller passes null: display name first, then size.
     */
    private static final String[] COLUMNS = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {
        AssetFileDescriptor newFd = null;
        AssetManager am = this.getContext().getAssets();
        String path = this.getRelativePath(uri);
        if(path == null) {
            throw new FileNotFoundException();
        }

        try {
            // AssetManager.openFd only works for assets stored uncompressed in the package; on an
            // IOException the trace is printed and newFd is returned as null.
            newFd = am.openFd(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return newFd;
    }

    private String getRelativePath(Uri uri) {
        String path = uri.getPath();
        // Only one leading slash is removed, so a path of "//x" becomes "/x".
        if (path.charAt(0) == '/') {
            path = path.substring(1);
        }
        return path;
    }

    public String getType(Uri uri) {
        String filename = uri.getLastPathSegment();
        // For "a.png" the last dot is at index 1, so the extension is "png" and the MimeTypeMap
        // lookup decides the type; a name with no dot, or an extension the map does not know, gets
        // the generic binary type.
        int lastDotPosition = filename.lastIndexOf('.');
        if (lastDotPosition >= 0) {
            String extension = filename.substring(lastDotPosition + 1);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    // ContentProvider not implemented below

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public boolean onCreate() {
        return false;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder,
                        CancellationSignal cancellationSignal) {
        // A null projection means every supported column.
        if (projection == null) {
            projection = COLUMNS;
        }

        // Size stays 0 when the asset cannot be opened, and a row is still returned.
        long size = 0;
        AssetManager am = this.getContext().getAssets();
        String path = this.getRelativePath(uri);
        try {
            AssetFileDescriptor fd = am.openFd(path);
            size = fd.getLength();
            // Only the length is needed, so the descriptor is closed straight away.
            fd.close();
        } catch (IOException ex) {
            Log.e("Unity", "Can't open asset file", ex);
        }

        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;
        // Column names that are not recognised are skipped, and i counts only the matches. The
        // arrays are therefore cut to i below; for example, {"_data", DISPLAY_NAME} yields one
        // column.
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = uri.getLastPathSegment();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                values[i++] = size;
            }
        }
        cols = Arrays.copyOf(cols, i);
        values = Arrays.copyOf(values, i);

        // The cursor always holds exactly one row describing the single asset.
        MatrixCursor cur = new MatrixCursor(cols, 1);
        cur.addRow(values);
        return cur;
    }
}
