/*
 * A process-wide singleton that forwards signature-funnel debug lines and handled exceptions to
 * RB. The holder class creates the instance on the first getInstance call, and class
 * initialisation makes that thread-safe.
 */
package com.quabelix.android.helpers;

import com.quabelix.android.RB;

public class FsLogger {
    public static FsLogger getInstance()
    {
        return LazyLoader.INSTANCE;
    }

    private static final class LazyLoader
    {
        public static final FsLogger INSTANCE = new FsLogger();
    }

    private FsLogger() {
    }

    public  void logSignatureFunnel(String actionName, String details)
    {
        RB.debug("ui_signature " +  actionName + " " + details);
    }

    /**
     * Each entry becomes "[entry]" plus a newline, so two entries produce two bracketed lines.
     */
    public void LogHandledException(Throwable exc, String... entries)
    {
        StringBuilder sb = new StringBuilder();
        for(String entry : entries)
            sb.append('[').append(entry).append("]\n");
        RB.handledException(exc, sb.toString());
    }
}
