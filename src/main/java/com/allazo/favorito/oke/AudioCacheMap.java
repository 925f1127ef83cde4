/*
 * Holds per-key CacheItems in a LinkedHashMap kept in access order and bounded by maxSize. Setters
 * create entries through putItem, which evicts the least recently used entry and deletes its file
 * on a FileDeleteTask. Status setters notify statusListener once the lock is released. save and
 * load round-trip every entry through a JSON array, and mergeFrom copies another map's entries.
 * createPath derives the on-disk file for a URI from a SHA-256 digest of the URI and its last
 * segment.
 */
package com.allazo.favorito.oke;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps an audio URI to its CacheItem, least recently used first. The service's main thread and
 * the worker threads of the saver, loader and updater share a map, so every access holds its lock.
 */
public class AudioCacheMap {

	public interface DeleteListener {

		void onDeleteResult(String cacheKey, String itemPath, boolean deleted);
	}

	/**
	 * maxSize 0 makes putItem drop every new entry at once, so this map always stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both listeners are volatile and are read once per use, so either can be replaced from any
	 * thread without taking the lock.
	 */
	public volatile AudioCacheController.StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	private final int maxSize;

	/**
	 * In access order, so the first entry is the least recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items =
			new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * containsKey does not count as a use, so unlike the getters below this leaves the eviction
	 * order alone.
	 */
	public synchronized boolean isTracked(String key) {
		return key != null && items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		return getItem(key).flag;
	}

	/**
	 * CacheItem.empty() for an untracked key.
	 */
	public synchronized CacheItem getItem(String key) {

		// get on an access-ordered map moves the key to the most recent end, so every getter built
		// on getItem counts as a use and delays that key's eviction.
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public synchronized String getPath(String key) {
		return getItem(key).path;
	}

	/**
	 * The file name of the item's path.
	 */
	public synchronized String getName(String key) {
		// An untracked key has path "", which gives the name "".
		return new File(getItem(key).path).getName();
	}

	public synchronized void setPath(String key, String path) {
		// A null path is stored as "", and evict relies on path never being null.
		putItem(key).path = path != null ? path : "";
	}

	public synchronized void setFlag(String key, boolean flag) {
		putItem(key).flag = flag;
	}

	public synchronized void setProgress(String key, int progress) {
		putItem(key).progress = progress;
	}

	public void setStatus(String key, CacheItem.Status status) {

		synchronized (this) {
			putItem(key).status = status;
		}
		// The listener runs after the lock is released, so it can call back into this map, or
		// block, without holding up other threads that use the map.
		notifyStatus(key, status);
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {

		synchronized (this) {
			CacheItem item = putItem(key);
			item.progress = progress;
			item.status = status;
		}
		notifyStatus(key, status);
	}

	private void notifyStatus(String key, CacheItem.Status status) {

		// The field is read once, so the null check and the call always see the same listener.
		AudioCacheController.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * The entry for key, added when new. Past maxSize the least recently used entry is dropped, and
	 * its file, if on disk, deleted.
	 */
	private CacheItem putItem(String key) {

		// A key that is already present is also moved to the most recent end here, because of the
		// access-ordered get.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			// Eviction runs after the insert, so the new entry is last and survives whenever
			// maxSize is at least 1. Example with maxSize 3: keys a, b, c exist, a is read, then d
			// is added; the order becomes b, c, a, d and b is removed.
			evict();
		}
		return item;
	}

	private void evict() {

		while (items.size() > maxSize) {

			// The iterator's first entry is the least recently used one.
			Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
			items.remove(eldest.getKey());

			final String key = eldest.getKey();
			final String path = eldest.getValue().path;
			// Items with no path, or whose file is already gone, are dropped without starting a
			// task.
			if (path.length() > 0 && new File(path).exists()) {
				// The delete runs after this method returns, while evict still holds the map's
				// lock. The result reaches deleteListener later, from onPostExecute.
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onResult(boolean success) {
						// deleteListener is read when the result arrives, not when the entry was
						// evicted.
						DeleteListener listener = deleteListener;
						if (listener != null) {
							listener.onDeleteResult(key, path, success);
						}
					}
				}).execute(path);
			}
		}
	}

