/*
 * Runs an Android service that holds the audio cache map in use and starts downloads, loads and
 * saves of cache files through other services. It turns their local broadcasts into its own
 * AudioCache broadcasts for the rest of the app. Maps are kept per cache file name in a static
 * registry. switchCache saves the old map and makes another one current, loading it from its file
 * when the registry has no map for it. Each started download raises a foreground counter, and each
 * result that releases its key lowers it. At zero the current map is saved if it changed, and the
 * foreground notification is removed.
 */
package com.allazo.favorito.oke;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers reach it through the AudioCacheController methods, through onStartCommand actions, or by
 * binding. State changes are reported only as local broadcasts and to the one external status
 * listener.
 */
public class AudioCacheService extends Service implements AudioCacheController {

	private static final String TAG = "AudioCacheService";

	/**
	 * Each receiver is created and registered once in onCreate and unregistered in onDestroy; a
	 * null field means it is not registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Name of the file whose map is currentCache; empty means no file has been chosen yet, which
	 * switchCache handles by keeping the current entries and merging them into the loaded file.
	 */
	private String currentFileName = "";
	/**
	 * File a save is running for; startSave skips a second save of the same name, and the saver
	 * receiver ignores results for any other name.
	 */
	private String savingFileName;
	/**
	 * File a non-merge load is running for; startLoad skips a repeat request for it, and
	 * CANCELLED, FILE_NOT_FOUND and ERROR results for other names are ignored.
	 */
	private String loadingFileName;
	/**
	 * A non-empty value here is loaded once the running save reports SAVED, CANCELLED or ERROR.
	 */
	private String queuedFileName = "";

	/**
	 * Number of started downloads not yet released; it is clamped so it never stays below zero.
	 */
	private int foregroundCount;

	/**
	 * Wall-clock stamps compared by hasUnsavedChanges: status changes and applied loads set
	 * lastChangeTime, and a SAVED result sets lastSaveTime. For example, a change at 1000 ms after
	 * a save at 900 ms counts as unsaved.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	private AudioCacheController.StatusListener externalListener;

	/**
	 * URIs whose download this service started or saw begin; the set is dropped to null whenever
	 * it becomes empty.
	 */
	private Set<String> pendingDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Every call raises the counter, even when the service is already in the foreground; the same
	 * notification id is reused, so the existing notification is replaced rather than a second one
	 * added.
	 */
	private void showForegroundNotification(Notification notification) {

			foregroundCount++;

			startForeground(R.id.audio_download_notification, notification);

	}

