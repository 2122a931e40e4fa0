package unnamed;

/**
 * The settings a DataProvider hands out.
 */
public class Settings {
}
