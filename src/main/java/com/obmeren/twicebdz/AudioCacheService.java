package com.obmeren.twicebdz;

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

/**
 * Public calls act on the current map only and fall back to neutral results when it is null, which
 * is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheController {

	/**
	 * Optional second receiver of status changes; when null, changes are only broadcast.
	 */
	private CacheController.StatusListener listener;

	/**
	 * Turns delete results reported by an AudioCacheMap into a DELETED broadcast or an ERROR
	 * broadcast carrying a formatted message. Every map that becomes current gets this listener.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String fileName, String path, boolean deleted) {
			if (deleted) {
				AudioCacheService.this.broadcastDeleted(fileName, path);
			} else {
				AudioCacheService.this.broadcastErrorMessage(fileName,
						AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Attached to every map that becomes current, so every status change in it is broadcast as
	 * STATUS_CHANGE, with the state sent as its enum name.
	 */
	private CacheController.StatusListener cacheListener= new CacheController.StatusListener() {
		@Override
		public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
			// Stamping the change time here is what makes hasChangedSinceSave true, so the next
			// saveCurrentIfChanged writes the map.
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.example.twicebdz.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.twicebdz.extra.STATUS", status.name());
			intent.putExtra("com.example.twicebdz.extra.FILE", fileName);
			broadcastManager.sendBroadcast(intent);

			if (listener != null) {
				listener.onStatusChanged(fileName, status);
			}
		}
	};

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Map for currentFile. It is replaced by setCurrentFile and by the loader's merge branch, and
	 * set to null in onDestroy.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	/**
	 * Static, so it is shared by every instance of the service and keyed by cache file name. It
	 * stays null until the first putCacheMap. The saver intent carries only the file name and
	 * timestamp, so the map has to be registered here before the save starts.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * An empty string means no file is active yet; setActiveFile treats that as the first
	 * activation.
	 */
	private String currentFile = "";
	private String queuedFile = "";
	/**
	 * savingFile and loadingFile hold the name of the save or load in flight and go back to ""
	 * when it ends. onCreate and onDestroy also reset them when the matching receiver is
	 * registered or removed.
	 */
	private String savingFile;
	private String loadingFile;
	
	/**
	 * Both are epoch milliseconds and start at 0, so a new instance reports no unsaved change
	 * until a status change arrives.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts downloads that raised the foreground notification. Every finishing path decrements
	 * it, clamps it at 0, and at 0 saves and leaves the foreground.
	 */
	private int activeDownloads;

	/**
	 * URIs of downloads under way. The set is reset to null whenever it empties, so every reader
	 * checks for null first.
	 */
	private Set<String> pendingDownloads;

	LocalBroadcastManager broadcastManager;

	/**
	 * Empty or null names are ignored, and a null map removes the name's entry. For example,
	 * putCacheMap("a", null) on a fresh service creates an empty registry and removes nothing.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(fileName, cacheMap);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, or before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		}
		return null;
	}

	/**
	 * Used when the last download ends and in onDestroy, so an unchanged map is not rewritten.
	 */
	private void saveCurrentIfChanged() {
		if (hasChangedSinceSave()) {
			startSaving(currentFile, cacheMap);
		}
	}

	/**
	 * Stores a "notfound_" + name flag in the "AudioCacheService" preferences. preloadFile reads
	 * the flag to skip that file, and this class never clears it. apply writes the change
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * A second request for the file already being saved is dropped. A request for another file
	 * replaces savingFile, so the saver receiver then ignores the earlier file's result. The
	 * timestamp is the start time that SAVED later returns as lastSaveTime.
	 */
	private void startSaving(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null) {
			if (!fileName.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(fileName, cacheMap);
				intent.putExtra("com.example.twicebdz.extra.FILENAME", fileName);
				intent.putExtra("com.example.twicebdz.extra.TIMESTAMP", System.currentTimeMillis());
				savingFile = fileName;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * With no registered map for the name, a fresh empty map becomes current, is registered and is
	 * filled by an asynchronous load. Otherwise the registered map is adopted and gets this
	 * service's listeners so its changes are broadcast. With mergeAndDelete set, the previously
	 * current map is first passed to merge on the adopted one.
	 */
	private void setCurrentFile(String fileName, boolean mergeAndDelete) {
		AudioCacheMap cacheMap = getCacheMap(fileName);
		if (cacheMap == null) {
			this.cacheMap = new AudioCacheMap(mapListener);
			this.cacheMap.statusListener = cacheListener;
			putCacheMap(fileName, this.cacheMap);
			loadFile(fileName);
		} else {
			cacheMap.deleteListener = mapListener;
			cacheMap.statusListener = cacheListener;
			if (mergeAndDelete) {
				if (this.cacheMap != null && cacheMap != this.cacheMap) {
					cacheMap.merge(this.cacheMap);
				}
			}
			this.cacheMap = cacheMap;
		}
		currentFile = fileName;
	}

	/**
	 * Example: a change at 1000 ms after a save that started at 900 ms gives 1000 > 900, so true.
	 * If the save started at 1200 ms, the result is false.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused; callers change only the content text and progress. The "audio_cache"
	 * channel id matches the channel that onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache")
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

	private void saveFile(String fileName) {
		// The current file uses the live map, and any other file uses its registered map. A null
		// map makes startSaving do nothing.
		startSaving(fileName, currentFile.equals(fileName) ? cacheMap : getCacheMap(fileName));
	}

	/**
	 * ArraySet ignores duplicates, so adding a URI that is already present leaves the set
	 * unchanged.
	 */
	private void addPendingDownload(String fileName) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fileName);
	}

	/**
	 * Carries an empty FILE extra because this error is not tied to a cache file.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.twicebdz.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.twicebdz.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	// AudioCache specific
	final void loadFile(String fileName) {
		// A repeat request for the file already loading is dropped. The plain load's result is
		// handled by AudioCacheLoaderReceiver, which applies it only if the file is still current.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.example.twicebdz.extra.FILENAME", fileName);
			loadingFile = fileName;
			startService(intent);
			// A direct load satisfies any queued load of the same file, so the queue entry is
			// cleared.
			if (fileName.equals(queuedFile)) {
				queuedFile = "";
			}
		}
	}

	// AudioCache specific
	public final void setProgress(String fileName, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fileName, progress);
		}
	}

	// AudioCache specific
	public final void setStatus(String fileName, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fileName, status);
		}
	}

	// AudioCache specific
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.twicebdz.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.twicebdz.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.twicebdz.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	// AudioCache specific
	public final void setAvailable(String fileName, boolean available) {
		if (cacheMap != null) {
			cacheMap.setAvailable(fileName, available);
		}
	}

	// AudioCache specific
	public final boolean download(String fromUri, boolean reload, boolean autoplay, PendingIntent onDownloaded) {
		// Returns true when the URI is already pending, so no second download starts. It also
		// returns true when the entry is cached and its file still exists, or when a new download
		// starts. It returns false for a null map, an empty URI or unavailable storage. A cached
		// entry whose file is missing falls through to a fresh download, and reload skips the
		// cache check entirely.
		if (isPendingDownload(fromUri)) {
			return true;
		}

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (!reload && cacheMap.isInCache(fromUri)) {
				// Broadcast path indicating already been downloaded!
				String toPath = cacheMap.getFilePath(fromUri);
				// The map can say cached while the file is gone, so the disk is checked before the
				// file is reported as ready.
				if ((new File(toPath)).exists()) {
					cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.example.twicebdz.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.example.twicebdz.extra.FROM_URI", fromUri);
					intent.putExtra("com.example.twicebdz.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}

			if (CacheSettings.isStorageAvailable()) {
				NotificationCompat.Builder builder = getNotificationBuilder();
				builder.setContentText("");
				Notification notification = builder.build();
				// Incremented before startForeground; the DOWNLOADED, CANCELLED and ERROR handlers
				// undo it.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);

				cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

				// Ensure cache directory exists!
				File cacheDir = new File(cacheMap.getCacheDir());
				// mkdirs returns false when the directory already exists, and the result is not
				// needed.
				cacheDir.mkdirs();

				// The path is stored in the map first, so TO_PATH below is read back from the map.
				String toPath = cacheMap.makeFilePath(fromUri);
				cacheMap.setFilePath(fromUri, toPath);

				// Start file download via FileDownloader service.
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.example.twicebdz.extra.FROM_URI", fromUri);
				intent.putExtra("com.example.twicebdz.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				intent.putExtra("com.example.twicebdz.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.example.twicebdz.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache file active at request time.
				// FileDownloaderReceiver compares this tag with currentFile when results arrive,
				// which may differ by then.
				intent.putExtra("com.example.twicebdz.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.example.twicebdz.extra.TIMESTAMP", System.currentTimeMillis());
				if (onDownloaded != null) {
					intent.putExtra("com.example.twicebdz.extra.AUTOPLAY_INTENT", onDownloaded);
				}
				// Always false; reload only decides whether the cache check above is skipped.
				intent.putExtra("com.example.twicebdz.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.example.twicebdz.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);

				// Recorded after the service starts, so later calls for the same URI return true
				// at the top.
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.twicebdz.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.twicebdz.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.twicebdz.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	// AudioCache specific
	public final void preloadFile(String fileName) {
		// Skips files flagged as not found and the current file. The load runs with
		// MERGE_AND_DELETE, so its result takes the loader receiver's merge branch. loadingFile is
		// not set, so a concurrent loadFile is not blocked.
		if (fileName.length() > 0) {
			boolean notfound = false;
			if (fileName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					notfound = prefs.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!notfound) {
				if (!fileName.equals(currentFile)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.example.twicebdz.extra.FILENAME", fileName);
					intent.putExtra("com.example.twicebdz.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	final void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.example.twicebdz.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.twicebdz.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.example.twicebdz.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	// AudioCache specific
	public final void setActiveFile(String fileName) {
		// Nothing happens when the file is already current. With an active current file, that
		// file's map is registered and saved before switching without a merge. On first
		// activation, the map built so far is merged into the newly adopted one. A null cacheMap
		// goes straight to a plain switch.
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFile)) {
					return;
				}
				if (currentFile != null && currentFile.length() > 0) {
					putCacheMap(currentFile, cacheMap);
					saveFile(currentFile);
				} else {
					setCurrentFile(fileName, true);
					return;
				}
			}
			setCurrentFile(fileName, false);
		}
	}

	final boolean isPendingDownload(String fileName) {
		// Null-safe on both the set and the name, so callers need no checks.
		return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
	}

	// AudioCache specific
	public final boolean downloadFile(String fromUri) {
		// Does not reload, autoplay or notify, and returns download's result.
		return download(fromUri, false, false, null);
	}

	// AudioCache specific
	public final void cancelDownload(String fromUri) {
		// A cancel request is sent only for QUEUED or DOWNLOADING entries. The status change and
		// the counter update happen when the downloader broadcasts CANCELLED.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = cacheMap.getStatus(fromUri);
			if (status == CacheItem.CacheState.QUEUED ||
						status == CacheItem.CacheState.DOWNLOADING) {

				// Cancel in-progress download via FileDownloader service
				Intent intent = new Intent("com.example.twicebdz.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.example.twicebdz.extra.FROM_URI", fromUri);
				intent.putExtra("com.example.twicebdz.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.example.twicebdz.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	// AudioCache specific
	public final boolean deleteCachedFile(String fromUri) {
		// Returns true for any entry the map holds, even one with an empty path. It returns false
		// for a null map, an empty URI, unavailable storage or an entry not in the cache. An
		// existing file is deleted off the calling thread, and the map changes in the callback. A
		// file already gone is marked unavailable at once, without a broadcast.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// Execute FileDeleter in separate task to avoid blocking UI
			if (CacheSettings.isStorageAvailable()) {
				if (cacheMap.isInCache(fromUri)) {
					final String fileName = fromUri;
					final String path = cacheMap.getFilePath(fileName);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							(new FileDeleter(new FileDeleter.DeleteCallback() {
								@Override
								public void onDeleted(boolean deleted) {
									if (deleted) {
										cacheMap.setAvailable(fileName, false);
										cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
										broadcastDeleted(fileName, path);
									} else {
										broadcastErrorMessage(fileName,
												getString(R.string.unable_to_delete_file, path));
									}
								}
							})).execute(path);
							return true;
						} else {
							cacheMap.setAvailable(fileName, false);
							cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets where playback of the track resumes; AudioService keeps the position of cached tracks.
	 */
	public final void resetPosition(String fromUri, int position) {
		// Ignored when there is no map or the URI is null.
		if (cacheMap != null && fromUri != null) {
			cacheMap.setPosition(fromUri, position);
		}
	}

	// AudioCache specific
	public final CacheItem getCacheItem(String fileName) {
		if (cacheMap != null) {
			return cacheMap.getCacheItem(fileName);
		}
		// Dummy cache item
		return CacheItem.empty();
	}

	/**
	 * Unlike isInCache, this passes straight to hasFile; both return false without a map.
	 */
	public final boolean hasFile(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.hasFile(fromUri);
		}
		return false;
	}

	// AudioCache specific
	public final boolean isInCache(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isInCache(fromUri);
		}
		return false;
	}

	// AudioCache specific
	public final String getFilePath(String fromUri) {
		// Returns "" instead of null when there is no map, so callers can test with length.
		if (cacheMap != null) {
			return cacheMap.getFilePath(fromUri);
		}
		return "";
	}

	// AudioCache specific
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.twicebdz.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.twicebdz.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	// AudioCache specific
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.twicebdz.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.twicebdz.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each bind gets a new binder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Receivers are created and registered only if they are still null, so a second onCreate on
	 * the same instance registers nothing twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist only on Android O and later, where a notification needs its channel
		// before startForeground uses it. Low importance without lights, vibration or badge keeps
		// download progress quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Swaps a null map or the EMPTY instance for a fresh map before the status listener is
		// attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = cacheListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.twicebdz.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.twicebdz.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.twicebdz.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.twicebdz.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.twicebdz.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}


		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.twicebdz.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.twicebdz.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.twicebdz.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// A save that was running before this registration cannot be matched, so
				// savingFile restarts empty.
				savingFile = "";
			}
		}


		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.twicebdz.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.twicebdz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.twicebdz.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.twicebdz.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// A load that was running before this registration cannot be matched, so
				// loadingFile restarts empty.
				loadingFile = "";
			}
		}


		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.twicebdz.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.twicebdz.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.twicebdz.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrentIfChanged();
		if (cacheMap != null) {
			// Detaching the listeners stops a map still held in the registry from calling into the
			// destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		if (action.equals("com.example.twicebdz.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.example.twicebdz.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.example.twicebdz.extra.FILENAME");
			String currentFile = this.currentFile;
			// A save or load request without a file name falls back to the current file. If both
			// are empty, saveFile and loadFile do nothing.
			if (fileName == null || fileName.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					fileName = currentFile;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.twicebdz.extra.ONLY_IF_CHANGED", false);
			// Example: with ONLY_IF_CHANGED set, lastChangeTime 500 and lastSaveTime 700, nothing
			// is saved. Without the flag, the save always runs.
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveFile(fileName);
			}
		} else if (action.equals("com.example.twicebdz.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.example.twicebdz.extra.FILENAME");
			String currentFile = this.currentFile;
			if (fileName == null || fileName.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					fileName = currentFile;
				}
			}
			loadFile(fileName);
		} else if (action.equals("com.example.twicebdz.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.example.twicebdz.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.example.twicebdz.extra.FROM_URI");
			// The OVERWRITE extra becomes download's reload flag.
			boolean reload = intent.getBooleanExtra("com.example.twicebdz.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.twicebdz.extra.AUTOPLAY", false);
			PendingIntent onDownloaded = intent.getParcelableExtra("com.example.twicebdz.extra.AUTOPLAY_INTENT");
			download(fromUri, reload, autoplay, onDownloaded);
		} else if (action.equals("com.example.twicebdz.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.example.twicebdz.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		// START_NOT_STICKY tells the system not to recreate the service after it is killed unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Downloader results are acted on only when the download was tagged with the current cache
	 * file, or when the current map knows the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String key = intent.getStringExtra("com.example.twicebdz.extra.AUDIO_CACHE_FILENAME");
			// Example: tag "a" with currentFile "a" gives true. Tag "b" is handled only if
			// cacheMap.hasFile(fromUri) is true.
			boolean isCurrentFile = key != null && key.equals(AudioCacheService.this.currentFile);

			if ("com.example.twicebdz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.twicebdz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.hasFile(fromUri)) {
						String toPath = intent.getStringExtra("com.example.twicebdz.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

						// Adds the URI to the pending set; for downloads started through
						// download() it is already there and nothing changes.
						addPendingDownload(fromUri);

						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.example.twicebdz.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.example.twicebdz.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.example.twicebdz.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}


			if ("com.example.twicebdz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.twicebdz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.hasFile(fromUri)) {
						String toPath = intent.getStringExtra("com.example.twicebdz.extra.TO_PATH");
						cacheMap.setAvailable(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						// Play now
						boolean autoplay = intent.getBooleanExtra("com.example.twicebdz.extra.AUTOPLAY", false);
						// The autoplay callback goes out after the map is updated. A cancelled
						// PendingIntent is ignored.
						if (autoplay) {
							PendingIntent onDownloaded = intent.getParcelableExtra("com.example.twicebdz.extra.AUTOPLAY_INTENT");
							if (onDownloaded != null) {
								try {
									onDownloaded.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Read before the URI is removed below, because removing it makes
						// isPendingDownload false.
						boolean doUpdateNotification = isCurrentFile || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);

						// The notification counter is only touched for downloads this service
						// counted. When the last one ends, the map is saved and
						// stopForeground(true) also removes the notification.
						if (doUpdateNotification) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}

					} else if (!isCurrentFile) {
						// For files of another cache map that the current one doesn't hold, let
						// AudioCacheUpdater record the download.
						String fileName = intent.getStringExtra("com.example.twicebdz.extra.AUDIO_CACHE_FILENAME");
						String filePath = intent.getStringExtra("com.example.twicebdz.extra.TO_PATH");
						// The updater is asked only when the cache file name, the URI and the path
						// are all non-empty.
						if (fileName != null && fileName.length() > 0 &&
								fromUri != null && fromUri.length() > 0 &&
								filePath != null && filePath.length() > 0) {
							Intent updaterIntent = new Intent("com.example.twicebdz.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copies every downloader extra, including AUTOPLAY and
								// AUTOPLAY_INTENT, onto the updater request.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.example.twicebdz.extra.AUDIO_CACHE_FILENAME", fileName);
							updaterIntent.putExtra("com.example.twicebdz.extra.KEY", fromUri);
							updaterIntent.putExtra("com.example.twicebdz.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}


			// The notification text is the path's last segment, cut at '/' or else at '\\'. For
			// example, "/data/cache/a.mp3" gives "a.mp3", and a path without separators is used
			// whole.
			if ("com.example.twicebdz.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.twicebdz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.hasFile(fromUri)) {
						long current = intent.getLongExtra("com.example.twicebdz.extra.PROGRESS_BYTES", 0L);
						long total = intent.getLongExtra("com.example.twicebdz.extra.TOTAL_BYTES", 0L);
						String filePath = intent.getStringExtra("com.example.twicebdz.extra.TO_PATH");
						String fileName = "";
						if (filePath != null) {
							int pos = filePath.lastIndexOf('/');
							if (pos < 0) {
								pos = filePath.lastIndexOf('\\');
							}
							if (pos >= 0) {
								fileName = filePath.substring(pos + 1);
							} else {
								fileName = filePath;
							}
						}
						NotificationCompat.Builder builder = getNotificationBuilder();
						builder.setContentText(fileName);
						builder.setProgress((int) total, (int) current, false);
						Notification notification = builder.build();

						// Reusing the foreground notification's id updates that notification in
						// place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}


			// Cancellation follows the same bookkeeping as an error, without any broadcast.
			if ("com.example.twicebdz.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.twicebdz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.hasFile(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						if (isCurrentFile || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}


			// A downloader message is passed on without a FILE extra. Without a message,
			// broadcastError sends an empty FILE.
			if ("com.example.twicebdz.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.twicebdz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.hasFile(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

						String message = intent.getStringExtra("com.example.twicebdz.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.example.twicebdz.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.example.twicebdz.extra.ERROR_MESSAGE", message);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}

						if (isCurrentFile || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	// AudioCache specific
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * The MERGE_AND_DELETE extra splits preload results from plain loads: preloads merge a
		 * loaded file into the current map, and plain loads adopt the map for the current file.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.example.twicebdz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.twicebdz.extra.FILENAME");

				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.example.twicebdz.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (fileName != null && fileName.length() > 0) {
							if (!fileName.equals(currentFile)) {
								// The loaded map is taken from the registry; if none is there, the
								// result is ignored.
								AudioCacheMap loadedCache = getCacheMap(fileName);
								if (loadedCache != null) {
									String savedFileName = fileName;
									loadedCache.deleteListener = mapListener;
									loadedCache.statusListener = cacheListener;
									if (loadedCache != cacheMap) {
										if (cacheMap != null) {
											loadedCache.merge(cacheMap);
										}
									}
									cacheMap = loadedCache;
									// Registering under currentFile makes getCacheMap(currentFile)
									// return the merged map.
									putCacheMap(currentFile, cacheMap);

									// getFileStreamPath resolves the name inside the app's private
									// files directory. That stored file is deleted once its
									// entries live in the current map.
									File deleteFile = getFileStreamPath(savedFileName);
									final String deletePath = deleteFile.getAbsolutePath();
									if (deleteFile.exists()) {
										FileDeleter deleter =
												new FileDeleter(new FileDeleter.DeleteCallback() {
													@Override
													public void onDeleted(boolean confirmed) {

													}
												});
										deleter.execute(deletePath);
									}
									// The flag makes later preloadFile calls skip this name.
									markNotFound(AudioCacheService.this, savedFileName);

									if (fileName != null && fileName.length() > 0) {
										if (cacheMaps != null) {
											cacheMaps.remove(fileName);
										}
									}
									// Marks the merged map as changed, so the next
									// saveCurrentIfChanged writes it.
									lastChangeTime = System.currentTimeMillis();
									broadcastLoaded(fileName);
								}
							}
						}
					} else {
						// A plain load only takes effect while the file is still current.
						// setCurrentFile then adopts the map now registered under that name,
						// merging in the one used while the load ran when they differ.
						if (fileName.equals(currentFile)) {
							setCurrentFile(fileName, true);
							if (fileName.equals(queuedFile)) {
								queuedFile = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFile = "";
						}
					}
				}

			} else if ("com.example.twicebdz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.twicebdz.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}

			} else if ("com.example.twicebdz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// A preload that finds no file only flags the name. A plain load reports an error
				// only if it is still the load in flight.
				String fileName = intent.getStringExtra("com.example.twicebdz.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.example.twicebdz.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}

			} else if ("com.example.twicebdz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.twicebdz.extra.FILENAME");
				// Preload errors are dropped; plain load errors are reported only for the load in
				// flight.
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.twicebdz.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Only results for savingFile count. Every outcome clears it, so the next save of that file is
	 * not blocked, and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.example.twicebdz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.twicebdz.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFile)) {
					// Stamped with the time the save started, so changes made while it ran still
					// count as unsaved.
					lastSaveTime = intent.getLongExtra("com.example.twicebdz.extra.TIMESTAMP", 0L);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.twicebdz.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.twicebdz.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);

					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.example.twicebdz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.twicebdz.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.example.twicebdz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.twicebdz.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	// AudioCache specific
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Covers downloads that were recorded in another cache file. When the URI is pending here,
		 * each outcome also ends the foreground bookkeeping, like the downloader receiver does.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.example.twicebdz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.twicebdz.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// The download may still be pending here, so check the pending downloads.
					String toPath = intent.getStringExtra("com.example.twicebdz.extra.PATH");

					// Autoplay runs before the pending check, so it fires whether or not this
					// instance counted the download.
					boolean autoplay = intent.getBooleanExtra("com.example.twicebdz.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent onDownloaded = intent.getParcelableExtra("com.example.twicebdz.extra.AUTOPLAY_INTENT");
						if (onDownloaded != null) {
							try {
								onDownloaded.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignore
							}
						}
					}

					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					} else {
						// A download this instance did not count is announced without touching the
						// counter or the notification.
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("com.example.twicebdz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancelled and failed updates release the pending entry and the counter, but
				// broadcast nothing.
				String fromUri = intent.getStringExtra("com.example.twicebdz.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.example.twicebdz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.twicebdz.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
