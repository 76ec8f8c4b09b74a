/*
 * Keeps a cache map of audio items keyed by URL and drives separate downloader, saver, loader and
 * updater services, listening for their results as local broadcasts. Each download started here
 * shows a foreground notification and is counted in activeDownloads and pendingUrls. Each counted
 * DOWNLOADED, CANCELLED or ERROR result lowers that count, and at zero the current map is saved if
 * it changed and the notification is removed. Maps are shared by file name through the static
 * cacheMaps registry, which startSaver fills before it starts the saver. saveFileName,
 * loaderFileName and queuedFileName skip a save or load whose name is already running, and hold
 * back a load until a save of the same name ends.
 */
package com.evnetro.Doja.cat;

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

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Set in onCreate; every receiver registration and every broadcast helper below goes through
	 * it, so none of them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Name of the cache file the active map belongs to, set by switchCache. It is the fallback
	 * name for SAVE_CACHE and LOAD_CACHE, and download tags each request with it so the receivers
	 * can tell this map's downloads from others.
	 */
	String currentFileName = "";

	/**
	 * Size argument given to each AudioCacheMap this class constructs, in the field initializer,
	 * onCreate and switchCache.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Each receiver is created and registered in onCreate and unregistered and set to null in
	 * onDestroy, so null means not registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * URLs started by download or reported DOWNLOADING. The set is created on first add and reset
	 * to null whenever it empties, which is why every reader checks for null.
	 */
	private Set<String> pendingUrls;
	/**
	 * Milliseconds since the epoch. lastChangeTime is stamped on every status change and after a
	 * load; lastSaveTime is stamped only on a SAVED result whose name matches saveFileName.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * saveFileName names the save in progress and loaderFileName the load in progress, "" for
	 * none; queuedFileName holds a load that waits for a save of the same name.
	 */
	private String loaderFileName, saveFileName, queuedFileName = "";

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of counted downloads in flight. It is raised once per showForegroundNotification
	 * call, lowered once per counted result, and clamped at zero where the foreground state is
	 * stopped.
	 */
	private int activeDownloads;

	/**
	 * Static, so the map stays registered by name after this instance is gone and getCacheMap can
	 * hand it to others. ConcurrentHashMap accepts no null key or value, which the guards in
	 * registerCacheMap keep out.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Each call counts one more download. Calling startForeground again with the same id replaces
	 * the shown notification instead of adding a second one.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null map removes the entry for that name, and a null or empty name is ignored. The
	 * registry is created on first use.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0) { return; }
		if (cacheMaps == null) { cacheMaps = new ConcurrentHashMap<>(); }
		if (map != null) {
			cacheMaps.put(filename, map);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Stores a flag such as "notfound_cache1" = true in the private "AudioCacheService"
	 * preferences; apply writes it asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come first, because every receiver block below registers through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// notification channel for android O
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id "audio_cache" matches the one in getNotificationBuilder; on Android O
			// and later the notification needs this channel to exist before it is posted.
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already made a map; it is replaced here only if it is null or
		// the EMPTY placeholder. The status broadcaster is then attached, so each status change is
		// sent out as a broadcast.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
		}
		cacheMap.statusListener = statusBroadcaster;

		// Each block checks for null so that a receiver is never registered twice.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evnetro.Doja.cat.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.evnetro.Doja.cat.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.evnetro.Doja.cat.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.evnetro.Doja.cat.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.evnetro.Doja.cat.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evnetro.Doja.cat.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.evnetro.Doja.cat.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.evnetro.Doja.cat.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, intentFilter);
			// No save can be tracked before this receiver exists, so the in-progress name starts
			// empty.
			saveFileName = "";
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evnetro.Doja.cat.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.evnetro.Doja.cat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.evnetro.Doja.cat.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.evnetro.Doja.cat.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, intentFilter);
			loaderFileName = "";
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evnetro.Doja.cat.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.evnetro.Doja.cat.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.evnetro.Doja.cat.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the save, so no result is handled while the service is
		// shutting down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Starts a saver only if something changed since the last SAVED; the map is left
		// registered in cacheMaps under currentFileName for that saver.
		saveCurrentCache();
		// The map may still be reachable through cacheMaps, so its listeners are cleared and it no
		// longer calls back into this service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// After this the getters return their empty defaults.
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START does nothing beyond starting the service. Any other unknown action is ignored, and
		// START_NOT_STICKY means the system does not restart the service by itself after it is
		// killed.
		final String action = intent.getAction();

		if (action.equals("com.evnetro.Doja.cat.AudioCache.action.START")) {

		} else
		if (action.equals("com.evnetro.Doja.cat.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.evnetro.Doja.cat.extra.FILENAME");
			// An empty name falls back to currentFileName; if both are empty, startSaver returns
			// without saving.
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) { fileName = currentFileName; }
			}
			// The extra defaults to false, so a plain SAVE_CACHE saves whether or not anything
			// changed.
			boolean onlyIfChanged = intent.getBooleanExtra("com.evnetro.Doja.cat.extra.ONLY_IF_CHANGED", false);
			if (onlyIfChanged == false || isChangedSinceSave())
			{
				saveCache(fileName);
			}
		} else
		if (action.equals("com.evnetro.Doja.cat.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.evnetro.Doja.cat.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) { fileName = currentFileName; }
			}
			startLoader(fileName);
		} else
		if (action.equals("com.evnetro.Doja.cat.AudioCache.action.SET_ITEM")) {
			String url = intent.getStringExtra("com.evnetro.Doja.cat.extra.FROM_URI");
			// STATUS must exactly name a CacheItem.Status constant, because valueOf accepts
			// nothing else.
			String status = intent.getStringExtra("com.evnetro.Doja.cat.extra.STATUS");
			setStatus(url, CacheItem.Status.valueOf(status));
		} else
		if (action.equals("com.evnetro.Doja.cat.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.evnetro.Doja.cat.extra.FROM_URI");
			// OVERWRITE only bypasses the already-cached check in download, and AUTOPLAY_INTENT is
			// passed on to the downloader unchanged.
			boolean overwrite = intent.getBooleanExtra("com.evnetro.Doja.cat.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.evnetro.Doja.cat.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.evnetro.Doja.cat.extra.AUTOPLAY_INTENT");
			download(url, overwrite, autoplay, autoplayIntent);
		} else
		if (action.equals("com.evnetro.Doja.cat.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.evnetro.Doja.cat.extra.FROM_URI");
			deleteCached(url);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// Built once and reused. Content text and progress stay on the builder between builds,
			// which is why download clears the text before each use.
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

	private void addPendingUrl(String urlString) {
		// ArraySet keeps each URL once, so adding an already pending URL changes nothing.
		if (pendingUrls == null) { pendingUrls = new ArraySet<>(); }
		pendingUrls.add(urlString);
	}

	// returns the part after the last '/' (or '\' if there is none)
	static String getFileNameOnly(String path) {
		if (path == null) {
			return "";
		}
		// Example: "a/b\\c.mp3" has '/' at index 1 and gives "b\\c.mp3"; the backslash is looked
		// for only when there is no slash. A path with no separator is returned unchanged.
		int index = path.lastIndexOf('/');
		if (index < 0) {
			index = path.lastIndexOf('\\');
		}
		if (index >= 0) {
			index++;
			path = path.substring(index);
		}
		return path;
	}

	void broadcastCancelled(String fileName) {
		// Each outgoing broadcast adds CATEGORY_DEFAULT so that it matches filters which, like
		// those in onCreate, require that category.
		Intent intent = new Intent();
		intent.setAction("com.evnetro.Doja.cat.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnetro.Doja.cat.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String uriString, String pathString) {
		Intent intent = new Intent();
		intent.setAction("com.evnetro.Doja.cat.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnetro.Doja.cat.extra.FROM_URI", uriString);
		intent.putExtra("com.evnetro.Doja.cat.extra.TO_PATH", pathString);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String uriString, String pathString) {
		Intent intent = new Intent();
		intent.setAction("com.evnetro.Doja.cat.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnetro.Doja.cat.extra.FROM_URI", uriString);
		intent.putExtra("com.evnetro.Doja.cat.extra.TO_PATH", pathString);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String uriString, String pathString) {
		Intent intent = new Intent();
		intent.setAction("com.evnetro.Doja.cat.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnetro.Doja.cat.extra.FROM_URI", uriString);
		intent.putExtra("com.evnetro.Doja.cat.extra.TO_PATH", pathString);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String uriString, String pathString) {
		Intent intent = new Intent();
		intent.setAction("com.evnetro.Doja.cat.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnetro.Doja.cat.extra.FROM_URI", uriString);
		intent.putExtra("com.evnetro.Doja.cat.extra.TO_PATH", pathString);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.evnetro.Doja.cat.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The FILE extra is set to an empty string, so receivers get "" rather than null.
		intent.putExtra("com.evnetro.Doja.cat.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	// the message is sent in the file extra
	private void broadcastError(String message) {
		Intent intent = new Intent();
		intent.setAction("com.evnetro.Doja.cat.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnetro.Doja.cat.extra.FILE", message);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike the other two error forms, this one puts the text in ERROR_MESSAGE and the URL in
	 * FILE.
	 */
	void broadcastErrorMessage(String uriString, String message) {
		Intent intent = new Intent();
		intent.setAction("com.evnetro.Doja.cat.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnetro.Doja.cat.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.evnetro.Doja.cat.extra.FILE", uriString);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.evnetro.Doja.cat.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evnetro.Doja.cat.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reports deletions that the map carries out itself, as opposed to the ones deleteCached
	 * starts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String uriString, String pathString, boolean deleted) {
			if (deleted == true) {
				broadcastDeleted(uriString, pathString);
			} else {
				broadcastErrorMessage(uriString, getString(R.string.unable_to_delete_file, pathString));
			}
		}
	};

	/**
	 * Must stay declared after deleteListener, because field initializers run in textual order and
	 * an earlier position would pass null. onCreate, switchCache and the loader receiver may
	 * replace it, and onDestroy sets it to null, which is why every accessor checks it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

	private AudioCacheApi.StatusListener statusBroadcaster = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(final String url, final CacheItem.Status newStatus) {
			// Any status change makes isChangedSinceSave true, so the map is saved once downloads finish
			// or the service is destroyed.
			lastChangeTime = System.currentTimeMillis();

			// Sends the status constant's name in STATUS and the URL in FILE, then passes the
			// change on to statusListener if one is set.
			Intent intent = new Intent();
			intent.setAction("com.evnetro.Doja.cat.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.evnetro.Doja.cat.extra.STATUS", newStatus.name());
			intent.putExtra("com.evnetro.Doja.cat.extra.FILE", url);
			broadcastManager.sendBroadcast(intent);

			if (statusListener != null) {
				statusListener.onStatusChanged(url, newStatus);
			}
		}
	};

	private AudioCacheApi.StatusListener statusListener;

	/**
	 * Each accessor returns an empty string, false or CacheItem.empty() once the map has been
	 * cleared by onDestroy.
	 */
	public final String getCachePath() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	public final String getItemPath(String url) {
		if (cacheMap != null) {
			return cacheMap.getPath(url);
		}
		return "";
	}

	public final String getItemUrl(String url) {
		if (cacheMap != null) {
			return cacheMap.getUrl(url);
		}
		return "";
	}

	/**
	 * Tracked means the map holds an entry for the URL. Cached, in isCached, means the entry is
	 * flagged downloaded, whether or not the file still exists.
	 */
	public final boolean isTracked(String url) {
		if (cacheMap != null) {
			return cacheMap.contains(url);
		}
		return false;
	}

	public final boolean isCached(String url) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(url);
		}
		return false;
	}

	public final CacheItem getItem(String url) {
		if (cacheMap != null) {
			return cacheMap.getItem(url);
		}
		return CacheItem.empty();
	}

	/**
	 * Returns false for a null or empty name, no map, or an item not downloaded.
	 * Otherwise it returns true before the file is gone: deletion runs asynchronously and reports
	 * DELETED or ERROR. A file already missing only resets the flags and sends no broadcast.
	 */
	public final boolean deleteCached(final String url) {
		if (cacheMap == null
		|| url == null || url.length() <= 0) {
			return false;
		}

		// Only items flagged downloaded are deleted. An empty stored path still returns true
		// without changing anything.
		if (cacheMap.isDownloaded(url)) {
			final String path = cacheMap.getPath(url);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// The callback runs after execute returns and captures url and path. On
					// success it clears the flag and returns the item to READY before DELETED is
					// sent.
					DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
						public final void onResult(boolean deleted) {
							if (deleted) {
								cacheMap.setDownloaded(url, false);
								cacheMap.setStatus(url, CacheItem.Status.READY);
								broadcastDeleted(url, path);
							} else {
								broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					deleteTask.execute(path);
				} else {
					cacheMap.setDownloaded(url, false);
					cacheMap.setStatus(url, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Same as download with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean queueDownload(final String url) {
		return download(url, false, false, null);
	}

	public final boolean download(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		// A URL already pending returns true at once, so a repeat request neither raises
		// activeDownloads nor starts a second downloader.
		if (isPending(url)) { return true; }
		
		if (cacheMap == null
		|| url == null || url.length() <= 0) {
			return false;
		}

		// A downloaded flag whose file still exists ends here with READY and ALREADY_IN_CACHE. If
		// the flag is set but the file is gone, the code falls through and downloads again.
		if (overwrite == false && cacheMap.isDownloaded(url)) {
			final String path = cacheMap.getPath(url);
			if (new File(path).exists()) {
				cacheMap.setStatus(url, CacheItem.Status.READY);
				broadcastAlreadyInCache(url, path);
				return true;
			}
		}
		
		// Returns false before any status change, so the item keeps its previous state when there
		// is no network.
		if (NetworkUtil.isAvailable() == false) { return false; }

		cacheMap.setStatus(url, CacheItem.Status.QUEUED);
		// Creates the cache directory if needed, so the downloader can write the new path.
		new File(cacheMap.getDirectory()).mkdirs();

		// The new path is stored before the intent is built, and TO_PATH below reads it back from
		// the map.
		final String outputPath = cacheMap.createPath(url);
		cacheMap.setPath(url, outputPath);

		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.evnetro.Doja.cat.extra.FROM_URI", url);
		downloadIntent.putExtra("com.evnetro.Doja.cat.extra.TO_PATH", cacheMap.getPath(url));
		downloadIntent.putExtra("com.evnetro.Doja.cat.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.evnetro.Doja.cat.extra.AUTOPLAY", autoplay);
		downloadIntent.putExtra("com.evnetro.Doja.cat.extra.AUDIO_CACHE_FILENAME", currentFileName);
		downloadIntent.putExtra("com.evnetro.Doja.cat.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) { downloadIntent.putExtra("com.evnetro.Doja.cat.extra.AUTOPLAY_INTENT", autoplayIntent); } // has to be parcelable
		// The downloader is always told not to overwrite; the overwrite argument acts only through
		// the check above.
		downloadIntent.putExtra("com.evnetro.Doja.cat.extra.OVERWRITE", false);
		// A text/html reply is refused, so an HTML error page is not stored as audio.
		ArrayList<String> blockedMimeTypes = new ArrayList<String>();
		blockedMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.evnetro.Doja.cat.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);
		// Clears the file name left on the shared builder by the last PROGRESS update.
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		// The count is raised before the downloader starts, so the result that later lowers it has
		// something to lower.
		showForegroundNotification(notification);
		startService(downloadIntent);

		addPendingUrl(url);

		return true;
	}

	final boolean isPending(String url) {
		return (pendingUrls != null && url != null && pendingUrls.contains(url));
	}

	public final void setItemFlag(String url, boolean value) {
		if (cacheMap != null) { 
			cacheMap.setDownloaded(url, value);
		}
	}

	public final void setStatus(String url, CacheItem.Status status) {
		if (cacheMap != null) { 
			cacheMap.setStatus(url, status);
		}
	}

	public final void setProgress2(String url, int progress) {
		if (cacheMap != null) { 
			cacheMap.setProgress(url, progress);
		}
	}

	public final void setProgressState(String url, int progress, CacheItem.Status status) {
		if (cacheMap != null) { 
			cacheMap.setProgressAndStatus(url, progress, status);
		}
	}

	/**
	 * Saves whatever the change stamps say, unlike saveCurrentCache, which checks
	 * isChangedSinceSave first.
	 */
	final void saveCache(String fileName) {
		startSaver(fileName, cacheMap);
	}

	private void saveCurrentCache() {
		if (isChangedSinceSave()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	private void startSaver(String fileName, AudioCacheMap cacheMap) {
		if (fileName == null || fileName.length() <= 0 || cacheMap == null) { return; }
		// A save of the same name that is already running is not started again.
		if (fileName.equals(saveFileName)) { return; }

		Intent intent = new Intent(this, AudioCacheSaver.class);

		// Registers the map under the target name before the saver starts, so getCacheMap can find
		// it by that name.
		AudioCacheService.registerCacheMap(fileName, cacheMap);

		intent.putExtra("com.evnetro.Doja.cat.extra.FILENAME", fileName);

		// Set before the saver starts, so the saver receiver accepts a result carrying this name.
		saveFileName = fileName;
		ContextCompat.startForegroundService(this, intent);
	}

	final void switchCache(final String fileName, boolean suspendSave) {
		// With no registered map, a fresh empty map is registered under the name and filled by a
		// loader. In that case the old map is not merged.
		AudioCacheMap newCache = AudioCacheService.getCacheMap(fileName);
		if (newCache == null) {
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusBroadcaster;
			AudioCacheService.registerCacheMap(fileName, cacheMap);
			startLoader(fileName);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusBroadcaster;
			// With suspendSave, the current map's entries are merged into the registered one
			// before the current map is replaced.
			if (suspendSave) {
				if (cacheMap != null && newCache != cacheMap) {
					newCache.merge(cacheMap);
				}
			}
			cacheMap = newCache;
		}
		// Set on both paths, so later downloads and saves use the new name.
		currentFileName = fileName;
	}

	/**
	 * A load already running for the same name is not restarted. loaderFileName is cleared when
	 * that load reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. A load of a name whose save is
	 * running is queued and started when that save ends.
	 */
	final void startLoader(String fileName) {
		if (fileName == null || fileName.length() <= 0) { return; }
		if (fileName.equals(loaderFileName)) { return; }
		// A load is deferred while a save of the same name is running, and the saver receiver
		// starts it when that save ends.
		if (fileName.equals(saveFileName)) { queuedFileName = fileName; return; }

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.evnetro.Doja.cat.extra.FILENAME", fileName);
		loaderFileName = fileName;
		startService(intent);
		// A direct start also uses up a matching queued request, so it does not run a second time.
		if (fileName.equals(queuedFileName)) { queuedFileName = ""; }
	}

	public static AudioCacheMap getCacheMap(String fileName) {
		// Returns null for an empty name, an empty registry or an unregistered name.
		if (fileName == null || fileName.length() <= 0) { return null; }
		if (cacheMaps == null) { return null; }
		return cacheMaps.get(fileName);
	}

	private boolean isChangedSinceSave() {
		// Example: a change stamped at 1000 and a save at 900 gives true; a SAVED at 1200 gives
		// false until the next status change.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Handles the five FileDownloader results in sequence. Each branch checks the URL first and
	 * ignores results that are neither tagged with currentFileName nor about a URL already in the
	 * current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String receivedAction = intent.getAction();

			String fileName = intent.getStringExtra("com.evnetro.Doja.cat.extra.AUDIO_CACHE_FILENAME");
			// Compares against the AUDIO_CACHE_FILENAME tag that download put on the request. A
			// download started under another cache name counts as not own.
			boolean ownDownload = (fileName != null && fileName.equals(currentFileName));

			if ("com.evnetro.Doja.cat.FileDownloader.broadcast.DOWNLOADING".equals(receivedAction)) {
				final String url = intent.getStringExtra("com.evnetro.Doja.cat.extra.FROM_URI");
				if (url == null || url.length() <= 0) { return; }
				if (ownDownload == false && cacheMap.contains(url) == false) { return; }
				final String path = intent.getStringExtra("com.evnetro.Doja.cat.extra.TO_PATH");

				// Also marks the URL pending, so a download started elsewhere for a tracked URL is
				// later counted here as well.
				cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);

				// mark this url as pending
				addPendingUrl(url);

				broadcastDownloading(url, path);
			}

			if ("com.evnetro.Doja.cat.FileDownloader.broadcast.DOWNLOADED".equals(receivedAction)) {
				final String url = intent.getStringExtra("com.evnetro.Doja.cat.extra.FROM_URI");
				if (url == null || url.length() <= 0) { return; }
				if (ownDownload == true || cacheMap.contains(url) == true) {
					final String path = intent.getStringExtra("com.evnetro.Doja.cat.extra.TO_PATH");

					// count this download
					boolean countThis = (ownDownload == true || isPending(url));

					// Sets the downloaded flag before the status, so a listener reacting to
					// DOWNLOADED already sees the flag.
					cacheMap.setDownloaded(url, true);
					cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

					final boolean autoplay = intent.getBooleanExtra("com.evnetro.Doja.cat.extra.AUTOPLAY", false);
					// The autoplay PendingIntent is sent only when AUTOPLAY is true; an intent
					// that was cancelled is ignored.
					if (autoplay == true) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.evnetro.Doja.cat.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) { /* */ }
						}
					}

					// countThis was read before this removal, because once the URL is removed
					// isPending would report false.
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) { pendingUrls = null; }
					}

					broadcastDownloaded(url, path);

					// Example: two downloads give a count of 2. The first result lowers it to 1
					// and nothing else happens; the second lowers it to 0, saves the map if it
					// changed and removes the notification.
					if (countThis == true) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}

				// forward to the updater if it's about a different cache file
				if (ownDownload == false) {
					// Results for another cache name are passed to the updater only when the
					// result carries both that name and a target path.
					if (fileName == null || fileName.isEmpty()) { return; }
					final String pathString = intent.getStringExtra("com.evnetro.Doja.cat.extra.TO_PATH");
					if (pathString == null || pathString.isEmpty()) { return; }

					Intent updaterIntent = new Intent("com.evnetro.Doja.cat.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					// Copies every original extra, including AUTOPLAY and AUTOPLAY_INTENT, then
					// adds the URL as KEY and the path as PATH.
					updaterIntent.putExtras(intent.getExtras());
					updaterIntent.putExtra("com.evnetro.Doja.cat.extra.AUDIO_CACHE_FILENAME", fileName);
					updaterIntent.putExtra("com.evnetro.Doja.cat.extra.KEY", url);
					updaterIntent.putExtra("com.evnetro.Doja.cat.extra.PATH", pathString);

					ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
				}
			}

			if ("com.evnetro.Doja.cat.FileDownloader.broadcast.PROGRESS".equals(receivedAction)) {
				final String url = intent.getStringExtra("com.evnetro.Doja.cat.extra.FROM_URI");
				if (url == null || url.length() <= 0) { return; }
				if (ownDownload == false && cacheMap.contains(url) == false) { return; }
				// Both byte counts default to 0 and are cast to int for the progress bar, so they
				// are expected to fit in the int range.
				final long downloaded = intent.getLongExtra("com.evnetro.Doja.cat.extra.PROGRESS_BYTES", 0);
				final long total = intent.getLongExtra("com.evnetro.Doja.cat.extra.TOTAL_BYTES", 0);
				final String path = intent.getStringExtra("com.evnetro.Doja.cat.extra.TO_PATH");

				// The notification shows only the file name, so "/x/y/song.mp3" is shown as
				// "song.mp3".
				final String item = path != null ? getFileNameOnly(path) : "";

				Notification notification = getNotificationBuilder()
					.setContentText(item)
					.setProgress((int)total, (int)downloaded, false)
					.build();
				// Posting with the foreground id updates the shown notification in place.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}

			if ("com.evnetro.Doja.cat.FileDownloader.broadcast.CANCELLED".equals(receivedAction)) {
				final String url = intent.getStringExtra("com.evnetro.Doja.cat.extra.FROM_URI");
				if (url == null || url.length() <= 0) { return; }
				if (ownDownload == false && cacheMap.contains(url) == false) { return; }

				// The status changes for any tracked URL, but only own or pending downloads lower
				// the count.
				cacheMap.setStatus(url, CacheItem.Status.CANCELLED);

				if (ownDownload == true || isPending(url)) {
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) { pendingUrls = null; }
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}

			if ("com.evnetro.Doja.cat.FileDownloader.broadcast.ERROR".equals(receivedAction)) {
				final String url = intent.getStringExtra("com.evnetro.Doja.cat.extra.FROM_URI");
				if (url == null || url.length() <= 0) { return; }
				if (ownDownload == false && cacheMap.contains(url) == false) { return; }

				cacheMap.setStatus(url, CacheItem.Status.ERROR);

				final String message = intent.getStringExtra("com.evnetro.Doja.cat.extra.ERROR_MESSAGE");
				// A non-empty ERROR_MESSAGE is sent in the FILE extra; otherwise the plain error
				// with an empty FILE is sent.
				if (message != null && message.length() > 0) {
					broadcastError(message);
				} else {
					broadcastError();
				}

				if (ownDownload == true || isPending(url)) {
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) { pendingUrls = null; }
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}

			}
		}
	}

	/**
	 * Only a result whose name equals saveFileName is handled. Each of the three outcomes clears
	 * saveFileName and starts any load that was held back for that save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String receivedAction = intent.getAction();

			if ("com.evnetro.Doja.cat.AudioCacheSaver.broadcast.SAVED".equals(receivedAction)) {
				String fileName = intent.getStringExtra("com.evnetro.Doja.cat.extra.FILENAME");
				// A SAVED result for a name that is not in progress, for example after onDestroy
				// cleared it, leaves lastSaveTime unchanged.
				if (fileName != null && fileName.equals(saveFileName)) {
					// Makes isChangedSinceSave false until the next status change.
					lastSaveTime = System.currentTimeMillis();

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.evnetro.Doja.cat.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.evnetro.Doja.cat.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					saveFileName = "";
					// startLoader clears queuedFileName itself when it starts; the reset here also
					// covers a load it declined to start.
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			if ("com.evnetro.Doja.cat.AudioCacheSaver.broadcast.CANCELLED".equals(receivedAction)) {
				String fileName = intent.getStringExtra("com.evnetro.Doja.cat.extra.FILENAME");
				if (fileName != null && fileName.equals(saveFileName)) {
					broadcastCancelled(fileName);
					saveFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			if ("com.evnetro.Doja.cat.AudioCacheSaver.broadcast.ERROR".equals(receivedAction)) {
				String fileName = intent.getStringExtra("com.evnetro.Doja.cat.extra.FILENAME");
				if (fileName != null && fileName.equals(saveFileName)) {
					broadcastError();
					saveFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * A LOADED result either merges a loaded map into the current one or, for the current name,
	 * makes the loaded map current; every other result only clears loaderFileName for the matching
	 * name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String receivedAction = intent.getAction();

			if ("com.evnetro.Doja.cat.AudioCacheLoader.broadcast.LOADED".equals(receivedAction)) {
				String fileName = intent.getStringExtra("com.evnetro.Doja.cat.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// In the merge-and-delete path the loaded map becomes current: the current map
					// is merged into it and it is registered under currentFileName, while its own
					// file and registry entry are removed.
					boolean mergeAndDelete = intent.getBooleanExtra("com.evnetro.Doja.cat.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete == true) {

						boolean deleted = false;

						// only if not the current file
						if (fileName.equals(currentFileName) == false) {
							AudioCacheMap newMap = AudioCacheService.getCacheMap(fileName);
							if (newMap != null) {
								newMap.deleteListener = deleteListener;
								newMap.statusListener = statusBroadcaster;
								if (newMap != cacheMap && cacheMap != null) {
									newMap.merge(cacheMap);
								}
								cacheMap = newMap;

								// register the new map
								AudioCacheService.registerCacheMap(currentFileName, cacheMap);

								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = getFileStreamPath(fileName);
								final String filePathString = file.getAbsolutePath();
								if (file.exists()) {
									DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
										public final void onResult(boolean success) {
											// the result is not used
										}
									});
									deleteTask.execute(filePathString);
								}
								// Marks the merged name not found, so the same name can be told
								// apart later.
								AudioCacheService.markNotFound(AudioCacheService.this, fileName);

								// remove the loaded map
								if (cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								deleted = true;
							}
						}

						if (deleted == true) {
							// Stamping a change makes isChangedSinceSave true, so the next save
							// writes the merged map under currentFileName.
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(fileName);
						}
					}
					else {
						// A plain load takes effect only for the current name. It goes through
						// switchCache with suspendSave, so the entries gathered while it ran are
						// merged in. A load for another name only clears loaderFileName.
						if (fileName.equals(currentFileName)) {
							switchCache(fileName, true);
							if (fileName.equals(queuedFileName)) { queuedFileName = ""; }
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(fileName);

							loaderFileName = "";
						} else if (fileName.equals(loaderFileName)) {
							loaderFileName = "";
						}
					}
				}
			}
			if ("com.evnetro.Doja.cat.AudioCacheLoader.broadcast.CANCELLED".equals(receivedAction)) {
				String fileName = intent.getStringExtra("com.evnetro.Doja.cat.extra.FILENAME");
				if (fileName != null && fileName.equals(loaderFileName)) {
					broadcastCancelled(fileName);
					loaderFileName = "";
				}
			}
			// A merge-and-delete file that is not found is only recorded in preferences. A plain
			// load reports an error when it was the load in progress.
			if ("com.evnetro.Doja.cat.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(receivedAction)) {
				String fileName = intent.getStringExtra("com.evnetro.Doja.cat.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.evnetro.Doja.cat.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete == true) {
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loaderFileName)) {
						broadcastError();
						loaderFileName = "";
					}
				}
			}
			if ("com.evnetro.Doja.cat.AudioCacheLoader.broadcast.ERROR".equals(receivedAction)) {
				String fileName = intent.getStringExtra("com.evnetro.Doja.cat.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.evnetro.Doja.cat.extra.MERGE_AND_DELETE", false);
				// Errors from a merge-and-delete load are ignored; a plain load clears
				// loaderFileName and reports an error.
				if (mergeAndDelete == false) {
					if (fileName != null && fileName.equals(loaderFileName)) {
						broadcastError();
						loaderFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the updater's results for downloads forwarded from FileDownloaderReceiver; here KEY
	 * carries the URL and PATH the file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String receivedAction = intent.getAction();

			if ("com.evnetro.Doja.cat.AudioCacheUpdater.broadcast.SAVED".equals(receivedAction)) {
				final String uriString = intent.getStringExtra("com.evnetro.Doja.cat.extra.KEY");
				if (uriString == null || uriString.length() <= 0) { return; }
				final String pathString = intent.getStringExtra("com.evnetro.Doja.cat.extra.PATH");

				// count this download
				boolean countThis = isPending(uriString);

				final boolean autoplay = intent.getBooleanExtra("com.evnetro.Doja.cat.extra.AUTOPLAY", false);
				if (autoplay == true) {
					final PendingIntent autoplayIntent = intent.getParcelableExtra("com.evnetro.Doja.cat.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) { /* */ }
					}
				}

				// A pending URL is removed and counted. A URL that is not pending still gets
				// DOWNLOADED sent but does not change the count.
				if (isPending(uriString) == true) {
					if (pendingUrls != null) {
						pendingUrls.remove(uriString);
						if (pendingUrls.isEmpty()) { pendingUrls = null; }
					}

					broadcastDownloaded(uriString, pathString);

					if (countThis == true) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				} else {
					broadcastDownloaded(uriString, pathString);
				}
			}
			if ("com.evnetro.Doja.cat.AudioCacheUpdater.broadcast.CANCELLED".equals(receivedAction)) {
				final String uriString = intent.getStringExtra("com.evnetro.Doja.cat.extra.KEY");
				if (uriString == null || uriString.length() <= 0) { return; }

				// count this download
				boolean countThis = isPending(uriString);

				// Only pending URLs affect the count, and this result sends no broadcast of its
				// own.
				if (countThis == true) {
					if (pendingUrls != null) {
						pendingUrls.remove(uriString);
						if (pendingUrls.isEmpty()) { pendingUrls = null; }
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
			if ("com.evnetro.Doja.cat.AudioCacheUpdater.broadcast.ERROR".equals(receivedAction)) {
				final String uriString = intent.getStringExtra("com.evnetro.Doja.cat.extra.KEY");
				if (uriString == null || uriString.length() <= 0) { return; }

				// count this download
				boolean countThis = isPending(uriString);

				// Handled like CANCELLED: the URL is dropped from pendingUrls and counted, and no
				// error is broadcast.
				if (countThis == true) {
					if (pendingUrls != null) {
						pendingUrls.remove(uriString);
						if (pendingUrls.isEmpty()) { pendingUrls = null; }
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}
}