	/**
	 * The folder downloads go to.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"AudioCache").getAbsolutePath();
	}

	/**
	 * A path in getDirectory() named after the URI's last segment, behind a digest of the whole
	 * URI so that two URIs never share a file.
	 */
	public String createPath(String uri) {

		// getLastPathSegment returns the segment decoded. For a URI with no path segment it
		// returns null, and the name falls back to "audio".
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() <= 0) {
			name = "audio";
		}
		// Every character outside letters, digits, dot, underscore and hyphen becomes an
		// underscore. "/audio/query%20me.mp3?v=1" has the last segment "query me.mp3", which
		// becomes "query_me.mp3"; the query is not part of it.
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");

		StringBuilder digest = new StringBuilder();
		try {
			// The digest covers the whole URI string, query included, and is written as 64
			// lowercase hex characters. So "?v=1" and "?v=2" get different files even though both
			// names end in "query_me.mp3".
			for (byte b : MessageDigest.getInstance("SHA-256").digest(uri.getBytes(StandardCharsets.UTF_8))) {
				digest.append(String.format("%02x", b));
			}
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide SHA-256, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
		// The result is <digest>_<name> inside getDirectory().
		return new File(getDirectory(), digest + "_" + name).getAbsolutePath();
	}

	/**
	 * Takes in every entry of other; where both hold a key, other's entry wins.
	 */
	public void mergeFrom(AudioCacheMap other) {

		Map<String, CacheItem> entries;
		// other's entries are copied under other's lock, which is released before this map's lock
		// is taken. The two locks are never held together, so two maps merging into each other
		// cannot deadlock.
		synchronized (other) {
			entries = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
				CacheItem from = entry.getValue();
				// Keys are added in other's least-recent-first order and each becomes the most
				// recent here. When this map is full, every new key pushes out this map's oldest
				// entry, and that entry's file is deleted.
				CacheItem item = putItem(entry.getKey());
				item.status = from.status;
				item.progress = from.progress;
				item.flag = from.flag;
				// Only field values are copied, so the two maps never share a CacheItem. A merge
				// notifies no status listener.
				item.path = from.path;
			}
		}
	}

	/**
	 * Writes every entry, least recently used first, as a JSON array of objects with key, path,
	 * flag, status and progress.
	 */
	public synchronized void save(File file) throws IOException {

		// The lock is held through the file write, so the written array is one consistent snapshot
		// of the map.
		try {
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
						.put("key", entry.getKey())
						.put("path", item.path)
						.put("flag", item.flag)
						.put("status", item.status.name())
						.put("progress", item.progress));
			}
			// FileOutputStream truncates, so the file holds only this snapshot.
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(array.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			// JSON failures come out as IOException, so callers handle a single exception type.
			throw new IOException(e);
		}
	}

	/**
	 * Reads the entries that save wrote; FileNotFoundException when there is no such file.
	 */
	public synchronized void load(File file) throws IOException {

		byte[] data;
		try (InputStream in = new FileInputStream(file)) {
			// The whole file is read into memory. Its size is cast to int and the loop reads
			// exactly that many bytes.
			data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					// The file ended before its reported length was read.
					throw new IOException("Unexpected end of " + file);
				}
				read += n;
			}
		}
		try {
			JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				// Entries are applied on top of whatever the map already holds, and existing keys
				// are overwritten field by field. Replaying the array from least to most recent
				// restores the saved order. When the file holds more than maxSize entries, the
				// earliest ones are evicted again.
				CacheItem item = putItem(object.getString("key"));
				item.path = object.getString("path");
				item.flag = object.getBoolean("flag");
				// An unknown status name makes valueOf throw IllegalArgumentException, which is
				// wrapped like a JSON error. Entries applied before the bad one stay in the map.
				// load never notifies the status listener.
				item.status = CacheItem.Status.valueOf(object.getString("status"));
				item.progress = object.getInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
