package unnamed;

/**
 * Stand-in for the configuration of the maker's common app setup library, which is not served.
 */
public class AppConfig {
}
