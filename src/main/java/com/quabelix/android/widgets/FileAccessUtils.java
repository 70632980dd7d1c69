package com.quabelix.android.widgets;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.quabelix.android.MyApplication;
import com.quabelix.android.RB;
import com.quabelix.android.helpers.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Static helpers for picture and upload URIs. Both file:// URIs (e.g. signatures) and content://
 * URIs (the app's FileProvider, the gallery) are handled. The application is used as the Context.
 */
public final class FileAccessUtils {
    private static final String UPLOAD_CACHE_DIRECTORY = "upload_cache";

    private FileAccessUtils() {
    }

    /**
     * The display name of a content URI, or the last path segment of a file URI. Null when neither
     * is known.
     */
    public static String getFileName(Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String name = queryColumn(MyApplication.getInstance(), uri, OpenableColumns.DISPLAY_NAME);
            if (name != null) {
                return name;
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * A file path the caller can open with new File(path). A file URI gives its own path. A
     * content URI gives the file the provider names in its _data column when that file exists
     * outside the app's private data directory; otherwise its content is copied to the upload
     * cache and the copy's path is returned. Null
     * when the copy fails.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String data = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
        if (data != null && new File(data).canRead() && !isInAppDataDir(context, data)) {
            return data;
        }
        Uri copy = copyUriToCache(uri);
        return copy == null ? null : copy.getPath();
    }

    /**
     * Copies the content into the app data "upload_cache" folder, which survives until the upload
     * deletes the file. Returns the copy as a file URI, or null when copying fails.
     */
    public static Uri copyUriToCache(Uri uri) {
        return copyTo(uri, FileHelper.getCLMAppDataSubDirectory(UPLOAD_CACHE_DIRECTORY));
    }

    /**
     * Copies the content into the app's private cache directory. Returns the copy as a file URI,
     * or null when copying fails.
     */
    public static Uri copyUriToInternalCache(Uri uri) {
        return copyTo(uri, MyApplication.getInstance().getCacheDir());
    }

    /**
     * Decodes the picture with the given options (e.g. inSampleSize). Null when it cannot be read
     * or decoded.
     */
    public static Bitmap getBitmapFromUri(Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = MyApplication.getInstance().getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            RB.handledException(e, "decode " + uri);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Deletes the file behind a file URI, or asks the provider of a content URI to delete it.
     */
    public static void deleteUri(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (file.exists() && !file.delete()) {
                RB.debug("could not delete " + uri);
            }
        } else {
            MyApplication.getInstance().getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * The copy keeps the source file's name (a photo's name carries its tag), with "-1", "-2", ...
     * before the extension while that name is taken, so copies never overwrite each other. A
     * source without a name gets a random one.
     */
    private static Uri copyTo(Uri uri, File directory) {
        String name = getFileName(uri);
        if (name != null) {
            name = new File(name).getName();
        }
        if (name == null) {
            name = UUID.randomUUID().toString();
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            dot = name.length();
        }
        File target = new File(directory, name);
        for (int n = 1; target.exists(); n++) {
            target = new File(directory, name.substring(0, dot) + "-" + n + name.substring(dot));
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            directory.mkdirs();
            in = MyApplication.getInstance().getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("No stream for " + uri);
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return Uri.fromFile(target);
        } catch (Exception e) {
            RB.handledException(e, "copy " + uri);
            target.delete();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Null when the provider does not know the column or the query fails.
     */
    private static String queryColumn(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            RB.handleInfo(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static boolean isInAppDataDir(Context context, String path) {
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            return new File(path).getCanonicalPath().startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
