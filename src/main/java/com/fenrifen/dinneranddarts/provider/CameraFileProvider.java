/*
 * Serves JPEG files kept in the app cache's camera folder through content URIs, so callers can
 * open them for writing or reading and can delete them. createCaptureUri creates an empty,
 * uniquely named file there and returns a content URI whose authority is the package name plus
 * ".camera" and whose only path segment is the file name. Every entry point that touches a file
 * turns that segment back into a file through fileFor. fileFor rejects unexpected characters and
 * any path that does not resolve inside the folder.
 */
package com.fenrifen.dinneranddarts.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.UUID;

public final class CameraFileProvider extends ContentProvider {
    private static final String MIME = "image/jpeg";

    /**
     * The name joins a fixed prefix, the time in milliseconds and a dashless random UUID, so two
     * captures in the same millisecond still differ.
     */
    public static Uri createCaptureUri(Context context) throws Exception {
        File directory = new File(context.getCacheDir(), "camera");
        // mkdirs runs only when the folder is missing, and its failure throws, so no URI is ever
        // returned for a file that could not be placed.
        if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("Cannot create camera cache");
        String fileName = "b2_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
        File file = new File(directory, fileName);
        // createNewFile returns false when the name already exists, which is treated as a failure
        // rather than reusing that file.
        if (!file.createNewFile()) throw new IllegalStateException("Cannot create camera file");
        // Only the bare file name goes into the path, and fileFor later reads it back as the last
        // path segment.
        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(context.getPackageName() + ".camera")
            .appendPath(fileName)
            .build();
    }

    /**
     * Only letters, digits, underscore, dot and dash pass the pattern, so "/" can never appear,
     * but a name like ".." still passes and is stopped by the canonical check. The separator
     * appended to the root keeps a sibling folder such as "camera2" from matching the prefix. The
     * inner FileNotFoundException and any I/O error from canonicalizing are both caught and
     * rethrown as one generic FileNotFoundException.
     */
    private File fileFor(Uri uri) throws FileNotFoundException {
        String fileName = uri.getLastPathSegment();
        if (fileName == null || !fileName.matches("[A-Za-z0-9_.-]+")) {
            throw new FileNotFoundException("Invalid camera file");
        }

        File root = new File(getContext().getCacheDir(), "camera");
        File file = new File(root, fileName);
        try {
            String canonicalRoot = root.getCanonicalPath() + File.separator;
            String canonicalFile = file.getCanonicalPath();
            if (!canonicalFile.startsWith(canonicalRoot)) throw new FileNotFoundException("Invalid path");
            return file;
        } catch (Exception error) {
            throw new FileNotFoundException("Invalid camera path");
        }
    }

    /**
     * Every URI reports JPEG, even one fileFor would reject.
     */
    @Override
    public String getType(Uri uri) {
        return MIME;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode containing "w", such as "w", "rw" or "wt", opens read-write and creates and
        // truncates the file. Every other mode, including null, is read-only.
        int accessMode = mode != null && mode.contains("w")
            ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
            : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(fileFor(uri), accessMode);
    }

    /**
     * Returns one row for the requested columns: display name and size are filled, any other
     * column is null, and a null projection means exactly those two columns. A rejected URI yields
     * an empty cursor with the same columns instead of null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            File file = fileFor(uri);
            String[] columns = projection != null ? projection : new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            };
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            Object[] values = new Object[columns.length];
            for (int index = 0; index < columns.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) values[index] = file.getName();
                else if (OpenableColumns.SIZE.equals(columns[index])) values[index] = file.length();
                else values[index] = null;
            }
            cursor.addRow(values);
            return cursor;
        } catch (Exception error) {
            return new MatrixCursor(projection != null ? projection : new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            });
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        try {
            // Reports one row only when a file existed and was removed. A rejected URI or failed
            // delete gives 0.
            return fileFor(uri).delete() ? 1 : 0;
        } catch (Exception error) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updates are accepted but change nothing and report zero rows.
        return 0;
    }

    @Override
    public boolean onCreate() {
        return true;
    }
}
