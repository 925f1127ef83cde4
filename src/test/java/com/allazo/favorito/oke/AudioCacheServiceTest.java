/*
 * Robolectric tests that start AudioCacheService through ServiceHost, send it intents and read
 * back its broadcasts, files and shared preferences. Asynchronous work is awaited by polling a
 * condition. The tests cover download, cancel and delete; saving, loading, switching and merging
 * cache files; eviction; status events; and the requests that should start nothing.
 */
package com.allazo.favorito.oke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts AudioCacheService as Android does and sends it its actions; each test is one job of the
 * service, or the error paths that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private ServiceHost host;
	private AudioCacheController controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Each test gets a freshly started service, and that service is also the controller
		// returned by the bind.
		host = new ServiceHost();
		controller = host.start();
		service = host.service();
	}

	@After
	public void tearDown() {
		host.close();
	}

	private Intent download(String uri) {
		return host.action("DOWNLOAD").putExtra("com.acme.favorito.oke.extra.FROM_URI", uri);
	}

	/**
	 * Keeps only the STATUS_CHANGE broadcasts whose FILE extra is the given key and returns their
	 * STATUS values in the order they arrived.
	 */
	private List<String> statuses(String key) {

		List<String> seen = new ArrayList<>();
		for (Intent intent : host.received("STATUS_CHANGE")) {
			if (key.equals(intent.getStringExtra("com.acme.favorito.oke.extra.FILE"))) {
				seen.add(intent.getStringExtra("com.acme.favorito.oke.extra.STATUS"));
			}
		}
		return seen;
	}

	/**
	 * The download is treated as done once the tracked item's status reads DOWNLOADED.
	 */
	private void downloaded(String uri) throws InterruptedException {
		host.send(download(uri));
		host.await("DOWNLOADED", () -> service.getCacheItem(uri).getStatus() == CacheItem.Status.DOWNLOADED);
	}

	private void saveFile(String fileName, String... keys) throws Exception {

		// Writes a cache file directly, with each key set to READY, so a test can prepare a file
		// that the service will later read.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		for (String key : keys) {
			map.setStatus(key, CacheItem.Status.READY);
		}
		map.save(host.app.getFileStreamPath(fileName));
	}

	private AudioCacheMap readFile(String fileName) throws Exception {

		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		// Throws when the file has not been written yet, which
		// destroyWithUnsavedChangesSavesCurrentFile relies on while it polls.
		map.load(host.app.getFileStreamPath(fileName));
		return map;
	}

	@Test
	public void startThenBindAnswersControllerCalls() {

		assertSame(service, controller);
		controller.setStatus("k1", CacheItem.Status.QUEUED);
		assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("k1").getStatus());
	}

	@Test
	public void downloadFetchesFileWithProgressAndAutoplay() throws Exception {

		List<CharSequence> progressTexts = new ArrayList<>();
		IntentFilter progress = new IntentFilter("com.acme.favorito.oke.FileDownloader.broadcast.PROGRESS");
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		NotificationManager notifications =
				(NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the download notification's text each time a PROGRESS broadcast arrives. The first
		// text is expected to be the cached file's name.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progressTexts.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)
						.extras.getCharSequence("android.text"));
			}
		}, progress);

		String uri = host.url("/audio/song.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"),
				PendingIntent.FLAG_IMMUTABLE);
		host.send(download(uri).putExtra("com.acme.favorito.oke.extra.AUTOPLAY", true)
				.putExtra("com.acme.favorito.oke.extra.AUTOPLAY_INTENT", autoplay));
		host.await("DOWNLOADED", () -> host.received("DOWNLOADED").size() == 1);

		// Each status is expected exactly once and in this order, and the cached file's bytes must
		// equal the content the host served.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
		assertArrayEquals(ServiceHost.AUDIO, Files.readAllBytes(new File(service.getCachePath(uri)).toPath()));
		assertTrue(service.isCached(uri));
		assertEquals(1, host.received("DOWNLOADING").size());
		assertEquals(service.getCachePath(uri),
				host.received("DOWNLOADED").get(0).getStringExtra("com.acme.favorito.oke.extra.TO_PATH"));
		assertEquals(service.getCacheName(uri), progressTexts.get(0).toString());
		assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadOfCachedUriIsReusedUnlessOverwrite() throws Exception {

		String uri = host.url("/audio/cached.mp3");
		downloaded(uri);

		// A second DOWNLOAD of a cached URI is answered with ALREADY_IN_CACHE and leaves the item
		// READY. The host's hit count staying at 1 shows nothing was fetched.
		host.send(download(uri));
		assertEquals(1, host.received("ALREADY_IN_CACHE").size());
		assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).getStatus());
		assertEquals(1, host.hits.get());

		// OVERWRITE forces a fetch even though the URI is cached, which raises the hit count to 2.
		host.send(download(uri).putExtra("com.acme.favorito.oke.extra.OVERWRITE", true));
		host.await("second DOWNLOADED", () -> host.received("DOWNLOADED").size() == 2);
		assertEquals(2, host.hits.get());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedDownloadsEndInError() throws Exception {

		// The first path is expected to fail with a 404 and the second on a text/html content
		// type. Each loop adds one ERROR broadcast, so index i picks the current one.
		String[] paths = {"/missing.mp3", "/page.html"};
		for (int i = 0; i < paths.length; i++) {
			String uri = host.url(paths[i]);
			host.send(download(uri));
			host.await("ERROR", () -> service.getCacheItem(uri).getStatus() == CacheItem.Status.ERROR);
			assertFalse(new File(service.getCachePath(uri)).exists());
			assertFalse(service.isCached(uri));

			Intent error = host.received("ERROR").get(i);
			assertEquals(uri, error.getStringExtra("com.acme.favorito.oke.extra.FILE"));
			assertTrue(error.getStringExtra("com.acme.favorito.oke.extra.ERROR_MESSAGE")
					.contains(i == 0 ? "404" : "text/html"));
		}
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelDownloadStopsRunningDownload() throws Exception {

		String uri = host.url("/slow.mp3");
		host.send(download(uri));
		host.await("DOWNLOADING", () -> service.getCacheItem(uri).getStatus() == CacheItem.Status.DOWNLOADING);
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		service.cancelDownload(uri);
		// The cancel is processed before the slow response is released, so the worker sees the
		// mark between chunks and removes the ".part" file.
		host.idle();
		host.slowGate.countDown();
		host.await("CANCELLED", () -> service.getCacheItem(uri).getStatus() == CacheItem.Status.CANCELLED);

		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(new File(service.getCachePath(uri)).exists());
		assertFalse(new File(service.getCachePath(uri) + ".part").exists());
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {

		String uri = host.url("/audio/delete.mp3");
		downloaded(uri);
		File file = new File(service.getCachePath(uri));

		// Deleting a downloaded URI removes its file and resets the item to READY, no longer
		// cached.
		host.send(host.action("DELETE").putExtra("com.acme.favorito.oke.extra.FROM_URI", uri));
		host.await("DELETED", () -> host.received("DELETED").size() == 1);

		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).getStatus());
	}

	@Test
	public void saveCacheWritesNamedOrCurrentFile() throws Exception {

		controller.setStatus("k7", CacheItem.Status.READY);
		// FILENAME names the file to save, whatever cache is current.
		host.send(host.action("SAVE_CACHE").putExtra("com.acme.favorito.oke.extra.FILENAME", "named7"));
		host.await("SAVED", () -> host.received("SAVED").size() == 1);
		assertTrue(readFile("named7").isTracked("k7"));

		controller.switchCache("current7");
		// The switched-to file does not exist yet, so the switch is answered with one ERROR.
		host.await("missing current7", () -> host.received("ERROR").size() == 1);
		controller.setStatus("k7b", CacheItem.Status.READY);
		// Without FILENAME, the save goes to the current file, and the reply names it.
		host.send(host.action("SAVE_CACHE"));
		host.await("SAVED current", () -> host.received("SAVED").size() == 2);
		assertEquals("current7",
				host.received("SAVED").get(1).getStringExtra("com.acme.favorito.oke.extra.FILENAME"));
		assertTrue(readFile("current7").isTracked("k7b"));

		Intent ifChanged = host.action("SAVE_CACHE").putExtra("com.acme.favorito.oke.extra.ONLY_IF_CHANGED", true);
		int starts = host.started.size();
		host.send(ifChanged);
		// ONLY_IF_CHANGED with no change since the last save is expected to add just one entry to
		// host.started, so no save runs.
		assertEquals(starts + 1, host.started.size());

		// The main looper is advanced a second before the next change; after that, the same
		// ONLY_IF_CHANGED request produces a third SAVED.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		controller.setStatus("k7c", CacheItem.Status.READY);
		host.send(ifChanged);
		host.await("SAVED after change", () -> host.received("SAVED").size() == 3);
		assertTrue(readFile("current7").isTracked("k7c"));
	}

	@Test
	public void switchAndLoadCacheMakeFileCurrent() throws Exception {

		saveFile("file8", "k8");
		controller.setStatus("k8a", CacheItem.Status.READY);
		// Switching away from the starting cache keeps its entry k8a alongside the file's k8. The
		// next test shows that a switch between two named files keeps nothing.
		controller.switchCache("file8");
		host.await("LOADED", () -> host.received("LOADED").size() == 1);
		assertTrue(service.isTracked("k8"));
		assertTrue(service.isTracked("k8a"));

		saveFile("file8", "k8", "k8b");
		// LOAD_CACHE without FILENAME rereads the current file and picks up k8b, which was written
		// after the switch.
		host.send(host.action("LOAD_CACHE"));
		host.await("reLOADED", () -> host.received("LOADED").size() == 2);
		assertTrue(service.isTracked("k8b"));

		host.send(host.action("LOAD_CACHE").putExtra("com.acme.favorito.oke.extra.FILENAME", "missing8"));
		host.await("ERROR", () -> host.received("ERROR").size() == 1);
	}

	@Test
	public void switchBetweenNamedFilesSavesOldOne() throws Exception {

		// old9 does not exist, so the switch ends in one ERROR before k9 is set.
		controller.switchCache("old9");
		host.await("missing old9", () -> host.received("ERROR").size() == 1);
		controller.setStatus("k9", CacheItem.Status.READY);

		controller.switchCache("new9");
		// The old file is saved on the switch, and its entries do not follow into new9.
		host.await("SAVED", () -> host.received("SAVED").size() == 1);

		assertEquals("old9", host.received("SAVED").get(0).getStringExtra("com.acme.favorito.oke.extra.FILENAME"));
		assertTrue(readFile("old9").isTracked("k9"));
		assertFalse(service.isTracked("k9"));
	}

	@Test
	public void mergeAndDeleteTakesInOtherFileOnce() throws Exception {

		saveFile("other10", "k10", "theirs10");
		controller.switchCache("main10");
		controller.setStatus("k10", CacheItem.Status.QUEUED);
		controller.mergeAndDelete("other10");
		host.await("LOADED", () -> host.received("LOADED").size() == 1);

		assertTrue(service.isTracked("theirs10"));
		// The merge adds theirs10, but k10 keeps the current map's QUEUED status instead of the
		// file's READY.
		assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("k10").getStatus());
		host.await("file deleted", () -> !host.app.getFileStreamPath("other10").exists());

		// A file already merged and deleted is not merged again, so nothing is started.
		controller.mergeAndDelete("other10");
		assertNull(shadowOf(host.app).peekNextStartedService());

		// A missing file is remembered in the preference notfound_gone10. A second request for it
		// starts nothing, and only one ERROR is ever sent.
		controller.mergeAndDelete("gone10");
		host.await("gone10 marked", () -> host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
				.getBoolean("notfound_gone10", false));
		controller.mergeAndDelete("gone10");
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertEquals(1, host.received("ERROR").size());
	}

	@Test
	public void settersBroadcastStatusChangesToListener() {

		List<String> heard = new ArrayList<>();
		controller.setStatusListener((key, status) -> heard.add(key + "=" + status));

		controller.setStatus("k11", CacheItem.Status.QUEUED);
		// Progress and flag setters change the item but send no status event.
		controller.setProgress2("k11", 5);
		assertEquals(5, service.getCacheItem("k11").getProgress());
		controller.setProgressAndStatus("k11", 50, CacheItem.Status.DOWNLOADING);
		assertEquals(50, service.getCacheItem("k11").getProgress());
		service.setItemFlag("k11", true);
		assertTrue(service.isCached("k11"));

		host.send(host.action("SET_ITEM").putExtra("com.acme.favorito.oke.extra.KEY", "k11")
				.putExtra("com.acme.favorito.oke.extra.STATUS", "READY"));
		// SET_ITEM without a KEY is ignored, so ERROR never reaches the listener or the
		// broadcasts.
		host.send(host.action("SET_ITEM").putExtra("com.acme.favorito.oke.extra.STATUS", "ERROR"));

		assertEquals(List.of("k11=QUEUED", "k11=DOWNLOADING", "k11=READY"), heard);
		assertEquals(List.of("QUEUED", "DOWNLOADING", "READY"), statuses("k11"));
	}

	@Test
	public void queriesDescribeTrackedItems() throws Exception {

		// The item's file name ends in "query_me.mp3": the segment is decoded, the space replaced,
		// and the query left out.
		String uri = host.url("/audio/query%20me.mp3?v=1");
		downloaded(uri);

		assertTrue(service.isTracked(uri));
		assertEquals(new File(service.getCacheDirectory(), service.getCacheName(uri)).getPath(),
				service.getCachePath(uri));
		assertTrue(service.getCacheName(uri).endsWith("query_me.mp3"));

		// A URI that differs only in its query is untracked, so it gets the shared empty item with
		// path "". createPath still gives it a different file, because the digest covers the whole
		// URI.
		String other = host.url("/audio/query me.mp3?v=2");
		assertFalse(service.isTracked(other));
		assertSame(CacheItem.empty(), service.getCacheItem(other));
		assertEquals("", service.getCachePath(other));
		assertNotEquals(service.getCachePath(uri), new AudioCacheMap(1, null).createPath(other));
	}

	@Test
	public void downloadFinishingAfterSwitchIsRecordedInItsFile() throws Exception {

		controller.switchCache("first13");
		host.await("missing first13", () -> host.received("ERROR").size() == 1);
		String uri = host.url("/slow13.mp3");
		host.send(download(uri));
		host.await("DOWNLOADING", () -> service.getCacheItem(uri).getStatus() == CacheItem.Status.DOWNLOADING);

		controller.switchCache("second13");
		host.idle();
		host.slowGate.countDown();
		// Both the save that the switch started and the update write first13. The update may
		// also leave second13 to be saved, after first13 on the saver's one thread.
		host.await("DOWNLOADED and SAVED",
				() -> host.received("DOWNLOADED").size() == 1 && host.received("SAVED").size() >= 1);

		AudioCacheMap first = readFile("first13");
		assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(uri));
		assertTrue(first.isCached(uri));
		assertFalse(service.isTracked(uri));
	}

	@Test
	public void leastRecentlyUsedItemIsEvictedPastLimit() throws Exception {

		String uri = host.url("/audio/evicted.mp3");
		downloaded(uri);
		File file = new File(service.getCachePath(uri));

		// After this call the order is uri, key0. isCached reads uri through getItem, which makes
		// it the most recent, so key0 becomes the eldest.
		controller.setStatus("key0", CacheItem.Status.READY);
		assertTrue(service.isCached(uri));
		// With N as the default size, adding key1 through key(N-1) brings the map to N+1 entries,
		// so key0 is evicted. That leaves N entries with uri now the eldest, and its file still
		// exists.
		for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++) {
			controller.setStatus("key" + i, CacheItem.Status.READY);
		}
		assertFalse(service.isTracked("key0"));
		assertTrue(file.exists());

		// One more key evicts uri. Its file is deleted in the background, and the DELETED
		// broadcast carries the URI.
		controller.setStatus("last", CacheItem.Status.READY);
		host.await("DELETED", () -> host.received("DELETED").size() == 1);

		assertEquals(uri, host.received("DELETED").get(0).getStringExtra("com.acme.favorito.oke.extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(service.isTracked(uri));
	}

	@Test
	public void destroyWithUnsavedChangesSavesCurrentFile() throws Exception {

		controller.switchCache("file15");
		host.idle();
		controller.setStatus("k15", CacheItem.Status.READY);

		// onDestroy is expected to write the unsaved change to the current file in the background,
		// so the test polls until the file holds k15.
		service.onDestroy();
		host.await("file15 written with k15", () -> {
			try {
				return readFile("file15").isTracked("k15");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void requestsWithoutTargetStartNothing() {

		// An empty FROM_URI, a SAVE_CACHE before any file is current, and a DELETE of an untracked
		// URI are each expected to start no other service, post no foreground notification and
		// send no broadcast.
		host.send(download(""));
		host.send(host.action("SAVE_CACHE"));
		host.send(host.action("DELETE")
				.putExtra("com.acme.favorito.oke.extra.FROM_URI", host.url("/audio/never.mp3")));

		assertTrue(host.services.keySet().equals(java.util.Set.of(AudioCacheService.class)));
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(host.broadcasts.isEmpty());
	}
}
