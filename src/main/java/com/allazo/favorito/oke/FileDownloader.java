/*
 * A started, unbound service that queues each download on one worker thread. onStartCommand tracks
 * URIs and a pending count under the service lock, and the worker clears them and calls stopSelf
 * when the last job ends. download streams the body into a ".part" file and renames it into place.
 * Along the way it sends DOWNLOADING, a PROGRESS for each percent step, and then DOWNLOADED,
 * CANCELLED or ERROR.
 */
package com.allazo.favorito.oke;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches URIs into files one after another on a worker thread. Every reply carries the extras of
 * its request. The action CANCEL stops a queued or running download of FROM_URI.
 */
public class FileDownloader extends Service {

	/**
	 * A single thread runs downloads one at a time, in the order they were requested.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/**
	 * URIs queued or running, and those of them that are cancelled.
	 */
	private final Set<String> active = ConcurrentHashMap.newKeySet();
	/**
	 * Both sets are concurrent because the worker reads them without taking the service lock.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	/**
	 * pending counts queued and running downloads and is only touched under the service lock.
	 * lastStartId is the newest start id, so stopSelf(lastStartId) takes effect only if no command
	 * arrived after it.
	 */
	private int pending;
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		final String fromUri = intent.getStringExtra("com.acme.favorito.oke.extra.FROM_URI");

		synchronized (this) {

			lastStartId = startId;

			// A cancel only marks the URI, and the worker acts on the mark between chunks. If
			// nothing is queued, the service is stopped, since this start alone would otherwise
			// keep it running.
			if ("com.acme.favorito.oke.FileDownloader.action.CANCEL".equals(intent.getAction())) {

				if (fromUri != null && active.contains(fromUri)) {
					cancelled.add(fromUri);
				} else if (pending <= 0) {
					stopSelf(startId);
				}

				return START_NOT_STICKY;
			}

			// The count goes up before the job is queued, so a job finishing in between cannot
			// bring it to zero and stop the service. Example: two requests bring pending to 2; the
			// first to finish leaves 1 and the service keeps running, and the second reaches 0 and
			// calls stopSelf.
			pending++;
			if (fromUri != null) {
				active.add(fromUri);
			}
		}

		// The intent is captured by the job, so download reads the request's extras on the worker
		// thread.
		worker.execute(new Runnable() {
			@Override
			public void run() {

				download(intent, fromUri);

				synchronized (FileDownloader.this) {
					if (fromUri != null) {
						active.remove(fromUri);
						// The URI's cancel mark is cleared with it, so a later request for the
						// same URI starts out uncancelled.
						cancelled.remove(fromUri);
					}
					if (--pending <= 0) {
						stopSelf(lastStartId);
					}
				}
			}
		});

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts the running job and drops any queued ones.
		worker.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Writes the body to TO_PATH + ".part" and renames it once complete, so a failed or cancelled
	 * download leaves no partial file at TO_PATH.
	 */
	private void download(Intent request, String fromUri) {

		String toPath = request.getStringExtra("com.acme.favorito.oke.extra.TO_PATH");

		// A download cancelled while it waited in the queue replies CANCELLED without opening a
		// connection.
		if (cancelled.contains(fromUri)) {
			reply(request, "com.acme.favorito.oke.FileDownloader.broadcast.CANCELLED", null);
			return;
		}

		// DOWNLOADING is sent before connecting, so it also precedes an HTTP error.
		reply(request, "com.acme.favorito.oke.FileDownloader.broadcast.DOWNLOADING", null);

		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();

			String accept = request.getStringExtra("com.acme.favorito.oke.extra.ACCEPT_HEADER");
			// The Accept header is sent only when the request gives a non-empty value.
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}

			int code = connection.getResponseCode();
			// Any status outside 2xx ends the request, for example "HTTP 404 Not Found". No
			// ".part" file has been opened yet, so nothing needs removing.
			if (code < 200 || code >= 300) {
				reply(request, "com.acme.favorito.oke.FileDownloader.broadcast.ERROR",
						"HTTP " + code + " " + connection.getResponseMessage());
				return;
			}

			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = request
					.getStringArrayListExtra("com.acme.favorito.oke.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
				reply(request, "com.acme.favorito.oke.FileDownloader.broadcast.ERROR",
						"Unacceptable content type " + contentType);
				return;
			}

			// The length is -1 when the server sends none.
			long total = connection.getContentLengthLong();
			long progress = 0;
			// Starting below every value percent can take means the first chunk always reports,
			// even when the length is unknown.
			long lastPercent = -2;
			byte[] buffer = new byte[8192];

			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(part)) {

				for (int n; (n = in.read(buffer)) >= 0; ) {

					// A cancel is noticed only between reads, so a read that blocks delays it
					// until that read returns.
					if (cancelled.contains(fromUri)) {
						break;
					}

					out.write(buffer, 0, n);
					progress += n;

					// One PROGRESS a percent, as often as the notification's bar can move.
					long percent = total > 0 ? progress * 100 / total : -1;
					if (percent != lastPercent) {
						lastPercent = percent;
						Intent reply = replyIntent(request,
								"com.acme.favorito.oke.FileDownloader.broadcast.PROGRESS");
						reply.putExtra("com.acme.favorito.oke.extra.PROGRESS_BYTES", progress);
						reply.putExtra("com.acme.favorito.oke.extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
					}
				}
			}

			if (cancelled.contains(fromUri)) {
				// The loop broke out early, so the partial ".part" file is removed before replying
				// CANCELLED.
				part.delete();
				reply(request, "com.acme.favorito.oke.FileDownloader.broadcast.CANCELLED", null);
				return;
			}

			File target = new File(toPath);
			// The old target is deleted first, so the rename does not depend on renameTo being
			// able to overwrite a file.
			target.delete();
			if (!part.renameTo(target)) {
				throw new IOException("Unable to write " + toPath);
			}

			reply(request, "com.acme.favorito.oke.FileDownloader.broadcast.DOWNLOADED", null);

		} catch (IOException e) {
			// This covers connection and read failures as well as a failed rename, and in each
			// case removes the ".part" file. The message is e.toString(), which includes the
			// exception's class.
			part.delete();
			reply(request, "com.acme.favorito.oke.FileDownloader.broadcast.ERROR", e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent replyIntent(Intent request, String action) {

		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every reply carries all the request's extras, such as FROM_URI and TO_PATH, so receivers
		// can tell which request it answers.
		intent.putExtras(request);
		return intent;
	}

	private void reply(Intent request, String action, String errorMessage) {

		Intent intent = replyIntent(request, action);
		if (errorMessage != null) {
			intent.putExtra("com.acme.favorito.oke.extra.ERROR_MESSAGE", errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
