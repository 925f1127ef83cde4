/*
 * Hosts AudioCacheService under Robolectric for tests, with a local HTTP server answering its
 * downloads. Start intents are taken from the shadow application and delivered by hand. Tests post
 * intents through start() or send(). idle() drains the main looper and every queued start,
 * creating each service class once and reusing that instance. Broadcasts are collected by a
 * LocalBroadcastManager receiver; await() polls them and received() filters them by action suffix.
 * close() releases the slow gate, stops the server and destroys every created service.
 */
package com.allazo.favorito.oke;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part: starts each service that an intent names in the manifest, one instance a
 * class, and records the AudioCache broadcasts. Serves audio, an HTML page, a slow download that
 * waits for slowGate, and 404 on 127.0.0.1.
 */
final class ServiceHost {

	static final byte[] AUDIO = "ID3 audio bytes".getBytes();

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	final List<Intent> broadcasts = new ArrayList<>();
	final List<Intent> started = new ArrayList<>();
	/**
	 * Counts every request the server handles, including 404 and HTML responses.
	 */
	final AtomicInteger hits = new AtomicInteger();
	/**
	 * A count of one: a slow response blocks after its first half until a test counts this down or
	 * ten seconds pass.
	 */
	final CountDownLatch slowGate = new CountDownLatch(1);
	final HttpServer server;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	ServiceHost() throws IOException {

		// Port 0 lets the system choose a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			// For example, "/slow.mp3" gets 2048 zero bytes, "/a.html" gets the page, and anything
			// else gets AUDIO; ".html" is checked before "/slow".
			byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : slow ? new byte[2048] : AUDIO;
			exchange.getResponseHeaders().set("Content-Type",
					path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// The declared length is always the full body, so a slow response stays open mid-body
			// until the gate opens.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// A slow response flushes only its first 1024 bytes, so the client can see a
				// partial download before the gate opens.
				out.write(body, 0, slow ? 1024 : body.length);
				out.flush();
				if (slow) {
					slowGate.await(10, TimeUnit.SECONDS);
					out.write(body, 1024, 1024);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the second half of a slow body is then never
				// written.
				Thread.currentThread().interrupt();
			}
		});
		server.start();

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
				"DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
			filter.addAction("com.acme.favorito.oke.AudioCache.broadcast." + action);
		}
		// Without this category, a broadcast carrying CATEGORY_DEFAULT would not match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	AudioCacheService service() {
		return (AudioCacheService) services.get(AudioCacheService.class);
	}

	/**
	 * The controller that a client bound to the started service gets.
	 */
	@SuppressWarnings("unchecked")
	AudioCacheController start() {

		Intent start = action("START");
		send(start);
		// Binds with the same intent that started the service and unwraps the binder to reach the
		// controller.
		return ((ServiceBinder<AudioCacheService>) service().onBind(start)).getService();
	}

	void send(Intent intent) {
		app.startService(intent);
		idle();
	}

	Intent action(String action) {
		return new Intent(app, AudioCacheService.class)
				.setAction("com.acme.favorito.oke.AudioCache.action." + action);
	}

	/**
	 * Delivers what is posted to the main looper and every started service's intent.
	 */
	void idle() {

		shadowOf(Looper.getMainLooper()).idle();
		// Each delivery can post work or start further services, so the looper is idled again
		// after every one until no starts remain.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			deliver(next);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void deliver(Intent intent) {

		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		assertNotNull("not in the manifest: " + intent, info);
		// One instance per service class, built from the first intent that names it, so onCreate
		// runs once.
		Service service = services.computeIfAbsent(classOf(info.serviceInfo.name),
				type -> Robolectric.buildService(type.asSubclass(Service.class), intent).create().get());
		started.add(intent);
		// The start id is the running count across all services, so the first delivery gets 1.
		service.onStartCommand(intent, 0, started.size());
	}

	private static Class<?> classOf(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// A manifest name with no loadable class fails the test.
			throw new AssertionError(e);
		}
	}

	void await(String what, BooleanSupplier condition) throws InterruptedException {

		// Counted, not timed: the sandbox's clocks follow the looper.
		for (int tries = 0; !condition.getAsBoolean(); tries++) {
			// 2000 tries of at least 5 ms each allow about ten seconds, with idle() run between
			// checks.
			if (tries > 2000) {
				fail("timed out waiting for " + what + "; received " + broadcasts);
			}
			Thread.sleep(5);
			idle();
		}
	}

	List<Intent> received(String action) {

		List<Intent> found = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// Callers pass only the suffix, e.g. "DOWNLOADED".
			if (intent.getAction().equals("com.acme.favorito.oke.AudioCache.broadcast." + action)) {
				found.add(intent);
			}
		}
		return found;
	}

	/**
	 * LocalBroadcastManager outlives a test, so every receiver registered in it goes.
	 */
	void close() {

		// Counted down first so a handler still blocked on a slow response writes its second half
		// instead of waiting out ten seconds.
		slowGate.countDown();
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// AudioCacheService is destroyed first, and the loop skips it so it is not destroyed
		// twice.
		service().onDestroy();
		for (Service service : services.values()) {
			if (!(service instanceof AudioCacheService)) {
				service.onDestroy();
			}
		}
	}
}
