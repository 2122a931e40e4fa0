package unnamed;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;

/**
 * Mutable state for one file download: target, checksum, progress counters, attempts, and the open
 * connection and streams. It never opens or closes them itself.
 */
public class DownloadState {
	private Context context;
	// Download params
	private String url = "";
	private String fileName = "";
	private String checksum = "";
	/**
	 * Strings default to "" and file to null.
	 */
	private String basePath = "";
	private File file = null;
	private Boolean finished = false;
	private String errorMessage = "";
	/**
	 * Byte counts and offsets are int, so values above 2,147,483,647 (about 2 GB) overflow.
	 */
	private int bytesRead = 0;
	private int totalBytes = 0;
	private int attempts = 0;
	private int chunkSize = 0;
	private int resumeOffset = 0;
	
	private HttpURLConnection connection;
	private BufferedInputStream input;
	private FileOutputStream fileOut;
	private BufferedOutputStream bufferedOut;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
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

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public int getBytesRead() {
		return bytesRead;
	}

	public void setBytesRead(int bytesRead) {
		this.bytesRead = bytesRead;
	}

	public int getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(int totalBytes) {
		this.totalBytes = totalBytes;
	}

	public int getAttempts() {
		return attempts;
	}

	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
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

	public int getResumeOffset() {
		return resumeOffset;
	}

	public void setResumeOffset(int resumeOffset) {
		this.resumeOffset = resumeOffset;
	}
	
}
