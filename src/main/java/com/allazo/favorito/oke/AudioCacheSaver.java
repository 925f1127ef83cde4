/*
 * Runs in the foreground on the IntentService's worker thread. Each request looks up the map that
 * AudioCacheService has registered under FILENAME, saves it to the app's private file of that
 * name, and broadcasts SAVED or ERROR locally with the file name. buildNotification is shared with
 * AudioCacheUpdater, which posts under the same notification id.
 */
package com.allazo.favorito.oke;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the services started with startForegroundService, on the
	 * channel that AudioCacheService creates.
	 */
	static Notification buildNotification(Context context) {

		// The channel id must match the channel the service creates; on platforms with
		// notification channels, a notification posted to a channel that does not exist is not
		// shown.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.setShowWhen(false)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// startForeground is called as soon as the service is created, because a service started
		// with startForegroundService has to call it shortly after starting.
		startForeground(R.id.audio_cache_file_notification, buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String fileName = intent.getStringExtra("com.acme.favorito.oke.extra.FILENAME");

		// Returns null when no map is registered under that name, and the request then ends in
		// ERROR.
		AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);

		// The action stays ERROR unless save returns normally; both a missing map and an
		// IOException leave it unchanged.
		String action = "com.acme.favorito.oke.AudioCacheSaver.broadcast.ERROR";
		if (cache != null) {
			try {
				cache.save(getFileStreamPath(fileName));
				action = "com.acme.favorito.oke.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
			}
		}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.acme.favorito.oke.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
