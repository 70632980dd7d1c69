/*
 * Wraps android.util.Log with formatting overloads and adds a binary file logger. initialize
 * points the log directory at Logs/<package name> under external storage. writeLog fills a pooled
 * LogEntry and posts it to sHandler as an MSG_ID message. LogWriter, a Handler.Callback, writes
 * each entry as a length-prefixed record into the current file, opening one through tryCreate when
 * none is open, then returns the entry to POOL. listLogFileFromLastDays uses DBLogFilter to pick
 * files whose names date them within a given number of days.
 */
package com.quabelix.android.helpers;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class Log {
    /**
     * File names are LOG_PREFIX + TIME + "_" + counter + LOG_SUFFIX, and DBLogFilter relies on
     * this layout to read the date back.
     */
    public static final String LOG_PREFIX = "Log_";
    public static final String LOG_SUFFIX = ".binlog";
    protected static final IPoolable.Creator<LogEntry> FACTORY = new IPoolable.Creator<LogEntry>() {
        @Override
        public LogEntry newPoolable() {
            return new LogEntry();
        }
    };
    private static final String    TAG     = "LogWriter";
    private static final HandlerThread THREAD = new HandlerThread(TAG, 1);
    private static final int       MSG_ID  = 43978;
    /**
     * Formatted once when the class loads, so every file this process writes shares one timestamp
     * and differs only by the counter.
     */
    private static final String        TIME      = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(System.currentTimeMillis()));
    private static volatile File       sLogDir;
    private static volatile Handler sHandler;
    /**
     * Up to 300 released entries are kept for reuse; further released entries are dropped.
     */
    private static final ObjectPool<LogEntry> POOL = new ObjectPool<LogEntry>(FACTORY, 300) ;

    private Log() {
    }

    /**
     * Only computes the path; tryCreate creates the directory later. Must run before any method
     * that reads sLogDir, which stays null until then.
     */
    public static void initialize(Context app, boolean debug) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Logs");
        sLogDir = new File(dir, app.getPackageName());
    }

    /**
     * The stack trace is set only when error is non-null; otherwise the field stays null because
     * onInitialize cleared it when the pool handed the entry out.
     */
    private static void writeLog(long timestamp, String level, String tag, String msg, Throwable error) {
        LogEntry logEntry = POOL.newObject();
        logEntry.setTimestamp(timestamp);
        logEntry.setLevel(level);
        logEntry.setTag(tag);
        logEntry.setMessage(msg);
        if (error != null)
            logEntry.setStrackTrace(android.util.Log.getStackTraceString(error));
        sHandler.sendMessage(sHandler.obtainMessage(MSG_ID, logEntry));
    }

    protected static final class LogWriter implements Handler.Callback {
        private DataOutputStream mStream;
        /**
         * Counts files opened successfully, so after a write failure the next file gets a new
         * suffix instead of reopening the previous name.
         */
        private int              mFileCounter;
        /**
         * Elapsed-realtime millisecond before which tryCreate will not try to open a file again.
         */
        private long             mNextCreationTrial;

        @Override
        public boolean handleMessage(Message msg) {
            boolean result = false;

            if (msg.what == MSG_ID && (msg.obj instanceof LogEntry)) {
                LogEntry logEntry = (LogEntry) msg.obj;

                if (mStream != null || tryCreate()) {
                    try {
                        logEntry.write(mStream);
                    } catch (IOException e) {
                        android.util.Log.w(TAG, e);
                        // With the stream dropped, the next message calls tryCreate and starts a
                        // fresh file.
                        closeDB();
                    }
                }

                POOL.freeObject(logEntry);

                result = true;
            }

            return result;
        }

        private void closeDB() {
            try {
                // Exceptions are ignored, including when mStream is already null, so the field is
                // cleared even if closing fails.
                mStream.close();
            } catch (Exception e) {
            }
            mStream = null;
        }

        private boolean tryCreate() {
            android.util.Log.d(TAG, "tryCreate()");
            long ts = SystemClock.elapsedRealtime();
            boolean result = false;

            // Throttles attempts: after a failure at elapsedRealtime 10000, nothing is tried again
            // until the clock passes 15000.
            if (ts > mNextCreationTrial) {
                File logFile = new File(sLogDir, LOG_PREFIX + TIME + "_" + mFileCounter + LOG_SUFFIX);

                // The directory is created on demand; if it can't be created, no file is opened
                // and the retry delay applies.
                if (sLogDir.exists() || sLogDir.mkdirs()) {
                    try {
                        // A 32 KB buffer sits under the DataOutputStream, and each LogEntry.write
                        // flushes it, so every record reaches the file as soon as it is written.
                        mStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logFile), 32768));
                        mFileCounter++;
                        result = true;
                        android.util.Log.i(TAG, "Log created: " + logFile);
                    } catch (Exception e) {
                        android.util.Log.w(TAG, e);
                        closeDB();
                    }
                }
            }

            // Any failed or skipped attempt postpones the next one
            if (!result) {
                mNextCreationTrial = ts + 5000;
            }

            return result;
        }
    }

    public static File getLogDir() {
        return sLogDir;
    }

    /**
     * listFiles returns null when the directory is missing or can't be read; that case yields an
     * empty array.
     */
    public static File[] listLogFileFromLastDays(int days) {
        File[] logFiles = sLogDir.listFiles(new DBLogFilter(days));
        return logFiles == null ? new File[0] : logFiles;
    }

    /**
     * One log record, reused through POOL; each instance owns its own buffers, so serializing
     * reuses the same streams every time.
     */
    protected static final class LogEntry implements IPoolable {
        private long                timestamp;
        private String              level;
        private String              tag;
        private String              message;
        private String strackTrace;

        private final ByteArrayOutputStream mByteStream = new ByteArrayOutputStream(64);
        private final DataOutputStream      mDataOutputStream;
        private final ByteArrayOutputStream mStringStream;
        private final OutputStreamWriter    mStringWriter;

        public LogEntry() {
            mDataOutputStream = new DataOutputStream(mByteStream);
            mStringStream = new ByteArrayOutputStream(256);
            mStringWriter = new OutputStreamWriter(mStringStream, Charset.defaultCharset());
        }

        /**
         * Writes a 16-bit byte length followed by the text encoded in the platform default
         * charset; null or empty text becomes a lone zero length. The writer is flushed so that
         * mStringStream holds every byte before its size is read.
         */
        private void writeUTF(String text, DataOutputStream stream) throws IOException {
            if (!TextUtils.isEmpty(text)) {
                mStringStream.reset();
                mStringWriter.write(text);
                mStringWriter.flush();
                final int len = mStringStream.size();

                stream.writeShort(len);
                mStringStream.writeTo(stream);
            } else {
                stream.writeShort(0);
            }
        }
        
        /**
         * Builds the record in mByteStream first so its total size can be written as a 4-byte
         * prefix. The record holds the timestamp (8 bytes), then level and tag, then the message
         * or, if that is empty, the stack trace, each as a length-prefixed string. Example under
         * UTF-8: level "D", tag "T", message "hi" give 8+3+3+4 = 18 bytes, preceded by the int 18.
         */
        public void write(DataOutputStream stream) throws IOException {
            final ByteArrayOutputStream byteStream = mByteStream;
            final DataOutputStream dataOutputStream = mDataOutputStream;

            byteStream.reset();

            dataOutputStream.writeLong(timestamp);
            writeUTF(level, dataOutputStream);
            writeUTF(tag, dataOutputStream);
            if (!TextUtils.isEmpty(message))
                writeUTF(message, dataOutputStream);
            else if (!TextUtils.isEmpty(strackTrace))
                writeUTF(strackTrace, dataOutputStream);
            else
                dataOutputStream.writeShort(0);
            
            final int len = byteStream.size();
            stream.writeInt(len);
            byteStream.writeTo(stream);

            stream.flush();
        }

        @Override
        public void onInitialize() {
            timestamp = 0;
            level = null;
            tag = null;
            message = null;
            strackTrace = null;
        }

        @Override
        public void onFinalize() {

        }

        public String getStrackTrace() {
            return strackTrace;
        }

        public void setStrackTrace(String strackTrace) {
            this.strackTrace = strackTrace;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

    }

    /**
     * Accepts log files whose name date falls within the given number of days before the filter
     * was built.
     */
    protected static class DBLogFilter implements FileFilter {
        final long mDate;
        final Calendar            mCalendar = Calendar.getInstance();

        public DBLogFilter(int days) {
            // Multiplying by 24L makes the arithmetic long, so large day counts can't overflow
            // int; 7 days subtracts 604,800,000 ms.
            mDate = System.currentTimeMillis()
                    - days * 24L * 60 * 60 * 1000;
        }

        @Override
        public boolean accept(File pathname) {
            boolean result = false;

            if (pathname.isFile() && pathname.getName().startsWith(LOG_PREFIX)
                    && pathname.getName().endsWith(LOG_SUFFIX)) {
                // A name that is too short or not numeric at these positions throws, and the file
                // is rejected.
                try {
                    // File name after the prefix starts with yyyy-MM-dd
                    String name = pathname.getName().substring(
                            LOG_PREFIX.length());
                    // The month is lowered by one because Calendar months count from zero.
                    int year = Integer.parseInt(name.substring(0, 4));
                    int month = Integer.parseInt(name.substring(5, 7)) - 1;
                    int day = Integer.parseInt(name.substring(8, 10));
                    // Only the date fields are overwritten; the time of day stays at when the
                    // calendar was created, so the file's date is compared at that time of day.
                    mCalendar.set(Calendar.YEAR, year);
                    mCalendar.set(Calendar.MONTH, month);
                    mCalendar.set(Calendar.DAY_OF_MONTH, day);
                    long date = mCalendar.getTimeInMillis();

                    if (date >= mDate) {
                        result = true;
                    }
                } catch (Exception e) {
                }
            }

            return result;
        }
    }

    /**
     * The formatting overloads pass the message through String.format with the default locale. The
     * overloads without args pass it unchanged, so a literal % is only safe in those.
     */
    public static void i(String tag, String message, Object... args) {
        android.util.Log.i(tag, String.format(message, args));
    }

    public static void v(String tag, String message, Object... args) {
        android.util.Log.v(tag, String.format(message, args));
    }

    public static void d(String tag, String message, Object... args) {
        android.util.Log.d(tag, String.format(message, args));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, Throwable error) {
        android.util.Log.w(tag, error);
    }

    public static void w(String tag, String message, Object... args) {
        android.util.Log.w(tag, String.format(message, args));
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String tag, String message, Object... args) {
        android.util.Log.e(tag, String.format(message, args));
    }
    
}
