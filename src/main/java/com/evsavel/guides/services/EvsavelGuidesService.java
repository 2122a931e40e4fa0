/*
 * Resumes guide downloads that GuideDatabase records as unfinished, streams each archive over HTTP
 * with a byte Range so partial files continue, unzips it into the cache directory and stores the
 * new status. onCreate reads the storage block size and starts checkPendingDownloads, whose
 * threads queue DownloadState entries in the shared downloads list and call processDownloads; that
 * pass checks network, SD card and free space, then hands each entry to startDownload, or to
 * finishDownload when the file is already complete. Progress and results go out as broadcasts, and
 * the unzipping flag lets one extraction run at a time.
 */
package com.evsavel.guides.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;

import com.guides.evsavel.menorca.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import unnamed.DownloadState;
import unnamed.GuideDatabase;
import unnamed.NetworkUtils;
import unnamed.StorageHelper;
import unnamed.TrackerHelper;
import unnamed.Unzipper;
import unnamed.Utils;

public class EvsavelGuidesService extends Service {

	/**
	 * Private constructor: only this class creates one, as the anonymous subclass in shutdown that
	 * calls stopSelf.
	 */
	static class StopHandler extends Handler {
		private StopHandler() {
		}
	}

	/**
	 * Queue shared by the sync, download and unzip threads; an entry is matched by URL and leaves
	 * when its archive is extracted or when an error replaces the whole list.
	 */
	private ArrayList<DownloadState> downloads;
	private int availableSpace = 0;
	/**
	 * Replaced by the external storage block size in onCreate; reads and buffers use four times
	 * this value.
	 */
	private int blockSize = 607200;
	/**
	 * Set on destroy; it stops the pending check, ends the read loop of a running download and
	 * keeps the end of an unzip from starting another pass.
	 */
	private Boolean stopped;
	private Context context;
	/**
	 * True while one archive is extracted; set in finishDownload and cleared when the unzip thread
	 * ends.
	 */
	private Boolean unzipping = false;
	private NotificationManager notificationManager;
	private StorageHelper storage;

	Handler handler;
	Runnable worker;

