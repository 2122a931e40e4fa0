/*
 * Extracts a zip file into a target folder. The constructor creates the folder, and extract walks
 * the entries in order, making folders for directory entries and writing each file entry under the
 * folder. It returns false on any IOException and true otherwise.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzipper {

	private String _zipFile;
	private String _location;

	public Unzipper(String zipFile, String location) {
		Log.d("Decompress", "Starting class unzip " + zipFile + " -- " + location);
		_zipFile = zipFile;
		_location = location;

		_dirChecker("");
	}

	public Boolean extract() {
		String entryName;
		try {
			FileInputStream fin = new FileInputStream(_zipFile);
			ZipInputStream zin = new ZipInputStream(
					new BufferedInputStream(fin));
			ZipEntry ze = null;
			Log.d("Decompress", "Unzipping Started");
			while ((ze = zin.getNextEntry()) != null) {
				Log.d("Decompress", "Unzipping " + ze.getName());

				if (ze.isDirectory()) {
					_dirChecker(ze.getName());
				} else {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] bTemp = new byte[8192];
					entryName = ze.getName();
					// Entry names are appended directly to _location, so it needs a trailing
					// separator. With /data/out/, an entry ../x resolves to /data/x and is
					// skipped. The added separator also keeps /data/outside from passing as inside
					// /data/out.
					File outFile = new File(_location + entryName);
					// Skip entries that would be written outside the target folder
					if (!outFile.getCanonicalPath().startsWith(new File(_location).getCanonicalPath() + File.separator)) {
						zin.closeEntry();
						continue;
					}
					FileOutputStream fout = new FileOutputStream(outFile);

					int c = 0;
					// Each chunk read goes through baos and is written out at once, so only one
					// 8192-byte chunk is held at a time.
					while ((c = zin.read(bTemp)) != -1) {
						baos.write(bTemp, 0, c);
						fout.write(baos.toByteArray());
						baos.reset();
					}

					fout.close();
					zin.closeEntry();
				}

			}
			zin.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private void _dirChecker(String dir) {
		Log.d("Decompress", "Checking dir " + dir);
		File f = new File(_location + dir);
		if (!f.isDirectory()) {
			Log.d("Decompress", "Creating " + dir);
			f.mkdirs();
		} else {
			Log.d("Decompress", "Exists " + dir);
		}
	}
}
