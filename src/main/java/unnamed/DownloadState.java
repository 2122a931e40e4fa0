/*
 * Fields are reached only through plain getters and setters with no checks or conversion, so every
 * value is exactly what the last caller set. Strings start as "", numbers at 0 and finished at
 * false. The file, connection and streams stay null until set.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;

/**
 * Mutable state for one file download: what it is for, its URL and file, sizes and progress, and
 * the open connection and streams. It never opens or closes them itself.
 */
public class DownloadState {
	private Context context;
	// Download params
	private String objectId = "";
	private String objectType = "";
	private String url = "";
	private String fileName = "";
	private File file = null;
	/**
	 * A Boolean object. A null passed to setFinished is stored and returned as is, and unboxing it
	 * in a condition throws NullPointerException.
	 */
	private Boolean finished = false;
	private String packageName = "";
	/**
	 * A kilobyte count held as an int. StorageHelper.getRemoteSizeKb, one possible source, returns
	 * -1 when the size can't be read, and that value is kept unchanged here.
	 */
	private int remoteSizeKb = 0;
	private int totalBytes = 0;
	private int requiredSpaceKb = 0;
	private int downloadedKb = 0;
	/**
	 * Starts at 0 and only ever holds what setLastProgress was given.
	 */
	private int lastProgress = 0;
	
	/**
	 * connection, input, fileOut and bufferedOut are only held here, so whoever sets them is the
	 * one who must close them.
	 */
	private HttpURLConnection connection;
	private BufferedInputStream input;
	private FileOutputStream fileOut;
	private BufferedOutputStream bufferedOut;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public Boolean getFinished() {
		return finished;
	}

	public void setFinished(Boolean finished) {
		this.finished = finished;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public int getRemoteSizeKb() {
		return remoteSizeKb;
	}

	public void setRemoteSizeKb(int remoteSizeKb) {
		this.remoteSizeKb = remoteSizeKb;
	}

	public int getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(int totalBytes) {
		this.totalBytes = totalBytes;
	}

	public int getRequiredSpaceKb() {
		return requiredSpaceKb;
	}

	public void setRequiredSpaceKb(int requiredSpaceKb) {
		this.requiredSpaceKb = requiredSpaceKb;
	}

	public int getDownloadedKb() {
		return downloadedKb;
	}

	public void setDownloadedKb(int downloadedKb) {
		this.downloadedKb = downloadedKb;
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	public void setConnection(HttpURLConnection connection) {
		this.connection = connection;
	}

	public BufferedInputStream getInput() {
		return input;
	}

	public void setInput(BufferedInputStream input) {
		this.input = input;
	}

	public FileOutputStream getFileOut() {
		return fileOut;
	}

	public void setFileOut(FileOutputStream fileOut) {
		this.fileOut = fileOut;
	}

	public BufferedOutputStream getBufferedOut() {
		return bufferedOut;
	}

	public void setBufferedOut(BufferedOutputStream bufferedOut) {
		this.bufferedOut = bufferedOut;
	}

	public int getLastProgress() {
		return lastProgress;
	}

	public void setLastProgress(int lastProgress) {
		this.lastProgress = lastProgress;
	}
	
}
