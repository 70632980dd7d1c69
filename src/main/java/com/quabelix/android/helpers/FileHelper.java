/*
 * Resolves, and optionally creates, the app's storage directories. It prefers the external storage
 * root and falls back to the app-internal files directory when that root is missing or not
 * writable. The File-based getters build on each other: the signatures and subdirectory paths go
 * through getCLMAppDataDirectory, which goes through getFileDirectory. Every resolved path passes
 * through checkDirExists. It also holds helpers that delete a file once it passes an age cutoff
 * and that list files recursively.
 */
package com.quabelix.android.helpers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.quabelix.android.MyApplication;
import com.quabelix.android.RB;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

public class FileHelper {
    public static final String AUTHORITY = "com.quabelix.android.provider";

    public static final String CACHE_DIRECTORY = "/cache";

    public static final String CLM_LEGACY_APP_DIRECTORY = "/clm";

    /**
     * The bare name is joined with new File(parent, child), while the slash-prefixed form is
     * appended to a string path in the Context overload.
     */
    private static final String CLM_APP_DIRECTORY_NAME = ".clm";
    public static final String CLM_APP_DIRECTORY = "/" + CLM_APP_DIRECTORY_NAME;

    public static final String PHOTOS_DIRECTORY = "/photos";

    private static final String SIGNATURES_DIRECTORY_NAME = "signatures";

    public static String getFileDirectory(Context context) {
        return getFileDirectory(context, CLM_APP_DIRECTORY, true);
    }

    /**
     * The path is returned whether or not checkDirExists succeeded, so with mkDirIfNotExists
     * false, or on a failed mkdirs, the directory may not exist.
     */
    public static File getFileDirectory(String subDir, boolean mkDirIfNotExists) {
        File lStorageDir = Environment.getExternalStorageDirectory();
        if (!lStorageDir.exists() || !lStorageDir.canWrite()) {
            lStorageDir = MyApplication.getInstance().getFilesDir();
        }

        File path = new File(lStorageDir, subDir);

        checkDirExists(path, mkDirIfNotExists);

        return path;
    }

    public static File getCLMAppDataDirectory(boolean mkDirIfNotExist) {
        return getFileDirectory(CLM_APP_DIRECTORY_NAME, mkDirIfNotExist);
    }

    public static File getCLMAppDataDirectory() {
        return getCLMAppDataDirectory(true);
    }

    public static File getCLMAppDataSubDirectory(String dir, boolean mkDirIfNotExists) {
        // The parent is resolved, and created when allowed, before the child is checked, and the
        // same flag governs both levels.
        File subdir = new File(getCLMAppDataDirectory(mkDirIfNotExists), dir);

        checkDirExists(subdir, mkDirIfNotExists);

        return subdir;
    }

    public static File getCLMAppDataSubDirectory(String dir) {
        return getCLMAppDataSubDirectory(dir, true);
    }

    public static File getAppSignaturesDirectory() {
        return getCLMAppDataSubDirectory(SIGNATURES_DIRECTORY_NAME);
    }

    /**
     * The path is built by string concatenation, so dir must start with a separator, for example
     * "/.clm" becomes "<root>/.clm". Any Throwable is reported through RB and swallowed, and the
     * value built so far is logged and returned.
     */
    public static String getFileDirectory(Context context, String dir, boolean mkDirIfNotExist) {
        String filesDir = "";

        File lStorageDir = Environment.getExternalStorageDirectory();
        try {
            //first we try external storage, if it fails we fallback to internal storage
            if (!lStorageDir.exists() || !lStorageDir.canWrite()) {
                lStorageDir = context.getFilesDir();
            }

            filesDir = lStorageDir.getAbsolutePath();
            filesDir += dir;

            checkDirExists(new File(filesDir), mkDirIfNotExist);

        } catch (Throwable e) {
            RB.handledException(e);
        }
        Log.i("FileHelper", "FILE_DIR: " + filesDir);

        return filesDir;
    }

    public static boolean checkDirExists(File path) {
        return checkDirExists(path, true);
    }

    /**
     * Returns true when the path already exists or mkdirs creates it. Returns false when it is
     * missing and creation is off or fails. exists() is also true for a regular file, so a file at
     * that path counts as present.
     */
    public static boolean checkDirExists(File path, boolean mkDirIfNotExist) {
        if (!path.exists()) {
            if (mkDirIfNotExist) {
                String pathSz = path.toString();
                Log.i("FileHelper", pathSz + " directory does not exists!");

                boolean success = path.mkdirs();
                if (!success) {
                    Log.e("FileHelper", "dir create failed!");
                    return false;
                }
                Log.i("FileHelper", "dir created ok");
                return true;
            } else {
                return false;
            }
        } else
            Log.i("FileHelper", "dir exists");
        return true;
    }

    public static boolean saveFile(File toFile) {
        return true;
    }

    /**
     * Example: with days = 7 the cutoff is now minus seven days, so a file last modified ten days
     * ago is deleted and the result of delete() is returned. Missing or newer files return false,
     * and a negative days value moves the cutoff into the future.
     */
    public static boolean deleteFileOlderThanDays(File file, int days) {
        if (file.exists()) {
            Calendar cutoff = Calendar.getInstance();
            cutoff.add(Calendar.DAY_OF_YEAR, -days);
            Date lastMod = new Date(file.lastModified());
            if (lastMod.before(cutoff.getTime())) {
                return file.delete();
            }
        }
        return false;
    }

    /**
     * Walks the tree depth-first with an explicit stack instead of recursion and collects only
     * non-directory entries, in no sorted order. A null dir gives null rather than an empty list.
     */
    public static ArrayList<File> getAllFilesInDir(File dir) {
        if (dir == null) {
            return null;
        }

        ArrayList<File> files = new ArrayList<>();
        Stack<File> stack = new Stack<>();

        stack.clear();
        stack.push(dir);
        while (!stack.isEmpty()) {
            File child = stack.pop();
            File[] listing = child.listFiles();
            // listFiles returns null for unreadable paths or non-directories, and those are
            // skipped.
            if (listing == null)
                continue;
            for (File f : listing) {
                if (f.isDirectory())
                    stack.push(f);
                else
                    files.add(f);
            }
        }

        return files;
    }
}
