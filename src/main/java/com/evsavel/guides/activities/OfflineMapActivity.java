/*
 * Replaces only MapActivity's tile provider, so the markers, centring and balloon taps stay the
 * same. The provider array holds a single module that reads the archive file at tilesDbPath(),
 * with no download module, so only tiles in that archive can be shown.
 */
package com.evsavel.guides.activities;

import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

import java.io.File;

import unnamed.GuideDatabase;

/**
 * The map of MapActivity with tiles only from the offline guide's archive, tilesDbPath().
 */
public class OfflineMapActivity extends MapActivity {

	@Override
	protected MapTileProviderBase tileProvider(GuideDatabase database) {
		SimpleRegisterReceiver receiver = new SimpleRegisterReceiver(getApplicationContext());
		// The database must be open at this point; MapActivity calls this method before it closes
		// it.
		IArchiveFile[] archives = { ArchiveFileFactory.getArchiveFile(new File(database.tilesDbPath())) };
		return new MapTileProviderArray(TileSourceFactory.MAPNIK, receiver, new MapTileModuleProviderBase[] {
				new MapTileFileArchiveProvider(receiver, TileSourceFactory.MAPNIK, archives) });
	}
}
