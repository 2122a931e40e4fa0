package unnamed;

/**
 * The storage a DataProvider hands out.
 */
public class Storage {
}
