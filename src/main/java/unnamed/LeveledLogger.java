/*
 * Filters Android log calls by a minimum priority fixed at construction, Info when none is given.
 * Each level method checks isLoggable before forwarding to android.util.Log, and the two-argument
 * forms delegate with a null Throwable.
 */
package unnamed;

import android.util.Log;

public class LeveledLogger implements Logger2 {

    /**
     * Lowest priority that is written, compared against the android.util.Log priority constants.
     */
    private int level;

    public LeveledLogger(int level) {
        super();
        this.level = level;
    }

    public LeveledLogger() {
        super();
        this.level = Log.INFO;
    }

    @Override
    public boolean isLoggable(String tag, int level) {
        // The tag is ignored; with the default Info threshold, warn and error pass while debug and
        // verbose are dropped, since Log.DEBUG and Log.VERBOSE are lower than Log.INFO.
        return this.level <= level;
    }

    @Override
    public void debug(String tag, String msg, Throwable t) {
        if (isLoggable(tag, Log.DEBUG))
            Log.d(tag, msg, t);
    }

    public void verbose(String tag, String msg, Throwable t) {
        if (isLoggable(tag, Log.VERBOSE))
            Log.v(tag, msg, t);
    }

    public void info(String tag, String msg, Throwable t) {
        if (isLoggable(tag, Log.INFO))
            Log.i(tag, msg, t);
    }

    @Override
    public void warn(String tag, String msg, Throwable t) {
        if (isLoggable(tag, Log.WARN))
            Log.w(tag, msg, t);
    }

    @Override
    public void error(String tag, String msg, Throwable t) {
        if (isLoggable(tag, Log.ERROR))
            Log.e(tag, msg, t);
    }

    @Override
    public void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    @Override
    public void verbose(String tag, String msg) {
        verbose(tag, msg, null);
    }

    @Override
    public void info(String tag, String msg) {
        info(tag, msg, null);
    }

    @Override
    public void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    @Override
    public void error(String tag, String msg) {
        error(tag, msg, null);
    }

    @Override
    public void println(int priority, String tag, String msg) {
        println(priority, tag, msg, false);
    }

    public void println(int priority, String tag, String msg, boolean useSystem) {
        // Passing useSystem as true writes the message whatever the threshold.
        if (useSystem || isLoggable(tag, priority))
            Log.println(priority, tag, msg);
    }
}
