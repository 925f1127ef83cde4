/*
 * Runs each request on the IntentService's worker thread, one at a time. It reads the named
 * private file into a fresh map sized by the service's default and, only when the whole read
 * succeeds, registers that map with AudioCacheService under the file name. It then broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR locally.
 */
package com.allazo.favorito.oke;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name. Every
 * reply carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String fileName = intent.getStringExtra("com.acme.favorito.oke.extra.FILENAME");

		// With no delete listener, entries evicted while loading have their files deleted but
		// nobody hears the result.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

		String action;
		try {
			cache.load(getFileStreamPath(fileName));
			// Reached only after load returned without throwing, so a failed or partial read
			// registers nothing.
			AudioCacheService.putCacheMap(fileName, cache);
			action = "com.acme.favorito.oke.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get its own reply.
			action = "com.acme.favorito.oke.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			action = "com.acme.favorito.oke.AudioCacheLoader.broadcast.ERROR";
		}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.acme.favorito.oke.extra.FILENAME", fileName);
		// Passes the request's flag through unchanged, false when the request has none.
		reply.putExtra("com.acme.favorito.oke.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.acme.favorito.oke.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
