/*
 * Writes Tag Manager messages to the Android log under the "GoogleTagManager" tag, but only when
 * the message's level is at or above logLevel.
 */
package unnamed;

import android.util.Log;

/**
 * Class used to log messages from the Google Tag Manager library.
 */
public class TagManagerLogger implements Logger {
    /**
     * Android's Log constants rise from VERBOSE to ERROR, so with WARN only error and warn
     * messages are written. Since nothing here changes this field, info and verbose output is
     * always dropped.
     */
    private int logLevel = Log.WARN;

    @Override
    public void error(String message) {
        if (logLevel <= Log.ERROR) {
            Log.e("GoogleTagManager", message);
        }
    }

    @Override
    public void error(String message, Throwable e) {
        if (logLevel <= Log.ERROR) {
            Log.e("GoogleTagManager", message, e);
        }
    }

    @Override
    public void warn(String message) {
        if (logLevel <= Log.WARN) {
            Log.w("GoogleTagManager", message);
        }
    }

    @Override
    public void info(String message) {
        if (logLevel <= Log.INFO) {
            Log.i("GoogleTagManager", message);
        }
    }

    @Override
    public void verbose(String message) {
        if (logLevel <= Log.VERBOSE) {
            Log.v("GoogleTagManager", message);
        }
    }
}
