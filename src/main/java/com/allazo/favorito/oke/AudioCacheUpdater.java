/*
 * Runs in the foreground on the IntentService's worker thread and records one finished download:
 * KEY gets PATH, flag true and status DOWNLOADED. This happens in the cache file named by
 * AUDIO_CACHE_FILENAME, which is then written back whole. It broadcasts SAVED, carrying all the
 * request's extras, or ERROR, carrying only KEY.
 */
package com.allazo.favorito.oke;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file AUDIO_CACHE_FILENAME, which is no longer current.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.buildNotification(this));
	}

	/**
	 * Uses the map registered under the file name, or else the one read from that file (a new one
	 * when there is none), then writes the file.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		String fileName = intent.getStringExtra("com.acme.favorito.oke.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.acme.favorito.oke.extra.KEY");
		String path = intent.getStringExtra("com.acme.favorito.oke.extra.PATH");

		Intent reply = new Intent("com.acme.favorito.oke.AudioCacheUpdater.broadcast.SAVED");
		// Copies every extra of the request, so receivers of SAVED get the file name, key and path
		// back.
		reply.putExtras(intent);
		try {
			File file = getFileStreamPath(fileName);

			// When the map is registered, the entry goes into that live map, so the map and the
			// file stay in step. A separately loaded copy would leave the registered map without
			// the entry.
			AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try {
					cache.load(file);
				} catch (FileNotFoundException e) {
				}
			}

			cache.setPath(key, path);
			cache.setFlag(key, true);
			// A map created here has no statusListener, so this notifies nobody. A registered map
			// notifies its listener.
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);

			cache.save(file);

		} catch (IOException e) {
			// This reply is built fresh, so it carries KEY but none of the request's other extras.
			reply = new Intent("com.acme.favorito.oke.AudioCacheUpdater.broadcast.ERROR");
			reply.putExtra("com.acme.favorito.oke.extra.KEY", key);
		}

		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
