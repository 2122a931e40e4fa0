package unnamed;

/**
 * Stand-in for Google Tag Manager's logger interface, which is not served.
 */
public interface Logger {
	void error(String message);

	void error(String message, Throwable e);

	void warn(String message);

	void info(String message);

	void verbose(String message);
}
