/*
 * Stream and file copy helpers with a close that ignores errors. copyFile builds buffered streams,
 * moves the bytes through copyStream, and closes both streams in finally.
 */
package com.quabelix.android.helpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOHelper {
    /**
     * Accepts null, and IOExceptions from close are discarded, so it is used in finally blocks
     * where a second close must not mask an earlier error.
     */
    public static void close(Closeable closable) {
        if(closable != null)
            try { closable.close();} catch (IOException e) { }
    }

    /**
     * Neither stream is flushed or closed here. bufferSize must be greater than zero, because a
     * zero-length read returns 0 and never reaches -1.
     */
    public static long copyStream(InputStream is, OutputStream os, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int bytesRead;
        long totalCopiedBytes = 0;

        while((bytesRead = is.read(buffer)) != -1) {
            totalCopiedBytes+=bytesRead;
            os.write(buffer, 0, bytesRead);
        }

        return totalCopiedBytes;
    }

    public static long copyFile(File from, File to) throws IOException {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            // to is created or truncated by FileOutputStream, and a missing from throws before any
            // bytes are written.
            bis = new BufferedInputStream(new FileInputStream(from), 1024*256);
            bos = new BufferedOutputStream(new FileOutputStream(to), 1024*256);

            // 64 KiB chunks through 256 KiB buffers. Closing bos here flushes the last
            // buffered bytes, and any error from it reaches the caller.
            long copiedBytes = copyStream(bis, bos, 1024*64);
            bos.close();
            return copiedBytes;
        }
        finally {
            IOHelper.close(bis);
            IOHelper.close(bos);
        }
    }
}
