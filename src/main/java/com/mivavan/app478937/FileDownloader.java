/*
 * Background service that downloads one URL at a time to a file and reports each stage through
 * local broadcasts. A request intent carries the source URI, the destination path, an optional
 * accept header, MIME types to refuse, an overwrite flag and a timestamp. onHandleIntent runs each
 * request on the worker thread and calls downloadFile, which resolves the target file, holds a
 * Wi-Fi lock, broadcasts DOWNLOADING and hands the transfer to DownloadHelper with a listener that
 * sends PROGRESS broadcasts. Cancel intents are caught on the main thread in onStartCommand and
 * set volatile flags that the worker and the listener read. Broadcasts copy the extras of the
 * request intent when it has any, so receivers can match them to their request.
 */
package com.mivavan.app478937;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	private static final String ACTION_PREFIX = "com.mivavan.app478937.FileDownloader.action.";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String EXTRA_PREFIX = "com.mivavan.app478937.extra.";

	private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";

	/**
	 * Request time used to match cancel requests in onStartCommand; 0 means no timestamp was
	 * given.
	 */
	private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";

	private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";

	private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX
			+ "ACCEPT_HEADER";

	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX
			+ "UNACCEPTABLE_MIME_TYPES";

	/**
	 * Read with a default of true, so a request without this extra overwrites an existing file.
	 */
	private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";

	private static final String BROADCAST_PREFIX = "com.mivavan.app478937.FileDownloader.broadcast.";

	/**
	 * This broadcast action is sent when a download starts.
	 * <ul>
	 * <li>{@link #EXTRA_FROM_URI FROM_URI} - the download URI</li>
	 * <li>{@link #EXTRA_TO_PATH TO_PATH} - the path where the file will be
	 * saved</li>
	 * </ul>
	 */
	public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX
			+ "DOWNLOADING";

	/**
	 * This broadcast action is sent when progress is made on a download.
	 * <ul>
	 * <li>{@link #EXTRA_FROM_URI FROM_URI} - the download URI</li>
	 * <li>{@link #EXTRA_PROGRESS_BYTES PROGRESS_BYTES} - the number of bytes
	 * downloaded</li>
	 * <li>{@link #EXTRA_TOTAL_BYTES TOTAL_BYTES} - the total number of bytes expected</li>
	 * </ul>
	 */
	public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX
			+ "PROGRESS";

	/**
	 * This broadcast action is sent when an error occurs while downloading.
	 * <ul>
	 * <li>{@link #EXTRA_FROM_URI FROM_URI} - the download URI</li>
	 * <li>{@link #EXTRA_ERROR_MESSAGE ERROR_MESSAGE} - the error message</li>
	 * </ul>
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * This broadcast action is sent when the download has been cancelled.
	 * <ul>
	 * <li>{@link #EXTRA_FROM_URI FROM_URI} - the download URI</li>
	 * </ul>
	 */
	public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX
			+ "CANCELLED";

	/**
	 * This broadcast action is sent when the download completed successfully.
	 * <ul>
	 * <li>{@link #EXTRA_FROM_URI FROM_URI} - the download URI</li>
	 * <li>{@link #EXTRA_TO_PATH TO_PATH} - the path where the file will be
	 * saved</li>
	 * </ul>
	 */
	public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX
			+ "DOWNLOADED";

	private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX
			+ "PROGRESS_BYTES";

	private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX
			+ "TOTAL_BYTES";

	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX
			+ "ERROR_MESSAGE";

	/**
	 * Listener for the current download, replaced on every download; onStartCommand and onDestroy
	 * flag it so it reports cancellation to the helper.
	 */
	DownloadProgressListener progressListener;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Set by onHandleIntent before the download starts so a cancel request arriving on the main
	 * thread can be matched against it.
	 */
	private volatile String downloadUri;

	private volatile long timestamp;

	/**
	 * Turns DownloadHelper progress callbacks into PROGRESS broadcasts and reports cancellation
	 * back through the return value of onProgress.
	 */
	final class DownloadProgressListener implements DownloadHelper.ProgressListener {
		DownloadProgressListener(final String fromUri, final Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		// number of bytes between progress broadcasts: 5% of the total, at least 2 MB
		@Override
		public final int getProgressUpdateInterval() {
			// With 100 MB total, 5% is 5 MB, which is used; with 10 MB total, 5% is 0.5 MB, so the
			// 2 MB floor applies, as it also does while the total is still 0.
			return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// This is the listener's own cancelled field, which hides the service field; once it
			// is set, no further progress is broadcast.
			if (!cancelled) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PROGRESS);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}

			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		/**
		 * Set directly by the service when a matching cancel or onDestroy arrives.
		 */
		boolean cancelled;

		private String fromUri;

		private long totalBytes;

		private Intent intent;
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (action != null && action.equals(ACTION_CANCEL)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				final long requestTimestamp = intent.getLongExtra(
						EXTRA_TIMESTAMP, 0);

				// A missing timestamp on either side always matches; otherwise the request must
				// not be older, e.g. current 1000 with request 900 is ignored, while 1200 cancels.
				boolean timestampMatches = (requestTimestamp == 0)
						|| (timestamp == 0) || (requestTimestamp >= timestamp);

				// A null URI cancels whatever is running; an empty URI matches nothing.
				if ((fromUri == null)
						|| ((fromUri.length() > 0)
								&& fromUri.equals(downloadUri) && timestampMatches)) {
					cancelled = true;

					if (progressListener != null) {
						progressListener.cancelled = true;
					}

					// The broadcast names the current download's URI, not the requested one, and
					// carries the cancel intent's extras.
					broadcastCancelled(downloadUri, intent);
					stopSelf();
				}
			}
		}

		// Every intent, cancel intents included, is still handed to IntentService, which queues it
		// for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		downloadUri = intent.getStringExtra(EXTRA_FROM_URI);

		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);

		final ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

		final boolean overwrite = intent
				.getBooleanExtra(EXTRA_OVERWRITE, true);

		// Without a URI or a path nothing is downloaded; only an error broadcast is sent.
		if ((downloadUri == null) || (toPath == null)) {
			broadcastError(downloadUri,
					getString(R.string.error_invalid_parameters), intent);
		} else {
			final File downloadedFile = downloadFile(downloadUri, toPath,
					acceptHeader, unacceptableMimeTypes, overwrite, intent);

			// Cancellation outranks a returned file; a null file without cancellation means
			// downloadFile already broadcast an IOException error.
			if (cancelled) {
				broadcastCancelled(downloadUri, intent);
			} else if (downloadedFile != null) {
				broadcastDownloaded(downloadUri,
						downloadedFile.getAbsolutePath(), intent);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is delivered, so every broadcast method can rely on it.
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Returns the target file on success or when it is kept without downloading, and null after an
	 * IOException; throws IllegalArgumentException if no filename can be guessed for a directory
	 * target.
	 */
	private File downloadFile(final String fromUrl, final String toPath,
			final String acceptHeader,
			final Collection<String> unacceptableMimeTypes,
			boolean overwrite, Intent intent) {
		File file = null;

		if ((fromUrl != null) && (toPath != null)) {
			File targetFile = new File(toPath);

			// A directory target gets a file name guessed from the URL appended to it.
			if (targetFile.isDirectory()) {
				final String filename = URLUtil.guessFileName(fromUrl, null,
						null);

				if (filename == null) {
					throw new IllegalArgumentException(
							getString(R.string.unable_to_determine_filename));
				}

				targetFile = new File(targetFile, filename);
			}

			// The existing file is returned without a DOWNLOADING broadcast, and onHandleIntent
			// then reports it as downloaded.
			if (!overwrite && targetFile.exists()) {
				return targetFile;
			}

			final WifiManager wifi = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			final WifiManager.WifiLock wifiLock = wifi.createWifiLock(
					WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

			try {
				if (null != wifiLock) {
					// Without reference counting, one release undoes the acquire; an unsupported
					// acquire is only logged and the download goes on without the lock.
					wifiLock.setReferenceCounted(false);

					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				final String filePath = targetFile.getAbsolutePath();

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_DOWNLOADING);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUrl);
				broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
				localBroadcastManager.sendBroadcast(broadcastIntent);

				// The listener gets its own copy of the request intent for the extras it adds to
				// progress broadcasts.
				progressListener = new DownloadProgressListener(
						fromUrl, new Intent(intent));

				DownloadHelper.download(fromUrl, targetFile, acceptHeader,
						unacceptableMimeTypes, progressListener);
				// Reached only if download returns without throwing IOException.
				file = targetFile;
			} catch (final IOException e) {
				e.printStackTrace();
				broadcastError(fromUrl, e.getMessage(), intent);
			} finally {
				// Runs on success and failure alike; the isHeld check skips release when acquire
				// failed.
				if (null != wifiLock && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}

		return file;
	}

	private void broadcastCancelled(final String fromUrl, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		// Set after the copied extras so it overrides any value of the same key taken from the
		// request.
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUrl);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String fromUrl, final String message,
			Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUrl);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastDownloaded(final String fromUrl, final String toPath,
			Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUrl);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		// Stops an unfinished download: the worker sees the service flag and the helper sees the
		// listener's flag on its next progress callback.
		cancelled = true;

		if (progressListener != null) {
			progressListener.cancelled = true;
		}

		super.onDestroy();
	}
}
