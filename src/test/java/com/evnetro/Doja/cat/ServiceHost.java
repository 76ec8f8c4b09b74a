/*
 * Lets Robolectric tests drive the cache service end to end. setUpHost registers a receiver that
 * appends matching local broadcasts to broadcasts. run() drains the queue of started services, and
 * non-IntentService instances stay in running until stop() or tearDownHost. start() calls
 * startService, run, bindService and run in that order, so a test gets a live, bound service.
 * actions() and last() read what was recorded.
 */
package com.evnetro.Doja.cat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part, for the tests and the start: Robolectric only records the services that the
 * code starts, so run() creates each recorded service of this project as Android would (one
 * instance a class, kept until it stops itself or stop() is called), runs it and lets the main
 * looper run, until nothing is left. A client that binds gets the running service's binder.
 * Also records the service's broadcasts and serves files on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceHost {
	/**
	 * Prefix of every recorded action; actions() cuts exactly its length, so "…broadcast.SAVED"
	 * becomes "SAVED".
	 */
	static final String BROADCAST = "com.evnetro.Doja.cat.AudioCache.broadcast.";
	static final String EXTRA = "com.evnetro.Doja.cat.extra.";

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * One controller per class name, so repeated starts reach the same instance until it is
	 * destroyed.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Shared by all services, so start ids keep rising: the first start in a test gets 1.
	 */
	private int startId;
	private HttpServer server;

	@Before
	public void setUpHost() {
		// DeleteFileTask's background part runs at once; its result still comes through the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		// Intents that carry the DEFAULT category only match a filter that lists it too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A broadcast with any other action never reaches the recorder.
		for (String action : new String[] { "CANCELLED", "DELETED", "ALREADY_IN_CACHE", "DOWNLOADING",
				"DOWNLOADED", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE" }) {
			filter.addAction(BROADCAST + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	/**
	 * LocalBroadcastManager outlives a test: nothing of this one may go on listening.
	 */
	@After
	public void tearDownHost() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		for (ServiceController<? extends Service> controller : running.values()) { controller.destroy(); }
		if (server != null) { server.stop(0); }
	}

	void run() throws Exception {
		// Lets earlier posted work queue its starts before the loop reads them.
		shadowOf(Looper.getMainLooper()).idle();
		// Starts made while handling one intent are recorded and taken by later passes, so the
		// loop ends only when none are left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
			// Each intent gets a new instance that is created, handles it and is destroyed, so
			// nothing is kept between starts.
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			} else {
				ServiceController<? extends Service> controller = running.get(name);
				if (controller == null) {
					controller = Robolectric.buildService(type, intent).create();
					running.put(name, controller);
					// Registered once, at creation, so every later bindService for this component
					// gets this instance's binder.
					shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), controller.get().onBind(intent));
				}
				controller.withIntent(intent).startCommand(0, ++startId);
				// Dropping a self-stopped service makes its next start create a new instance.
				if (shadowOf(controller.get()).isStoppedBySelf()) { stop(type); }
			}
			// Lets posted work, such as AsyncTask results, finish before the next intent.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void stop(Class<? extends Service> type) {
		// The type must be running: otherwise remove returns null and destroy throws
		// NullPointerException.
		running.remove(type.getName()).destroy();
	}

	Intent action(String action) {
		return new Intent(app, AudioCacheService.class).setAction("com.evnetro.Doja.cat.AudioCache.action." + action);
	}

	/**
	 * Starts the service with START and binds to it, as a client does.
	 */
	AudioCacheService start() throws Exception {
		Intent intent = action("START");
		app.startService(intent);
		run();
		// Filled by the connection callback during the run() below.
		final List<AudioCacheService> bound = new ArrayList<>();
		app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder is the one registered in run(), cast to reach the running instance.
				bound.add(((ServiceBinder<AudioCacheService>)binder).getService());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) { }
		}, Context.BIND_AUTO_CREATE);
		run();
		// Throws IndexOutOfBoundsException if no connection was delivered.
		return bound.get(0);
	}

	/**
	 * start(), then the client chooses its cache file.
	 */
	AudioCacheService start(String cacheFile) throws Exception {
		AudioCacheService service = start();
		// The run() after it lets work the switch posted complete before the service is returned.
		service.switchCache(cacheFile, false);
		run();
		return service;
	}

	List<String> actions() {
		List<String> actions = new ArrayList<>();
		// Arrival order, duplicates kept.
		for (Intent intent : broadcasts) { actions.add(intent.getAction().substring(BROADCAST.length())); }
		return actions;
	}

	Intent last(String action) {
		Intent last = null;
		// Keeps scanning so the latest match wins; null if none was recorded.
		for (Intent intent : broadcasts) { if (intent.getAction().equals(BROADCAST + action)) { last = intent; } }
		return last;
	}

	static byte[] audio(String path) {
		// "/a.mp3" gives the 15-character "sound of /a.mp3" repeated, 30000 bytes, different for
		// each path.
		return ("sound of " + path).repeat(2000).getBytes();
	}

	/**
	 * Serves audio(path) as audio/mpeg, a text/html page for a path ending in .html and 404 for
	 * /missing, on loopback; returns the base url.
	 */
	String serve() throws IOException {
		// Port 0 lets the system pick a free port, read back into the returned url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The 404 and .html responses carry this same body.
			byte[] body = audio(path);
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The length is known up front, so the body is sent with a fixed Content-Length.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