	public EvsavelGuidesService() {

		super();
		downloads = new ArrayList<DownloadState>();
		this.unzipping = false;
		this.stopped = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service works only when started.
		return null;
	}

	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		this.context = this;
		this.stopped = false;
		storage = new StorageHelper(this);
		cancelNotification();
		if (this.downloads == null) {
			this.downloads = new ArrayList<DownloadState>();
		}
		// Besides the block size this starts the check for pending downloads, so it must follow
		// the setup of context, storage and downloads above.
		initBlockSize();
	}

	private void cancelNotification() {
		notificationManager.cancel(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.stopped = true;
		shutdown();
	}

	private void initBlockSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		this.blockSize = stat.getBlockSize();
		checkPendingDownloads();
	}

	private void checkPendingDownloads() {
		// Database reads run on a background thread; a bundle status of downloading or unzip means
		// that download did not end, and in-app ids still marked downloading are resumed too.
		Thread thread = new Thread() {
			public void run() {
				if (!stopped) {
					GuideDatabase db = new GuideDatabase(context);
						db.open();
						if (db.getDownloadStatus().equals("downloading")
								|| db.getDownloadStatus().equals("unzip")) {
							// When both checks match, two sync threads run at once; addDownload
							// and processDownloads are synchronized, so their passes do not
							// overlap.
							syncDownloads("bundle");
						}
						if (db.getDownloadingInAppIds().size() > 0) {
							syncDownloads("inapp");
						}
					db.close();
				}
			}
		};
		thread.start();
	}

	/**
	 * A download URL already in the list is not added twice.
	 */
	private void syncDownloads(final String type) {
		Thread thread = new Thread() {
			public void run() {
				Boolean alredyInList = false;
				GuideDatabase db = new GuideDatabase(context);
					db.open();
					if (type.equals("bundle")) {
						String url = db.getExtraBundleUrl();
						for (int i = 0; i < downloads.size(); i++) {
							DownloadState ds = downloads.get(i);
							if (ds.getUrl() != null
									&& ds.getUrl().equals(url)) {
								alredyInList = true;
							}
						}
						if (!alredyInList) {
							addDownload(type, url, db.getGuideId());
						}
					} else {

						// Each in-app guide still downloading gets its own entry, keyed by its
						// bundle URL and guide id.
						ArrayList<String> inapps = db.getDownloadingInAppIds();
						if (inapps.size() > 0) {
							for (int i = 0; i < inapps.size(); i++) {
								Boolean found = false;
								String guideId = inapps.get(i);
								String url = db.getInAppBundleUrl(guideId);
								for (int t = 0; t < downloads.size(); t++) {
									DownloadState tmpDownload = downloads.get(t);
									if (tmpDownload.getUrl().equals(url)) {
										found = true;
									}
								}
								if (!found) {
									addDownload(type, url, guideId);
								}
							}
						}
					}
				db.close();
				processDownloads();
			}
		};
		thread.start();
	}

	/**
	 * Nothing happens while offline or with no SD card mounted. Free space is read once and cached
	 * while it is nonzero. One pass at a time: the sync threads and the end of an unzip may call it
	 * together.
	 */
	private synchronized void processDownloads() {
		DownloadState download;
		for (int i = 0; i < downloads.size(); i++) {
			download = downloads.get(i);
			if (NetworkUtils.isOnline(this.context)) {
				if (storage.isSdCardMounted()) {
					if (!download.getFinished()) {
						try {
							// The cast binds before the division, so the size is in KB: a
							// 3,145,728-byte file gives 3072. On failure the old value stays.
							download.setTotalBytes((int) download.getFile().length() / 1024);
						} catch (Exception e) {
						}
						if (this.availableSpace == 0) {
							this.availableSpace = this.storage.getFreeSpaceKb();
						}
						if (download.getRemoteSizeKb() == 0) {
							// The remote size in KB is fetched only while it is still 0.
							download.setRemoteSizeKb(this.storage.getRemoteSizeKb(download.getUrl()));
						}
						// The required space works out to the remote size: 5000 * 2 - 5000 = 5000 KB.
						download.setRequiredSpaceKb(download.getRemoteSizeKb() * 2 - download.getRemoteSizeKb());
					}
					if (this.availableSpace < download.getRequiredSpaceKb()) {
						int mb = download.getRequiredSpaceKb() / 1024;
						// MB is rounded down: 5000 KB required shows as 4 in place of _XXMB_.
						sendProgressBroadcast("error",
								context.getString(R.string.not_available_space).replace("_XXMB_", "" + mb), download);
					} else {
						// A file on disk already as large as the remote size skips the network and
						// goes straight to the unzip step.
						if (download.getTotalBytes() == download.getRemoteSizeKb()) {
							if (!download.getFinished()) {
								download.setFinished(true);
								this.finishDownload(download);
							}
						} else {
							if (!download.getFinished()) {
								sendProgressBroadcast("starting", "", download);
								// Marked finished before the thread starts, so later passes skip
								// this entry while it streams.
								download.setFinished(true);
								startDownload(download);
							}
						}
					}

				}
			}
		}
	}

	/**
	 * The object is the bundle or in-app guide of that id, of type "bundle" or "inapp".
	 */
	private synchronized void addDownload(String fileType, String url, String bunudleId) {
		GuideDatabase db = new GuideDatabase(context);
		db.open();
		DownloadState d = new DownloadState();
		d.setObjectId(bunudleId);
		d.setObjectType(fileType);
		d.setUrl(url);
		d.setFinished(false);
		d.setFileName(db.lastPathSegment(url));
		// The local archive path is the cache directory string with the URL's last path segment
		// appended directly.
		d.setFile(new File(db.cacheDirectory() + d.getFileName()));
		d.setPackageName(db.packageName());
		d.setContext(context);
		downloads.add(d);
		db.close();
	}

	private void sendProgressBroadcast(String type, String progress,
			DownloadState download) {
		// Receivers listen for GUIDES_DOWNLOAD_UPDATE; type is one of error, starting, progress,
		// unzip, finish or end, and message holds a percent or text.
		Intent broadcastIntent = new Intent("GUIDES_DOWNLOAD_UPDATE");
		broadcastIntent.putExtra("message", progress);
		broadcastIntent.putExtra("type", type);
		broadcastIntent.putExtra("object_type", download.getObjectType());
		broadcastIntent.putExtra("object_id", download.getObjectId());
		sendBroadcast(broadcastIntent);
	}

	private synchronized void finishDownload(DownloadState download) {
		try {
			// Closing the input here makes the next read in the download loop throw, which ends
			// that thread.
			download.getBufferedOut().flush();
			download.getBufferedOut().close();
			download.getInput().close();
			download.getConnection().disconnect();
		} catch (Exception e) {
		}
		// Only one unzip runs at a time. The status is stored as "unzip" first, so a restart
		// resumes it through checkPendingDownloads. A download that completes while another
		// archive is unzipped stays in the list, unfinished, and the end of that unzip finishes it.
		if (this.unzipping == false) {
			this.unzipping = true;
			GuideDatabase db = new GuideDatabase(context);
			db.open();
			if (download.getObjectType().equals("inapp")) {
				db.setInAppStatus("unzip", download.getObjectId());
			} else {
				db.setDownloadStatus("unzip");
			}
			sendProgressBroadcast("progress", "" + 100, download);
			sendProgressBroadcast("unzip", "", download);
			db.close();
			unzipDownload(download);
		} else {
			// With finished cleared, the pass run after the current unzip rereads the file length,
			// finds it equal to the remote size and routes the entry back here.
			download.setFinished(false);
		}
	}

	/**
	 * Percent of the remote size: 2500 KB of 5000 KB gives 50. lastProgress holds the last percent
	 * sent, so one broadcast goes out per change, plus any at 0.
	 */
	private void updateProgress(DownloadState download) {
		int progress = download.getDownloadedKb() * 100 / download.getRemoteSizeKb();
		// Both values are whole KB, so this matches once the byte count reaches the remote KB size
		// times 1024.
		if (download.getDownloadedKb() == download.getRemoteSizeKb()) {
			finishDownload(download);
		} else if (download.getLastProgress() != progress || progress == 0) {
			sendProgressBroadcast("progress", "" + progress, download);
			download.setLastProgress(progress);
		}
	}

	private void unzipDownload(final DownloadState download) {
		// Extraction runs on its own low-priority thread, so finishDownload returns to the
		// download loop at once.
		Thread thread = new Thread() {
			public void run() {
				Utils.log("downloa unziping");
				GuideDatabase db = new GuideDatabase(context);
				db.open();

				String zipFile = download.getFile().toString();
				String location = db.cacheDirectory();

				// keeps media scanners out of the extracted guide files
				File nomediaFile = new File(location, ".nomedia");
				if (!nomediaFile.exists()) {
					try {
						nomediaFile.createNewFile();
					} catch (IOException e) {
					}
				}
				Unzipper u = new Unzipper(zipFile, location);
				// A failed extract skips the status change, tracking, file deletion and list
				// removal, yet end is still broadcast and unzipping cleared.
				if (u.extract()) {
					sendProgressBroadcast("finish", "", download);
					if (download.getObjectType().equals("inapp")) {
						TrackerHelper.trackEvent(getApplicationContext(), "inapps", "download_ok", download.getObjectId());
						db.setInAppStatus("downloaded", download.getObjectId());
						// output.json is read from the directory the archive was just extracted
						// into and imported under the in-app guide id.
						File file = new File(db.cacheDirectory(), "output.json");
						StringBuilder text = new StringBuilder();
						boolean read = false;
						try {
							BufferedReader br = new BufferedReader(new FileReader(file));
							String line;

							while ((line = br.readLine()) != null) {
								text.append(line);
								text.append('\n');
							}
							br.close();
							read = true;
						} catch (IOException e) {
							TrackerHelper.trackEvent(getApplicationContext(), "inapps", "download_fail",
									download.getObjectId());
							// Not downloaded after all: the guide is offered for download again.
							db.setInAppStatus("", download.getObjectId());
						}
						// Only a file read whole is imported.
						if (read) {
							db.importGuideJson(text.toString(), download.getObjectId());
						}
					} else {
						TrackerHelper.trackEvent(getApplicationContext(), "bundle", "download_ok", download.getObjectId());
						db.setDownloadStatus("offline");
					}

					download.getFile().delete();
					// Same monitor as the synchronized methods, so the list is not changed during
					// an addDownload or processDownloads pass.
					synchronized (EvsavelGuidesService.this) {
						if (downloads != null) {
							for (int i = 0; i < downloads.size(); i++) {
								if (downloads.get(i).getUrl().equals(download.getUrl())) {
									downloads.remove(i);
								}
							}
							if (downloads.size() == 0) {
								downloads = new ArrayList<DownloadState>();
							}
						}
					}
				}
				sendProgressBroadcast("end", "", download);
				synchronized (EvsavelGuidesService.this) {
					unzipping = false;
				}
				db.close();
				// A download that completed meanwhile is unzipped now.
				if (!stopped) {
					processDownloads();
				}
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	private void startDownload(final DownloadState download) {

		Thread thread = new Thread() {
			public void run() {

				URL url = null;
				try {
					url = new URL(download.getUrl());
				} catch (Exception e) {
					downloads = new ArrayList<DownloadState>();
					sendProgressBroadcast("error", " DownloadTask 1 " + e.getMessage(), download);
					return;
				}

				try {

					download.setConnection((HttpURLConnection) url.openConnection());
					download.getConnection().setRequestMethod("GET");
					download.getConnection().setConnectTimeout(60000);

					// Here the file length in bytes replaces the KB count set in processDownloads,
					// as the Range header and the append below both need bytes.
					if (download.getFile().exists()) {
						download.setTotalBytes((int) download.getFile().length());
					}
					// resume from the bytes already on disk
					download.getConnection().setRequestProperty("Range", "bytes=" + download.getTotalBytes() + "-");
					download.getConnection().setDoInput(true);

					int count;

					try {
						download.setInput(new java.io.BufferedInputStream(download.getConnection().getInputStream(),
								blockSize * 4));

						// Nothing on disk creates or truncates the file; otherwise new bytes go
						// after the ones already there.
						if (download.getTotalBytes() == 0) {
							download.setFileOut(new FileOutputStream(download.getFile().getAbsolutePath()));
						} else {
							download.setFileOut(new FileOutputStream(download.getFile().getAbsolutePath(), true));
						}

						download.setBufferedOut(new java.io.BufferedOutputStream(download.getFileOut(), blockSize * 4));

						// Read size and both buffers are four storage blocks: with 4096-byte
						// blocks, 16,384 bytes per read.
						byte data[] = new byte[blockSize * 4];

						while (true) {
							count = download.getInput().read(data, 0, blockSize * 4);
							// stopped ends the loop after the current read; shutdown then flushes
							// and closes the output.
							if (count == -1 || stopped) {
								break;
							}

							download.getBufferedOut().write(data, 0, count);
							download.setTotalBytes(count + download.getTotalBytes());
							// downloadedKb tracks bytes received in KB so it can be compared with the
							// remote KB size.
							download.setDownloadedKb(download.getTotalBytes() / 1024);

							updateProgress(download);

						}

					} catch (Exception e) {
						e.printStackTrace();
						// After finishDownload closes the input the next read throws; with the KB
						// counts equal no error is sent and the queue is kept.
						if (download.getDownloadedKb() != download.getRemoteSizeKb()) {
							sendProgressBroadcast("error", "", download);
							downloads = new ArrayList<DownloadState>();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					sendProgressBroadcast("error", getString(R.string.oops_msg), download);
					downloads = new ArrayList<DownloadState>();
				}
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);

		thread.start();
	}

	private void shutdown() {
		// The handler is made on the thread that calls shutdown, the main thread from onDestroy,
		// so stopSelf runs there once the worker thread's message arrives.
		final StopHandler h = new StopHandler() {
			@Override
			public void handleMessage(Message message) {
				stopSelf();
			}
		};
		Thread thread = new Thread() {
			public void run() {
				worker = null;
				handler = null;
				stopped = true;
				DownloadState d;
				if (downloads != null) {
					for (int i = 0; i < downloads.size(); i++) {
						d = downloads.get(i);
						try {
							d.getBufferedOut().flush();
							d.getBufferedOut().close();
						} catch (Exception e) {
						}
					}
				}
				downloads = new ArrayList<DownloadState>();
				downloads = null;
				Message message = h.obtainMessage();
				h.sendMessage(message);
			}
		};
		thread.start();
	}
}
