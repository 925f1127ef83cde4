/*
 * A mutable record of one cache item's status, progress, cached flag and file path. A new item
 * starts as READY, with progress 0, flag false and path "".
 */
package com.allazo.favorito.oke;

/**
 * One item of the cache. flag is true while its file is cached.
 */
public class CacheItem {

	public enum Status {
		QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}

	/**
	 * One shared instance that every lookup of an untracked key returns. Its fields are
	 * package-private, so only the code that reads it keeps it unchanged.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	Status status = Status.READY;
	int progress;
	boolean flag;
	String path = "";

	/**
	 * The item a lookup of an untracked key returns; AudioCacheMap never changes it.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}

	public Status getStatus() {
		return status;
	}

	public int getProgress() {
		return progress;
	}
}
