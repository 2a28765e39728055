/*
 * Static gate in front of android.util.Log: every message goes out under one tag at debug, info or
 * error level, and nothing is written until setEnabled(true) is called.
 */
package logging;

import android.util.Log;

/** The library's log, written to android.util.Log only while enabled. */
public final class Logger
{
    public static final String TAG = "CustomAndroidAPI";
    /**
     * volatile, so a change made on one thread is seen by logging calls on others.
     */
    private static volatile boolean enabled = false;

    private Logger()
    {
    }

    public static void setEnabled(boolean enable)
    {
        enabled = enable;
    }

    public static void log(String message)
    {
        if (enabled) Log.d(TAG, message);
    }

    public static void info(String message)
    {
        if (enabled) Log.i(TAG, message);
    }

    public static void error(String message)
    {
        if (enabled) Log.e(TAG, message);
    }
}
