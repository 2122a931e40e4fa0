package unnamed;

/**
 * Interfaz contenedora de los objetos <code>Settings</code> y <code>Storage</code>.
 */
interface DataProvider {
	/**
	 * Implementations expose both their settings and their storage through these accessors.
	 */
	public Settings getSettings();
	public Storage getStorage();
}
