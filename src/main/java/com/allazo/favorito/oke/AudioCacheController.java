/*
 * Operations a bound client calls to set an item's progress and status by key, make another cache
 * file current or merge one in, and register the listener for status changes.
 */
package com.allazo.favorito.oke;

/**
 * What a client bound through ServiceBinder calls on the audio cache.
 */
public interface AudioCacheController {

	interface StatusListener {

		/**
		 * AudioCacheMap calls this after it stores a status, outside its lock, on the thread that
		 * set the status.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void setProgress2(String key, int progress);

	void setProgressAndStatus(String key, int progress, CacheItem.Status status);

	void setStatus(String key, CacheItem.Status status);

	void switchCache(String fileName);

	void mergeAndDelete(String fileName);

	void setStatusListener(AudioCacheController.StatusListener listener);
}
