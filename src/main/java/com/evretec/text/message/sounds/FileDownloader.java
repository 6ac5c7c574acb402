/*
 * Runs file downloads in the background. Each start intent carries a source URI, a target path and
 * options, and the IntentService worker thread handles them one at a time. For each one it
 * resolves the target file, holds a Wi-Fi lock and hands the transfer to UrlDownloader. Start,
 * progress, completion, error and cancellation go out as local broadcasts that copy the request's
 * extras, so receivers can match them to their request. Cancel intents are checked at once in
 * onStartCommand, which sets flags that the running download's ProgressListener reports on its
 * next progress callback.
 */
package com.evretec.text.message.sounds;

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

	private static final String ACTION_CANCEL =
		"com.evretec.text.message.sounds.FileDownloader.action.CANCEL";

	private static final String BROADCAST_DOWNLOADING =
		"com.evretec.text.message.sounds.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED =
		"com.evretec.text.message.sounds.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_PROGRESS =
		"com.evretec.text.message.sounds.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_ERROR =
		"com.evretec.text.message.sounds.FileDownloader.broadcast.ERROR";
	private static final String BROADCAST_CANCELLED =
		"com.evretec.text.message.sounds.FileDownloader.broadcast.CANCELLED";

	private static final String EXTRA_FROM_URI =
		"com.evretec.text.message.sounds.extra.FROM_URI";
	private static final String EXTRA_TO_PATH =
		"com.evretec.text.message.sounds.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER =
		"com.evretec.text.message.sounds.extra.ACCEPT_HEADER";
	private static final String EXTRA_PROGRESS_BYTES =
		"com.evretec.text.message.sounds.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES =
		"com.evretec.text.message.sounds.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE =
		"com.evretec.text.message.sounds.extra.ERROR_MESSAGE";
	private static final String EXTRA_OVERWRITE =
		"com.evretec.text.message.sounds.extra.OVERWRITE";
	private static final String EXTRA_TIMESTAMP =
		"com.evretec.text.message.sounds.extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
		"com.evretec.text.message.sounds.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Set in onCreate; every broadcast helper sends through it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Source URI and timestamp of the request being handled. The worker thread writes them and
	 * onStartCommand reads them, so they are volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy. After the transfer returns, it decides between the
	 * cancelled and downloaded broadcasts.
	 */
	private volatile boolean cancelled;
	/**
	 * Listener of the current transfer, replaced for each request; cancel paths also set its own
	 * flag so the transfer sees it mid-way.
	 */
	volatile ProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

				// Cancel if the URI matches and the request isn't older than the current download.
				boolean validTimestamp = cancelTimestamp == 0 || timestamp == 0 ||
					cancelTimestamp >= timestamp;

				// A null URI cancels whatever is running, and an empty URI never matches. Example:
				// with a current timestamp of 500, a cancel stamped 400 is ignored, while 0 on
				// either side skips the check.
				if (cancelUri == null || (cancelUri.length() > 0 &&
					cancelUri.equals(fromUri) && validTimestamp)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}

					// Reports the service's current fromUri, which differs from the cancel's URI
					// when that is null.
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// The cancel intent still reaches the base class, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel has done its work in onStartCommand; it is not a download.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Kept in fields, not only locals, so onStartCommand can compare a cancel against this
		// request.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes =
			intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Defaults to true, so an existing file is replaced unless the caller sets this to false.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
			intent);

		// A cancel during the transfer takes precedence over success. A null toFile means
		// downloadFile already broadcast an error, so nothing more is sent.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
		} else if (toFile != null) {
			broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
		}
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader,
	                          Collection<String> unacceptableMimeTypes, boolean overwrite,
	                          Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		// If toPath is a directory, use the original file name inside it.
		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			// The name is guessed from the URL alone, without a content disposition or MIME type.
			String guessedName = URLUtil.guessFileName(fromUri, null, null);

			if (guessedName == null) {
				// This is not caught here or in onHandleIntent, so it propagates out of the
				// worker.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			toFile = new File(toFile, guessedName);
		}

		// Unless overwriting, use the local file if it already exists.
		if (!overwrite && toFile.exists()) {
			// No start or progress broadcasts are sent for this case; onHandleIntent still reports
			// it as downloaded.
			return toFile;
		}

		// Hold a Wi-Fi lock while downloading.
		WifiManager manager = (WifiManager)getApplicationContext()
			.getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock =
			manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			if (wifiLock != null) {
				// Not reference counted, so a single release frees the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					// A failed acquire is only logged; the download goes on without the lock.
					e.printStackTrace();
				}
			}

			// Announce that the download is starting.
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_DOWNLOADING);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null) {
				// The original extras are copied first, so the URI and resolved absolute path
				// below overwrite those keys. A directory target therefore shows the final file.
				broadcast.putExtras(originalIntent.getExtras());
			}
			broadcast.putExtra(EXTRA_FROM_URI, fromUri);
			broadcast.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
			broadcastManager.sendBroadcast(broadcast);

			// The listener gets a copy of the request intent and is stored before the transfer
			// starts, so cancel paths can reach it.
			progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
			UrlDownloader.download(fromUri, toFile, acceptHeader,
				unacceptableMimeTypes, progressListener);
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			// The error is broadcast here, and the null return tells onHandleIntent not to send a
			// downloaded broadcast.
			broadcastError(fromUri, e.getMessage(), originalIntent);
		} finally {
			// isHeld skips the release when acquiring failed.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return null;
	}

	@Override
	public void onDestroy() {
		// Make sure progress listener knows we have been cancelled.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * Connects UrlDownloader callbacks to progress broadcasts for one request and holds the cancel
	 * flag that the service's cancel paths set.
	 */
	final class ProgressListener implements UrlDownloader.Listener {
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
		volatile boolean cancelled;

		ProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getProgressInterval() {
			// Example: 100 MB total gives 5,242,880 bytes, which is above the 2 MB floor. 10 MB
			// gives 524,288, so 2,097,152 is used. Before setTotalBytes runs, totalBytes is 0 and
			// the floor applies.
			return Math.max((int)(totalBytes * 0.05), 1024 * 1024 * 2); // 5% or 2MB, whichever is larger
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no more progress broadcasts go out. The returned flag lets the
			// downloader see the cancel.
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			// Feeds both the progress broadcasts and the interval computation.
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Each broadcast helper builds a new local broadcast with the default category and copies the
	 * request's extras. It then sets its own keys, which override copied values of the same name.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
	                               Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcast.putExtras(originalIntent.getExtras());
		}
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcast.putExtras(originalIntent.getExtras());
		}
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		// This is the resolved absolute path, which may differ from the requested directory.
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcast.putExtras(originalIntent.getExtras());
		}
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcast.putExtras(originalIntent.getExtras());
		}
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		// errorMessage may be null, for example from an IOException without a message.
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}
}