	/**
	 * Static, so it outlives a single service instance; created lazily on the first put and
	 * concurrent so lookups from other components can run alongside writes.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Empty or null names are ignored. A null cache removes the entry for that name instead of
	 * storing null.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap cache) {

		if (fileName == null || fileName.length() <= 0) {
			return;
		}

		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}

		if (cacheMaps != null) {

			if (cache != null) {
				cacheMaps.put(fileName, cache);
			} else {
				cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for an empty name, before the first put, or when nothing is registered under
	 * the name.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(fileName);
			}
		}
		return null;
	}

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Reports the outcome of a deletion made inside a map: success becomes a DELETED broadcast,
	 * failure becomes an ERROR broadcast carrying the formatted message with the item's path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

		@Override
		public void onDeleteResult(String cacheKey, String itemPath,
				boolean deleted) {
			if (deleted) {
				broadcastDeleted(cacheKey, itemPath);
			} else {
				broadcastErrorMessage(
						cacheKey,
						getString(R.string.unable_to_delete_file,
								itemPath));
			}
		}
	};

	/**
	 * Stores a per-file flag in this service's private preferences; mergeAndDelete reads it and
	 * never starts a merge load for a file that has the flag set. Empty keys are not stored.
	 */
	private static void markNotFound(Context context, String key) {
		if (key != null && key.length() > 0) {
			SharedPreferences preferences = context
					.getSharedPreferences(TAG, MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Refuses an empty name, a null map, or a file that is already being saved.
	 */
	private void startSave(String fileName, AudioCacheMap cache) {

		if (fileName == null || fileName.length() <= 0 || cache == null
				|| fileName.equals(savingFileName)) {
			return;
		}

		Intent saveIntent = new Intent(this, AudioCacheSaver.class);

		// The map is registered under fileName before the intent is sent, so it can be found by
		// that name through getCacheMap.
		putCacheMap(fileName, cache);

		saveIntent.putExtra("com.acme.favorito.oke.extra.FILENAME", fileName);

		savingFileName = fileName;

		// Started as a foreground service so the save may begin while the app is in the background
		// on newer platforms.
		ContextCompat.startForegroundService(this, saveIntent);

	}

	/**
	 * Exists before onCreate; onCreate only replaces it when it is null or the shared EMPTY map.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);

	/**
	 * With no map registered for fileName, a load starts and the loaded data is applied when
	 * LOADED arrives; until then a fresh empty map is current, or, when load is true, the current
	 * map stays so that its entries are merged into the loaded one. A registered map gets this
	 * service's listeners, and when load is true it also takes in the entries of the map it
	 * replaces.
	 */
	private void setCurrentCache(String fileName, boolean load) {

		AudioCacheMap cache = getCacheMap(fileName);

		if (cache == null) {

			if (!load || currentCache == null) {
				currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
			}

			currentCache.statusListener = itemListener;

			// Registered before the load starts, so a later lookup of fileName, as done when
			// LOADED arrives, finds a map.
			putCacheMap(fileName, currentCache);

			startLoad(fileName);

		} else {

			cache.deleteListener = mapListener;

			cache.statusListener = itemListener;

			if (load && currentCache != null && cache != currentCache) {

				cache.mergeFrom(currentCache);
			}

			currentCache = cache;
		}

		// Set in both branches, so file-name checks in the receivers see the new file at once,
		// even while its load is still running.
		currentFileName = fileName;
	}

	/**
	 * Always saves currentCache, whatever map is registered under fileName.
	 */
	private void saveCache(String fileName) {
		startSave(fileName, currentCache);
	}

	/**
	 * Skips the save when no status change or load happened after the last SAVED result.
	 */
	private void saveCurrentIfChanged() {

		if (hasUnsavedChanges()) {

			startSave(currentFileName, currentCache);

		}
	}

	/**
	 * Attached to every map made current. Every item status change marks the cache as changed, is
	 * broadcast as STATUS_CHANGE with the status name, and then goes to the external listener if
	 * one is set.
	 */
	private AudioCacheController.StatusListener itemListener = new AudioCacheController.StatusListener() {

		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {

			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.acme.favorito.oke.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.acme.favorito.oke.extra.STATUS", status.name());
			intent.putExtra("com.acme.favorito.oke.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};

	// A change made after the last completed save has not been written yet
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Null-safe for both the set and the key, so callers need no checks of their own.
	 */
	final boolean isPendingDownload(String key) {
		return pendingDownloads != null
				&& key != null
				&& pendingDownloads.contains(key);
	}

	/**
	 * Built once and reused, so text and progress set by one caller stay on the builder until
	 * another caller overwrites them. The channel id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

	if (notificationBuilder == null) {

		notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);

	}

		return notificationBuilder;
	}

	/**
	 * ArraySet ignores a duplicate key, so a URI reported both by requestDownload and by the
	 * DOWNLOADING broadcast is stored once.
	 */
	private void addPendingDownload(String key) {

		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}

		pendingDownloads.add(key);

	}

	/**
	 * Every outcome for the file being saved clears savingFileName, so another save of that file
	 * can start, and then runs any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.acme.favorito.oke.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String fileName = intent.getStringExtra("com.acme.favorito.oke.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) {
					return;
				}

				// hasUnsavedChanges compares the change stamp against this stamp.
				lastSaveTime = System.currentTimeMillis();

				broadcastSaved(fileName);

				savingFileName = "";

				if (queuedFileName != null && queuedFileName.length() > 0) {
					startLoad(queuedFileName);

					queuedFileName = "";
				}

			} else if ("com.acme.favorito.oke.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				String fileName = intent.getStringExtra("com.acme.favorito.oke.extra.FILENAME");

				if (fileName == null || !fileName.equals(savingFileName)) {
					return;
				}

				broadcastCancelled(fileName);

				savingFileName = "";

				if (queuedFileName != null && queuedFileName.length() > 0) {
					startLoad(queuedFileName);

					queuedFileName = "";
				}

			} else if ("com.acme.favorito.oke.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				String fileName = intent.getStringExtra("com.acme.favorito.oke.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) {
					return;
				}

				broadcastError();

				savingFileName = "";

				if (queuedFileName != null && queuedFileName.length() > 0) {
					startLoad(queuedFileName);

					queuedFileName = "";
				}

			}
		}

	}

	/**
	 * Tells listeners that fileName has been written.
	 */
	void broadcastSaved(String fileName) {

		Intent saved = new Intent();
		saved.setAction("com.acme.favorito.oke.AudioCache.broadcast.SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.acme.favorito.oke.extra.FILENAME",
				fileName);
		localBroadcastManager.sendBroadcast(saved);
	}

	/**
	 * Follows FileDownloader broadcasts for downloads that belong to the current cache file or to
	 * URIs the current map tracks, updating item status, notification progress, pending keys and
	 * the foreground count.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			final String audioCacheFileName = intent.getStringExtra("com.acme.favorito.oke.extra.AUDIO_CACHE_FILENAME");

			// True only when the download was requested while the same cache file was current; an
			// empty currentFileName matches a download sent with an empty file name.
			final boolean isCurrentCache = (audioCacheFileName != null && audioCacheFileName
					.equals(currentFileName));

			if ("com.acme.favorito.oke.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				final String fromUri = intent
						.getStringExtra("com.acme.favorito.oke.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}

				// A download from another cache file still updates the current map when the
				// current map tracks the same URI.
				if (isCurrentCache || currentCache.isTracked(fromUri)) {

					final  String toPath = intent
							.getStringExtra("com.acme.favorito.oke.extra.TO_PATH");
					currentCache.setStatus(fromUri,
							CacheItem.Status.DOWNLOADING);

					// Covers downloads started elsewhere; for one started by requestDownload the
					// key is already present.
					addPendingDownload(fromUri);

					broadcastDownloading(fromUri, toPath);

				}

			}

			if ("com.acme.favorito.oke.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				String fromUri = intent
						.getStringExtra("com.acme.favorito.oke.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}

				if (isCurrentCache || currentCache.isTracked(fromUri)) {

					final String toPath = intent
							.getStringExtra("com.acme.favorito.oke.extra.TO_PATH");

					// The flag is set true here and is cleared by deleteCache once the file is
					// gone.
					currentCache.setFlag(fromUri,
							true);
					currentCache.setStatus(fromUri,
							CacheItem.Status.DOWNLOADED);

					final boolean autoplay = intent.getBooleanExtra("com.acme.favorito.oke.extra.AUTOPLAY", false);

					if(autoplay) {

						PendingIntent autoplayIntent = intent.getParcelableExtra("com.acme.favorito.oke.extra.AUTOPLAY_INTENT");

						if(autoplayIntent != null) {

							// A cancelled PendingIntent is ignored; the download still counts as
							// done.
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Computed before the key is removed below, because isPendingDownload would
					// return false afterwards.
					final boolean release = isCurrentCache || isPendingDownload(fromUri);

					if (pendingDownloads != null) {

						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(fromUri, toPath);

					// Two started downloads leave the count at 2: the first release brings it to 1
					// and the service stays in the foreground; the second brings it to 0, saves if
					// changed, and removes the notification.
					if (release) {
						foregroundCount--;

						if (foregroundCount <= 0) {
							foregroundCount = 0;

							saveCurrentIfChanged();

							stopForeground(true);
						}
					}

				}

				// Downloads for another cache file are recorded in that file
				if (!isCurrentCache) {

					// Runs even when the block above already updated the current map for a tracked
					// URI. The updater gets every extra from the original broadcast, including any
					// autoplay extras, plus the cache file name, key and path, and is only started
					// when all three are non-empty.
					final String toPath = intent
							.getStringExtra("com.acme.favorito.oke.extra.TO_PATH");

					if (audioCacheFileName != null
							&& audioCacheFileName.length() > 0
							&& fromUri != null && fromUri.length() > 0
							&& toPath != null && toPath.length() > 0) {
						Intent updateCacheDownloaded = new Intent(
								"com.acme.favorito.oke.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							updateCacheDownloaded.putExtras(intent.getExtras());
						}
						updateCacheDownloaded
								.putExtra(
										"com.acme.favorito.oke.extra.AUDIO_CACHE_FILENAME",
										audioCacheFileName);
						updateCacheDownloaded.putExtra(
								"com.acme.favorito.oke.extra.KEY", fromUri);
						updateCacheDownloaded.putExtra(
								"com.acme.favorito.oke.extra.PATH", toPath);

						ContextCompat.startForegroundService(AudioCacheService.this, updateCacheDownloaded);

					}

				}

			} else if ("com.acme.favorito.oke.FileDownloader.broadcast.PROGRESS".equals(action)) {

				// Only the shared notification is updated; item status and the foreground count
				// stay as they are.
				final String fromUri = intent
						.getStringExtra("com.acme.favorito.oke.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || currentCache.isTracked(fromUri)) {

						CharSequence contentText = "";

						final long progressBytes = intent.getLongExtra(
								"com.acme.favorito.oke.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra(
								"com.acme.favorito.oke.extra.TOTAL_BYTES", 0);

						final String toPath = intent
								.getStringExtra("com.acme.favorito.oke.extra.TO_PATH");

						// Shows only the last path segment: "music/a/song.mp3" gives "song.mp3",
						// "dir\song.mp3" with no forward slash gives "song.mp3", and a path with
						// neither separator is shown whole.
						if (toPath != null) {
							final int slashIndex = toPath.lastIndexOf('/');
							int pathIndex = slashIndex;
							if (pathIndex < 0) {
								pathIndex = toPath.lastIndexOf('\\');
							}

							if (pathIndex >= 0) {
								contentText = toPath.substring(pathIndex + 1);
							} else {
								contentText = toPath;
							}
						}

						// Byte counts are narrowed to int for the progress bar. Posting under the
						// foreground notification's id replaces that notification rather than
						// adding one.
						Notification n = getNotificationBuilder()
								.setContentText(contentText)
								.setProgress((int) totalBytes, (int) progressBytes,
										false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, n);

					}
				}
			} else if ("com.acme.favorito.oke.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent
						.getStringExtra("com.acme.favorito.oke.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}

				// Unlike DOWNLOADED, the pending key is removed only when the download is released
				// here.
				if (isCurrentCache || currentCache.isTracked(fromUri)) {
					currentCache.setStatus(fromUri,
							CacheItem.Status.CANCELLED);

					final boolean release = isCurrentCache || isPendingDownload(fromUri);

					if (release) {

						if (pendingDownloads != null) {

							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						foregroundCount--;

						if (foregroundCount <= 0) {
							foregroundCount = 0;

							saveCurrentIfChanged();

							stopForeground(true);
						}
					}
				}

			} else if ("com.acme.favorito.oke.FileDownloader.broadcast.ERROR".equals(action)) {

				// A non-empty message from the downloader is passed on with the URI; otherwise a
				// generic ERROR with an empty FILE is sent.
				String fromUri = intent
						.getStringExtra("com.acme.favorito.oke.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {

					return;
				}

				if (isCurrentCache || currentCache.isTracked(fromUri)) {
					currentCache.setStatus(fromUri,
							CacheItem.Status.ERROR);

					String errorMessage = intent
							.getStringExtra("com.acme.favorito.oke.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent error = new Intent();
						error.setAction("com.acme.favorito.oke.AudioCache.broadcast.ERROR");
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra("com.acme.favorito.oke.extra.ERROR_MESSAGE", errorMessage);
						error.putExtra("com.acme.favorito.oke.extra.FILE", fromUri);
						localBroadcastManager.sendBroadcast(error);
					} else {

						broadcastError();
					}

					// A download from another cache file whose URI is merely tracked and not
					// pending here keeps its key and does not lower the count.
					final boolean release = isCurrentCache || isPendingDownload(fromUri);

					if (release) {

						if (pendingDownloads != null) {

							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}


						foregroundCount--;

						if (foregroundCount <= 0) {
							foregroundCount = 0;

							saveCurrentIfChanged();

							stopForeground(true);
						}
					}

				}

			}

		}
	}

	/**
	 * Handles results of AudioCacheUpdater, which records downloads for cache files other than the
	 * current one; only keys still pending here affect the count and foreground state.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.acme.favorito.oke.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.acme.favorito.oke.extra.KEY");

				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}

				final String toPath = intent
						.getStringExtra("com.acme.favorito.oke.extra.PATH");

				// Autoplay fires on every SAVED result, whether or not the key is pending here.
				final boolean autoplay = intent.getBooleanExtra("com.acme.favorito.oke.extra.AUTOPLAY", false);

				if(autoplay) {

					PendingIntent autoplayIntent = intent.getParcelableExtra("com.acme.favorito.oke.extra.AUTOPLAY_INTENT");

					if(autoplayIntent != null) {

						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}

				// A pending key is released exactly like a finished download in
				// FileDownloaderReceiver.
				if (isPendingDownload(fromUri)) {

					if (pendingDownloads != null) {

						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(fromUri, toPath);

					foregroundCount--;

					if (foregroundCount <= 0) {
						foregroundCount = 0;

						saveCurrentIfChanged();

						stopForeground(true);
					}

				} else {
					// broadcast even if the download was not pending here
					broadcastDownloaded(fromUri, toPath);
				}

			} else if ("com.acme.favorito.oke.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.acme.favorito.oke.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) {

					return;
				}

				if (isPendingDownload(fromUri)) {

					if (pendingDownloads != null) {

						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					foregroundCount--;

					if (foregroundCount <= 0) {
						foregroundCount = 0;

						saveCurrentIfChanged();

						stopForeground(true);
					}

				}

			} else if ("com.acme.favorito.oke.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.acme.favorito.oke.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) {

					return;
				}

				if (isPendingDownload(fromUri)) {

					if (pendingDownloads != null) {

						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					foregroundCount--;

					if (foregroundCount <= 0) {
						foregroundCount = 0;

						saveCurrentIfChanged();

						stopForeground(true);
					}

				}

			}

		}
	}

	/**
	 * Applies finished loads. A merge load folds the current entries into another file's map and
	 * retires that file; a plain load becomes the current map only if its file is still current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.acme.favorito.oke.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				final String fileName = intent
						.getStringExtra("com.acme.favorito.oke.extra.FILENAME");

				if (fileName == null || fileName.length() <= 0) {
					return;
				}

				// Set only by mergeAndDelete; plain loads come from startLoad, which never sets
				// it.
				final boolean merge = intent.getBooleanExtra(
						"com.acme.favorito.oke.extra.MERGE_AND_DELETE", false);

				if(merge) {

					// A merge of the current file into itself is ignored.
					if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

					AudioCacheMap cache = getCacheMap(fileName);

					if (cache != null) {

						if (cache != null) {

							cache.deleteListener = mapListener;
							cache.statusListener = itemListener;

							// The current entries are merged into the loaded map, which then
							// becomes current.
							if (cache != currentCache && currentCache != null) {

								cache.mergeFrom(currentCache);

							}

							currentCache = cache;

							// The merged map is registered under the current file's name, so the
							// current file now owns the entries of both.
							putCacheMap(currentFileName, currentCache);

						}

						// Resolves the name inside the app's private files directory; the file is
						// deleted in the background and the result is not checked.
						File cacheFile = getFileStreamPath(fileName);
						String filePath = cacheFile.getAbsolutePath();

						if (cacheFile.exists()) {

							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean success) {

								}
							}).execute(filePath);

						}

						// Keeps mergeAndDelete from loading this file again, because its data now
						// lives in the current file.
						markNotFound(AudioCacheService.this, fileName);

						if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
							cacheMaps.remove(fileName);
						}

						// Marks the merged data as unsaved, so the next save of the current file
						// writes it.
						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(fileName);
					}
				}

				} else {

				// A LOADED result for a file that is no longer current is ignored.
				if (fileName.equals(currentFileName)) {

					// load is true, so entries set on the current map while the load was running
					// are merged into the loaded map.
					setCurrentCache(fileName, true);

					if (fileName.equals(queuedFileName)) {

						queuedFileName = "";
					}

					lastChangeTime = System.currentTimeMillis();

					broadcastLoaded(fileName);

					loadingFileName = "";

				}
			}
			} else if ("com.acme.favorito.oke.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				final String fileName = intent
						.getStringExtra("com.acme.favorito.oke.extra.FILENAME");
				if (fileName == null || !fileName.equals(loadingFileName)) {
					return;
				}

				broadcastCancelled(fileName);

				loadingFileName = "";

			} else if ("com.acme.favorito.oke.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				final String fileName = intent
						.getStringExtra("com.acme.favorito.oke.extra.FILENAME");

				// A missing file during a merge is only recorded, so mergeAndDelete will not try
				// it again; no error is broadcast.
				if(intent.getBooleanExtra("com.acme.favorito.oke.extra.MERGE_AND_DELETE", false)) {

					markNotFound(AudioCacheService.this, fileName);

				} else {

					if (fileName == null || !fileName.equals(loadingFileName)) {
						return;
					}

					broadcastError();

					loadingFileName = "";
				}

			} else if ("com.acme.favorito.oke.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				final String fileName = intent
						.getStringExtra("com.acme.favorito.oke.extra.FILENAME");

				// Errors of merge loads are dropped without a broadcast; only the running plain
				// load reports one.
				if (!intent.getBooleanExtra("com.acme.favorito.oke.extra.MERGE_AND_DELETE", false)) {

					if (fileName == null || !fileName.equals(loadingFileName)) {
						return;
					}

					broadcastError();

					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * A repeat request for the file already being loaded is skipped. The loader is started with
	 * startService, not as a foreground service.
	 */
	final void startLoad(String fileName) {

		if (fileName == null || fileName.length() <= 0
				|| fileName.equals(loadingFileName)) {
			return;
		}

		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.acme.favorito.oke.extra.FILENAME", fileName);
		loadingFileName = fileName;

		startService(loadIntent);

		if(fileName.equals(queuedFileName)) {
			queuedFileName = "";
		}

	}

	/**
	 * Sent after a loaded map is applied, for plain and merge loads alike.
	 */
	final void broadcastLoaded(String fileName) {

		Intent loaded = new Intent();
		loaded.setAction("com.acme.favorito.oke.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.acme.favorito.oke.extra.FILENAME", fileName);

		localBroadcastManager.sendBroadcast(loaded);
	}

	void broadcastDownloading(String fromUri, String toPath) {
		Intent downloading = new Intent();
		downloading.setAction("com.acme.favorito.oke.AudioCache.broadcast.DOWNLOADING");
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		downloading.putExtra("com.acme.favorito.oke.extra.FROM_URI", fromUri);
		downloading.putExtra("com.acme.favorito.oke.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(downloading);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent downloaded = new Intent();
		downloaded.setAction("com.acme.favorito.oke.AudioCache.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra("com.acme.favorito.oke.extra.FROM_URI", fromUri);
		downloaded.putExtra("com.acme.favorito.oke.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(downloaded);
	}

	/**
	 * Sent instead of starting a download when the item is cached and its file exists.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent alreadyInCache = new Intent();
		alreadyInCache.setAction("com.acme.favorito.oke.AudioCache.broadcast.ALREADY_IN_CACHE");
		alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
		alreadyInCache.putExtra("com.acme.favorito.oke.extra.FROM_URI", fromUri);
		alreadyInCache.putExtra("com.acme.favorito.oke.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(alreadyInCache);
	}

	/**
	 * Used both for deletions reported by a map and for deletions done by deleteCache.
	 */
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent deleted = new Intent();
		deleted.setAction("com.acme.favorito.oke.AudioCache.broadcast.DELETED");
		deleted.addCategory(Intent.CATEGORY_DEFAULT);
		deleted.putExtra("com.acme.favorito.oke.extra.FROM_URI", fromUri);
		deleted.putExtra("com.acme.favorito.oke.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(deleted);
	}

	final void broadcastCancelled(String fileName) {

		Intent cancelled = new Intent();
		cancelled.setAction("com.acme.favorito.oke.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra("com.acme.favorito.oke.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(cancelled);

	}

	/**
	 * fileName is put in the FILE extra; callers pass either a cache file or an item URI.
	 */
	final void broadcastErrorMessage(String fileName, String message) {

		Intent error = new Intent();
		error.setAction("com.acme.favorito.oke.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.acme.favorito.oke.extra.ERROR_MESSAGE", message);
		error.putExtra("com.acme.favorito.oke.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(error);

	}

	/**
	 * Carries an empty FILE and no message, for failures that have no detail.
	 */
	final void broadcastError() {
		Intent error = new Intent();
		error.setAction("com.acme.favorito.oke.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.acme.favorito.oke.extra.FILE", "");
		localBroadcastManager.sendBroadcast(error);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return (new ServiceBinder<AudioCacheService>(this));
	}

	/**
	 * Returning true makes the platform call onRebind instead of onBind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * The channel must exist on API 26 and later before any notification is posted to it; its low
	 * importance and disabled lights and vibration keep progress updates quiet.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
		}

		currentCache.statusListener = itemListener;

		// Registered on the app-local broadcast manager, so only broadcasts sent through
		// LocalBroadcastManager in this process reach these receivers.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter(
					"com.acme.favorito.oke.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter
					.addAction("com.acme.favorito.oke.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.acme.favorito.oke.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.acme.favorito.oke.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.acme.favorito.oke.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver,
						downloaderFilter);

			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter(
					"com.acme.favorito.oke.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.acme.favorito.oke.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.acme.favorito.oke.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver,
						saverFilter);

				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter(
					"com.acme.favorito.oke.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.acme.favorito.oke.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.acme.favorito.oke.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.acme.favorito.oke.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver,
						loaderFilter);

				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter(
					"com.acme.favorito.oke.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.acme.favorito.oke.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.acme.favorito.oke.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver,
						updaterFilter);

			}

		}

	}

	/**
	 * Receivers are removed first, so no result changes state during teardown. The final save
	 * therefore starts after the saver receiver is gone, and its result is not handled by this
	 * instance.
	 */
	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrentIfChanged();

		// Detaching the listeners stops a map kept in the static registry from calling back into
		// this destroyed instance.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}

		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches on the intent's action. START only creates or keeps the service running, and an
	 * unknown action does nothing. START_NOT_STICKY keeps the platform from restarting the service
	 * after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();

		if (action.equals("com.acme.favorito.oke.AudioCache.action.START")) {

		} else if (action.equals("com.acme.favorito.oke.AudioCache.action.SAVE_CACHE")) {

			String fileName = intent
					.getStringExtra("com.acme.favorito.oke.extra.FILENAME");
			// With no file name given, the current file is used; if both are empty, startSave
			// refuses the save.
			if ((fileName == null || fileName.length() == 0)
					&& (currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}

			boolean ifChanged = intent.getBooleanExtra(
					"com.acme.favorito.oke.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
			// SAVED result.
			if (!ifChanged || hasUnsavedChanges()) {
				saveCache(fileName);
			}

		} else if (action.equals("com.acme.favorito.oke.AudioCache.action.LOAD_CACHE")) {

			String fileName = intent
					.getStringExtra("com.acme.favorito.oke.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)
					&& (currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}

			startLoad(fileName);

		} else if (action.equals("com.acme.favorito.oke.AudioCache.action.SET_ITEM")) {

			String key = intent.getStringExtra("com.acme.favorito.oke.extra.KEY");
			if (key != null && key.length() > 0) {
				// STATUS must hold the exact name of a CacheItem.Status constant; Enum.valueOf
				// throws for any other string.
				setStatus(key, CacheItem.Status.valueOf(
						intent.getStringExtra("com.acme.favorito.oke.extra.STATUS")));
			}

		} else if (action.equals("com.acme.favorito.oke.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent
					.getStringExtra("com.acme.favorito.oke.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.acme.favorito.oke.extra.OVERWRITE",
					false);
			boolean autoplay = intent.getBooleanExtra("com.acme.favorito.oke.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.acme.favorito.oke.extra.AUTOPLAY_INTENT");
			// The PendingIntent, if present, is handed to the downloader and sent when the file is
			// ready.
			requestDownload(fromUri, overwrite, autoplay, autoplayIntent);

		} else if (action.equals("com.acme.favorito.oke.AudioCache.action.DELETE")) {
			String fromUri = intent
					.getStringExtra("com.acme.favorito.oke.extra.FROM_URI");
			deleteCache(fromUri);

		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
	}

	/**
	 * Each setter below writes only to the current map and does nothing when there is none.
	 */
	@Override
	public final void setProgress2(String key, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(key, progress);
		}
	}

	@Override
	public final void setProgressAndStatus(String key, int progress,
			CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setProgressAndStatus(key, progress, status);
		}

	}

	@Override
	public final void setStatus(String key, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setStatus(key, status);
		}

	}

	/**
	 * Only one external listener is kept; a new call replaces it, and null removes it.
	 */
	@Override
	public final void setStatusListener(AudioCacheController.StatusListener listener) {
		externalListener = listener;
	}

	public final void setItemFlag(String key,
			boolean flag) {
		if (currentCache != null) {
			currentCache.setFlag(key, flag);
		}

	}

	/**
	 * Switching to the current file does nothing. With no current file yet, the in-memory entries
	 * are kept and merged into the chosen file. Otherwise the old map is registered and saved
	 * under its name, and the new file's map is taken from the registry or loaded.
	 */
	@Override
	public final void switchCache(String fileName) {

		if (fileName.length() <= 0) {

			return;
		}

		if (currentCache != null) {

			if (fileName.equals(currentFileName)) {
				return;
			}

			if (currentFileName == null || currentFileName.length() <= 0) {

				setCurrentCache(fileName, true);

				return;
			}

			// Registering before the save lets a later switch back reuse this map from the
			// registry instead of reloading it.
			putCacheMap(currentFileName, currentCache);

			saveCache(currentFileName);

		}

		setCurrentCache(fileName, false);
	}

	/**
	 * Starts a merge load of another file unless the preferences say it was already merged or not
	 * found, or unless it is the current file. The merge itself happens in
	 * AudioCacheLoaderReceiver.
	 */
	@Override
	public final void mergeAndDelete(String fileName) {

		if (fileName.length() > 0) {

			boolean notFound = false;
			if(fileName.length() > 0) {
				SharedPreferences preferences = getSharedPreferences(TAG, MODE_PRIVATE);
				if (preferences != null) {
					notFound = preferences.getBoolean("notfound_" + fileName, false);
				}
			}

			if (!notFound && !fileName.equals(currentFileName)) {

				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.acme.favorito.oke.extra.FILENAME", fileName);
				loadIntent.putExtra("com.acme.favorito.oke.extra.MERGE_AND_DELETE", true);

				startService(loadIntent);

			}
		}
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file on disk, or a
	 * download was started. It returns false with no current map, an empty URI or no network
	 * connection.
	 */
	public final boolean requestDownload(String fromUri,
			boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		if (isPendingDownload(fromUri)) {
			return true;
		}

		if (currentCache == null) {

			return false;
		}

		if (fromUri == null || fromUri.length() <= 0) {

			return false;
		}

		if (!overwrite) {

			if (currentCache.isCached(fromUri)) {

				String toPath = currentCache.getPath(fromUri);

				// A cached entry whose file is gone from disk is downloaded again.
				if (new File(toPath).exists()) {

					currentCache.setStatus(fromUri,
							CacheItem.Status.READY);

					broadcastAlreadyInCache(fromUri, toPath);

					return true;
				}
			}
		}

		if (NetworkChecker.isConnected()) {

			// Status and target path are set in the map before the downloader starts, so
			// DOWNLOADING and later results find the item tracked.
			currentCache.setStatus(fromUri,
					CacheItem.Status.QUEUED);

			String path = currentCache.getDirectory();

			new File(path).mkdirs();

			String toPath = currentCache.createPath(fromUri);

			currentCache.setPath(fromUri, toPath);

			Intent download = new Intent(this, FileDownloader.class);

			download.putExtra("com.acme.favorito.oke.extra.FROM_URI", fromUri);

			download.putExtra("com.acme.favorito.oke.extra.TO_PATH",
					currentCache.getPath(fromUri));

			download.putExtra("com.acme.favorito.oke.extra.ACCEPT_HEADER", "audio/*");

			download.putExtra("com.acme.favorito.oke.extra.AUTOPLAY", autoplay);

			// The current file name goes with the request, so the results can tell whether they
			// still belong to the current cache.
			download.putExtra("com.acme.favorito.oke.extra.AUDIO_CACHE_FILENAME",
					currentFileName);
			download.putExtra("com.acme.favorito.oke.extra.TIMESTAMP",
					System.currentTimeMillis());

			if(autoplayIntent != null) {
				download.putExtra("com.acme.favorito.oke.extra.AUTOPLAY_INTENT", autoplayIntent);
			}

			download.putExtra("com.acme.favorito.oke.extra.OVERWRITE", false);

			// Responses of type text/html are listed as unacceptable for the downloader.
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			download.putStringArrayListExtra(
					"com.acme.favorito.oke.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptableMimeTypes);

			// foregroundCount rises only for a download that starts. Each DOWNLOADED, CANCELLED
			// or ERROR that releases a key lowers it by one.
			Notification note = getNotificationBuilder()
					.setContentText("")
					.build();
			// Raises the count that the DOWNLOADED, CANCELLED and ERROR handlers lower.
			showForegroundNotification(note);

			startService(download);

			addPendingDownload(fromUri);

			return true;

		}

		return false;
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public final boolean download(String fromUri) {

		return requestDownload(fromUri, false, false, null);
	}

	/**
	 * Only a QUEUED or DOWNLOADING item gets a cancel request. Its count is lowered by the
	 * CANCELLED handler when the downloader answers with that broadcast, not here.
	 */
	public final void cancelDownload(String fromUri) {

		if (currentCache != null && fromUri != null && fromUri.length() > 0) {

			CacheItem.Status status = currentCache.getStatus(fromUri);

			if (status == CacheItem.Status.QUEUED
					|| status == CacheItem.Status.DOWNLOADING) {

				Intent cancel = new Intent(
						"com.acme.favorito.oke.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);

				cancel.putExtra("com.acme.favorito.oke.extra.FROM_URI", fromUri);
				cancel.putExtra("com.acme.favorito.oke.extra.TIMESTAMP",
						System.currentTimeMillis());

				cancel.putExtra("com.acme.favorito.oke.extra.AUDIO_CACHE_FILENAME",
						currentFileName);

				startService(cancel);

			}
		}
	}

	/**
	 * Returns true whenever the device is online and the item is cached, even if the path is
	 * empty. The actual deletion and its broadcast happen later in the callback.
	 */
	public final boolean deleteCache(final String fromUri) {

		if (currentCache == null) {
			return false;
		}

		if (fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		if (NetworkChecker.isConnected() && currentCache.isCached(fromUri)) {

				final String path = currentCache.getPath(fromUri);

				if (path != null && path.length() > 0) {

					if (new File(path).exists()) {

						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onResult(boolean success) {
								if (success) {

									// After a successful delete the flag is cleared and the item
									// is READY, so a later requestDownload fetches it again.
									currentCache.setFlag(fromUri, false);
									currentCache.setStatus(fromUri, CacheItem.Status.READY);

									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorMessage(
											fromUri,
											getString(
													R.string.unable_to_delete_file,
													path));
								}
							}
						}).execute(path);

					} else {
						// The file is already missing, so only the map is reset and no DELETED
						// broadcast is sent.
						currentCache.setFlag(fromUri, false);
						currentCache.setStatus(fromUri,
								CacheItem.Status.READY);
					}
				}

			return true;

		}

		return false;
	}

	/**
	 * The read methods below answer from the current map, or return an empty item, false or ""
	 * when there is none.
	 */
	public final CacheItem getCacheItem(String key) {
		if (currentCache != null) {
			return currentCache.getItem(key);
		}

		return CacheItem.empty();
	}

	public final boolean isTracked(String key) {
		if (currentCache != null) {
			return currentCache.isTracked(key);
		}

		return false;
	}

	public final boolean isCached(String key) {
		if (currentCache != null) {
			return currentCache.isCached(key);
		}

		return false;
	}

	public final String getCachePath(String key) {
		if (currentCache != null) {
			return currentCache.getPath(key);
		}

		return "";
	}

	public final String getCacheName(String key) {
		if (currentCache != null) {
			return currentCache.getName(key);
		}

		return "";
	}

	public final String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getDirectory();
		}

		return "";
	}

}
