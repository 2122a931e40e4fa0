package unnamed;

/**
 * Stand-in for the leveled logger interface of an outside library, which is not served.
 */
public interface Logger2 {
	boolean isLoggable(String tag, int level);

	void debug(String tag, String msg, Throwable t);

	void warn(String tag, String msg, Throwable t);

	void error(String tag, String msg, Throwable t);

	void debug(String tag, String msg);

	void verbose(String tag, String msg);

	void info(String tag, String msg);

	void warn(String tag, String msg);

	void error(String tag, String msg);

	void println(int priority, String tag, String msg);
}
