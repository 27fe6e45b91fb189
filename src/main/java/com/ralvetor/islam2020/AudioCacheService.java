/*
 * Keeps one current AudioCacheMap of audio items keyed by their source URL, and drives separate
 * loader, saver, downloader and updater services by intent. It hears their results through
 * LocalBroadcastManager receivers registered in onCreate and passes them on as
 * AudioCache.broadcast actions. currentFilename names the selected map, and saverFilename and
 * loaderFilename name the one saver and one plain loader run whose results are accepted. A static
 * registry shares maps by name and is filled before a saver starts, since the saver intent carries
 * only the name. Status changes stamp lastChangeTime and SAVED results stamp lastSaveTime, so a
 * save is due only after a change; started downloads are counted, and the service saves and leaves
 * the foreground when the count returns to zero.
 */
package com.ralvetor.islam2020;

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
 * Clients either bind through ServiceBinder or send actions to onStartCommand, and both routes end
 * in the same methods acting on currentCache; those methods check it and fall back to empty
 * defaults or do nothing once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Passed as the first constructor argument of every AudioCacheMap created in this class, and
     * returned by getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Start time, from System.currentTimeMillis, of the last save confirmed by a SAVED result;
     * both stamps start at zero, so no save is due until something changes.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change through cacheListener and by each applied load or merge;
     * isSaveDue compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Taken when startSaver launches a saver, and copied into lastSaveTime only when that saver
     * reports SAVED.
     */
    private long saverStartTime;
    /**
     * Process-wide registry shared by all instances and created on first registration; a
     * ConcurrentHashMap takes no null keys or values, which the checks in registerCacheMap keep
     * out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Number of downloads holding the service in the foreground: startDownload raises it through
     * startForegroundNotification, and each finished, cancelled or failed download released here
     * lowers it; at zero or below it is reset to zero, a due save is started and the foreground
     * notification is removed.
     */
    private int activeDownloads;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call adds one to the count while all calls share the notification id
     * R.id.audio_download_notification, so three started downloads show one notification but need
     * three releases before stopForeground runs.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored, and a null map unregisters the name. Example:
     * registerCacheMap("a", m) followed by registerCacheMap("a", null) leaves getCacheMap("a")
     * returning null.
     */
    public static void registerCacheMap(String cacheName, AudioCacheMap cacheMap) {
        if (cacheName != null && cacheName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(cacheName, cacheMap);
                } else {
                    cacheMaps.remove(cacheName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for an unknown name;
     * switchCacheMap reads null as a map still to be loaded, and the loader receiver reads it as
     * nothing to merge.
     */
    public static AudioCacheMap getCacheMap(String cacheName) {
        return (cacheName != null && cacheName.length() > 0 && cacheMaps != null) ? cacheMaps.get(cacheName) : null;
    }

    /**
     * Sets the flag "notfound_" plus the name in the private preferences file "AudioCacheService";
     * mergeCacheFile reads the same key and skips flagged names. apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String cacheName) {
            if (cacheName != null && cacheName.length() > 0) {
                SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs != null ? prefs.edit() : null;
                if (edit != null) {
                    edit.putBoolean("notfound_" + cacheName, true);
                    edit.apply();
                }
            }
        }

    /**
     * Name of the save in flight, or "" when none; saver results naming anything else are ignored,
     * and startSaver will not start a second save under this name until it is cleared.
     */
    private String saverFilename;
    /**
     * Name of the plain load in flight, or ""; startLoader skips a request for the same name, and
     * CANCELLED, FILE_NOT_FOUND and ERROR results of plain loads count only when they match it.
     */
    private String loaderFilename;

    /**
     * Name of the selected map, "" until selectCache names one; new downloads are tagged with it
     * and download results are compared with it.
     */
    private String currentFilename = "";
    /**
     * When non-empty, names a load to start once the running saver reports any outcome;
     * startLoader and an applied load clear it when they handle that name.
     */
    private String queuedFilename = "";
    /**
     * Does nothing for an empty name, a null map or a name already being saved. The map is
     * registered under the name before the saver starts, and the intent carries only that name.
     * saverStartTime is taken at launch, so a later SAVED marks only changes up to that instant as
     * saved; the saver runs as a foreground service through ContextCompat.
     */
    private void startSaver(String cacheName, AudioCacheMap cacheMap) {
        if (cacheName != null && cacheName.length() > 0) {
            if (cacheMap != null && !cacheName.equals(saverFilename)) {
                Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCacheMap(cacheName, cacheMap);
                saveIntent.putExtra("com.example.islam2020.extra.FILENAME", cacheName);
                saverFilename = cacheName;
                saverStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
            }
        }
    }
    /**
     * Obtained in onCreate; every receiver here is registered and every event sent through it, so
     * the broadcasts stay within this app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * These three receivers and downloaderReceiver stay null until onCreate registers them, and
     * onDestroy sets them back to null after unregistering.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * With no registered map, an empty one is created and registered under the name, and the
     * loader fills it later. A registered map is reused and rewired to this service's listeners.
     * Only when mergeEntries is true are the outgoing map's entries merged into the new or reused
     * one. currentFilename changes in both paths.
     */
    private void switchCacheMap(String newCacheName, boolean mergeEntries) {
        AudioCacheMap cacheMap = getCacheMap(newCacheName);
        if (cacheMap == null) {
            // Kept aside so its entries can still be copied into the fresh map after currentCache
            // points to the new one.
            AudioCacheMap outgoingCache = currentCache;
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheCallback);
            currentCache.statusListener = cacheListener;
            if (mergeEntries && outgoingCache != null) {
                currentCache.mergeFrom(outgoingCache);
            }
            registerCacheMap(newCacheName, currentCache);
            // The fresh map is registered first and then loaded; the plain LOADED result for this
            // name switches again with merging, picking up entries gathered while the load ran.
            startLoader(newCacheName);
        } else {
            cacheMap.eventListener = cacheCallback;
            cacheMap.statusListener = cacheListener;
            // Skipped when the registered map already is the current one, so a map is never merged
            // into itself.
            if (mergeEntries && currentCache != null && cacheMap != currentCache) {
                cacheMap.mergeFrom(currentCache);
            }
            currentCache = cacheMap;
        }
        // Set in both paths after the switch, so a LOADED result for this name arriving later
        // passes the current-file check.
        currentFilename = newCacheName;
    }

    /**
     * Handles AudioCacheSaver results. Only results naming saverFilename count; each of SAVED,
     * CANCELLED and ERROR then clears saverFilename and starts any queued load, so a queued load
     * waits until the running save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.islam2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheName = intent.getStringExtra("com.example.islam2020.extra.FILENAME");
                if (cacheName != null && cacheName.equals(AudioCacheService.this.saverFilename)) {
                    // Only a SAVED result sets lastSaveTime, so a cancelled or failed save leaves
                    // the cache due for saving. It is the time the save started, so a change made
                    // while it ran stays due.
                    lastSaveTime = saverStartTime;
                    // Passes the result on under this service's own SAVED action with the same
                    // name.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.islam2020.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.islam2020.extra.FILENAME", cacheName);
                    broadcastManager.sendBroadcast(broadcast);
                    // Cleared only after the stamp, so a save under this name can start again.
                    saverFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.example.islam2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.example.islam2020.extra.FILENAME");
                if (cacheName != null && cacheName.equals(AudioCacheService.this.saverFilename)) {
                    // lastSaveTime is left as it was, so the cache stays due for saving.
                    broadcastCancelled(cacheName);
                    saverFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.example.islam2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.example.islam2020.extra.FILENAME");
                if (cacheName != null && cacheName.equals(AudioCacheService.this.saverFilename)) {
                    // Sends the generic error with an empty FILE extra; saverFilename is still
                    // cleared so a later save can start.
                    broadcastError();
                    saverFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results of two kinds: plain loads started by startLoader, and loads
     * flagged MERGE_AND_DELETE started by mergeCacheFile, whose file is folded into the current
     * map and then deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.islam2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.example.islam2020.extra.FILENAME");
                if (cacheName != null && cacheName.length() > 0) {
                    // Merge path: the loaded map for another file must already be registered under
                    // its own name; it takes this service's listeners, absorbs the current map's
                    // entries and becomes the current map while currentFilename stays the same.
                    // Example: with "a" current and "b" merged, the map registered as "a"
                    // afterwards is b's map with a's entries merged in, and "b" leaves the
                    // registry and storage.
                    if (intent.getBooleanExtra("com.example.islam2020.extra.MERGE_AND_DELETE", false)) {
                        boolean mergedIn = false;
                        if (cacheName != null && cacheName.length() > 0) {
                            // A merge naming the current file is ignored, so the current map is
                            // not merged into itself and its file is not deleted.
                            if (!cacheName.equals(AudioCacheService.this.currentFilename)) {
                                AudioCacheMap loadedCache = getCacheMap(cacheName);
                                // With no map registered under that name, nothing changes and no
                                // LOADED is broadcast.
                                if (loadedCache != null) {
                                    loadedCache.eventListener = cacheCallback;
                                    loadedCache.statusListener = cacheListener;
                                    if (loadedCache != currentCache && currentCache != null) {
                                        loadedCache.mergeFrom(currentCache);
                                    }
                                    currentCache = loadedCache;
                                    // Re-registers the merged map under the current name, so a
                                    // later save of currentFilename writes the merged entries.
                                    registerCacheMap(currentFilename, currentCache);

                                    // احذف ملف الذاكرة الذي تم دمجه
                                    final File mergedFile = AudioCacheService.this.getFileStreamPath(cacheName);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    final String mergedPath = mergedFile.getAbsolutePath();
                                    if (mergedFile.exists()) {
                                        // The delete result is not used; the flag and registry
                                        // removal below run without waiting for it.
                                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean success) {
                                            }
                                        });
                                        deleter.execute(mergedPath);
                                    }

                                    // Flagged so that mergeCacheFile will not request this name
                                    // again.
                                    markNotFound(AudioCacheService.this, cacheName);

                                    if (cacheName != null && cacheName.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(cacheName);
                                    }
                                    mergedIn = true;
                                }
                            }
                        }
                        if (mergedIn) {
                            // Stamped so the merged map counts as changed and a later
                            // saveIfChanged writes it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheName);
                        }
                    } else {
                        // A plain load only applies while its file is still current. With
                        // mergeEntries true, entries gathered in the current map while loading are
                        // merged into the loaded map.
                        if (cacheName.equals(AudioCacheService.this.currentFilename)) {
                            switchCacheMap(cacheName, true);
                            // A queued load of the same name is now satisfied, so the queue is
                            // cleared.
                            if (cacheName.equals(AudioCacheService.this.queuedFilename)) {
                                AudioCacheService.this.queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheName);
                            // Cleared only for an applied load, after which startLoader accepts
                            // the same name again.
                            loaderFilename = "";
                        }
                    }
                }
            } else if ("com.example.islam2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.example.islam2020.extra.FILENAME");
                // Only the tracked plain load is reported; a cancelled merge load is not, since
                // mergeCacheFile never sets loaderFilename.
                if (cacheName != null && cacheName.equals(loaderFilename)) {
                    broadcastCancelled(cacheName);
                    loaderFilename = "";
                }
            } else if ("com.example.islam2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheName = intent.getStringExtra("com.example.islam2020.extra.FILENAME");
                // A missing file for a merge only sets the not-found flag, so the next
                // mergeCacheFile for that name is skipped and no error reaches clients.
                if (intent.getBooleanExtra("com.example.islam2020.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheName);
                } else {
                    if (cacheName != null && cacheName.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            } else if ("com.example.islam2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.example.islam2020.extra.FILENAME");
                // Errors from merge loads are dropped; errors from the tracked plain load are
                // reported as the generic error.
                if (!intent.getBooleanExtra("com.example.islam2020.extra.MERGE_AND_DELETE", false)) {
                    if (cacheName != null && cacheName.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results; the updater is started from the DOWNLOADED branch of
     * FileDownloaderReceiver for a cache file other than the current one. SAVED announces the
     * download and releases it if still pending; CANCELLED and ERROR only release a pending
     * download, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.islam2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.example.islam2020.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    // PATH is passed on as the downloaded path; it may be null, and the broadcast
                    // carries it as is.
                    String cachePath = intent.getStringExtra("com.example.islam2020.extra.PATH");

                    // قم بتشغيل الصوت بشكل تلقائي، إن لزم
                    if (intent.getBooleanExtra("com.example.islam2020.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.islam2020.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // swallowed, so autoplay is simply skipped.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Each download is released once across both receivers. Example: a download
                    // for file "b" while "a" is current and its key is not in the current map is
                    // left pending and uncounted by the DOWNLOADED branch, so this SAVED removes
                    // it and lowers activeDownloads; had the key been in the current map, it was
                    // already released and this only broadcasts.
                    if (isPending(cacheKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when empty; isPending treats null as empty.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(cacheKey, cachePath);
                        --activeDownloads;
                        // Reset to zero so a surplus release cannot leave the count below zero for
                        // the next download.
                        if (activeDownloads <= 0) {
                            // إذا لم يتم حفظ سجلات الذاكرة بعد فيجب حفظها الآن
                            activeDownloads = 0;
                            // A due save is started before stopForeground(true), which also
                            // removes the download notification.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(cacheKey, cachePath);
                    }
                }
            } else if ("com.example.islam2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.example.islam2020.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {

                    // A cancel is not announced to clients; it only releases the pending download.
                    if (isPending(cacheKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            // إذا لم يتم حفظ سجلات الذاكرة بعد فيجب حفظها الآن
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.islam2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.example.islam2020.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {

                    if (isPending(cacheKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            // إذا لم يتم حفظ سجلات الذاكرة بعد فيجب حفظها الآن
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns file-deletion events from a map into DELETED broadcasts, or into an error for the key
     * carrying the unable_to_delete_file text naming the file. Declared before currentCache, so
     * the field initializer below gets a non-null listener.
     */
    private AudioCacheMap.CacheEventListener cacheCallback = new AudioCacheMap.CacheEventListener() {
        @Override
        public void onFileDeleted(String key, String file, boolean success) {
            if (success) {
                broadcastDeleted(key, file);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Field initializers run in textual order, so cacheListener, declared further down, is still
     * null here; onCreate attaches it instead.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheCallback);

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a ServiceBinder wrapping this service; onUnbind returns true, so Android calls
        // onRebind when clients bind again later.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel "audio_cache" must exist on Android O and later before the notification built
        // with that channel id can be shown; it has low importance, is hidden on the lock screen
        // and has no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the shared EMPTY map with a fresh one before the status listener
        // is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheCallback);
        }
        currentCache.statusListener = cacheListener;

        // Receivers are registered here and removed in onDestroy; LocalBroadcastManager delivers
        // only to registered receivers, so results sent outside that window are not heard.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.islam2020.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.islam2020.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.islam2020.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.islam2020.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.islam2020.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.islam2020.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.islam2020.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.islam2020.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight; loaderFilename is reset the same way below.
                saverFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.islam2020.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.islam2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.islam2020.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.islam2020.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.islam2020.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.islam2020.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.islam2020.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no result arrives during teardown; the final
        // saveIfChanged then starts a saver whose SAVED this instance will not hear, and since
        // saverFilename has just been cleared, an unfinished save under the same name does not
        // block it.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Listeners are detached so that events from a map that stays in the static registry no
        // longer reach this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.eventListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The action is read without a null check, so each start intent must carry one; START and
        // SET_ITEM only start the service.
        String action = intent.getAction();

        if (action.equals("com.example.islam2020.AudioCache.action.START")) {
        } else if (action.equals("com.example.islam2020.AudioCache.action.SAVE_CACHE")) {
            String cacheName = intent.getStringExtra("com.example.islam2020.extra.FILENAME");
            // An empty name falls back to currentFilename; if that is empty too, startSaver
            // ignores the request.
            if ((cacheName == null || cacheName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                cacheName = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.islam2020.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when isSaveDue; without it, it runs every
            // time. Example: a status change at 5000 ms after a save started at 4000 ms makes it
            // due.
            if (!onlyIfChanged || isSaveDue()) {
                saveCache(cacheName);
            }
        } else if (action.equals("com.example.islam2020.AudioCache.action.LOAD_CACHE")) {
            String cacheName = intent.getStringExtra("com.example.islam2020.extra.FILENAME");
            if ((cacheName == null || cacheName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                cacheName = currentFilename;
            }
            // Same fallback as for saving; startLoader ignores an empty name.
            startLoader(cacheName);
        } else if (action.equals("com.example.islam2020.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.islam2020.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.example.islam2020.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.islam2020.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.islam2020.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.islam2020.extra.AUTOPLAY_INTENT")); // عند الاقتراح، قم بتشغيل الصوت بمجرد الانتهاء من التحميل
        } else if (action.equals("com.example.islam2020.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.example.islam2020.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, Android does not recreate the service only
        // to deliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again.
        return true;
    }

    /**
     * Example: a change at 1000 ms with the last save at 900 ms makes a save due; once the SAVED
     * result of a save started at 1100 ms arrives it is no longer due.
     */
    private boolean isSaveDue() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * confirmed save; an empty currentFilename makes startSaver drop it.
     */
    private void saveIfChanged() {
        // قم بحفظ أي تقدم في الذاكرة
        if (isSaveDue()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Saves the current map under whatever name is given, as selectCache does before a switch and
     * the SAVE_CACHE action does.
     */
    private void saveCache(String cacheName) {
        startSaver(cacheName, currentCache);
    }

    /**
     * cacheName must not be null. The map loaded from that file is merged into the current one by
     * the loader receiver's MERGE_AND_DELETE path; names flagged not found and the current name
     * are skipped.
     */
    public final void mergeCacheFile(String cacheName) {
        if (cacheName.length() > 0) {
            boolean isNotFound = false;
            if (cacheName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    isNotFound = prefs.getBoolean("notfound_" + cacheName, false);
                }
            }
            if (!isNotFound && !cacheName.equals(currentFilename)){
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.islam2020.extra.FILENAME", cacheName);
                loadIntent.putExtra("com.example.islam2020.extra.MERGE_AND_DELETE", true);
                // loaderFilename is not touched, so a merge neither blocks nor replaces the plain
                // load tracked there.
                startService(loadIntent);
            }
        }
    }

    /**
     * newCacheName must not be null. Example with "a" current and new name "b": the map for "a" is
     * registered and saved under "a", then switchCacheMap reuses or loads "b" without merging.
     * With no current name, the entries gathered so far are merged into "b"; with currentCache
     * null it switches directly.
     */
    public final void selectCache(String newCacheName) {
        if (newCacheName.length() > 0) {
            if (currentCache != null) {
                if (newCacheName.equals(currentFilename)) return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCacheMap(newCacheName, true);
                    return;
                }
                // The save is asynchronous, so the switch below does not wait for it to finish.
                registerCacheMap(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            switchCacheMap(newCacheName, false);
        }
    }

    /**
     * Only one plain load is tracked: a request for the name already loading is dropped, and a
     * different name replaces loaderFilename, after which cancel and error results of the earlier
     * load are ignored.
     */
    final void startLoader(String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            if (!cacheName.equals(loaderFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.islam2020.extra.FILENAME", cacheName);
                loaderFilename = cacheName;
                startService(loadIntent);
                // A queued load of this name is now under way, so the queue is cleared.
                if (cacheName.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Optional outside listener, told of each status change after the broadcast has been sent.
     */
    private AudioCacheController.StatusListener listener;

    /**
     * Attached to the current map in onCreate, switchCacheMap and the merge path; every status
     * change stamps lastChangeTime, making a save due, then broadcasts STATUS_CHANGE with the
     * status name and the key.
     */
    private AudioCacheController.StatusListener cacheListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.islam2020.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.islam2020.extra.STATUS", status.name());
            broadcast.putExtra("com.example.islam2020.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * This and the setters below change the current map and are dropped while currentCache is
     * null.
     */
    public final void setItemStatus(String itemKey, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(itemKey, status);
        }
    }

    public final void setItemPinned(String itemKey, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(itemKey, pinned);
        }
    }

    public final void setItemPriority(String itemKey, int priority) {
        if (currentCache != null) {
            currentCache.setPriority(itemKey, priority);
        }
    }

    public final void setItemPriorityAndStatus(String itemKey,
                                         int priority, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setPriorityAndStatus(itemKey, priority, status);
        }
    }

    /**
     * URLs whose results this service is waiting on; null when empty, so no set is held while
     * idle.
     */
    private Set<String> pendingDownloads;

    /**
     * Adding a key already present keeps one entry, so a DOWNLOADING event for a download tracked
     * by startDownload changes nothing.
     */
    private void trackPending(String cacheKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(cacheKey);
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles FileDownloader broadcasts. AUDIO_CACHE_FILENAME tells which cache file a download
     * was started for; events for the current file, or for keys the current map already has,
     * update that map, and DOWNLOADED for another file is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.example.islam2020.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = cacheName != null && cacheName.equals(AudioCacheService.this.currentFilename);
            if ("com.example.islam2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String cacheKey = intent.getStringExtra("com.example.islam2020.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0) {
                    if (isCurrent || currentCache.hasEntry(cacheKey)) {
                        String path = intent.getStringExtra("com.example.islam2020.extra.TO_PATH");
                        currentCache.setStatus(cacheKey, CacheItem.Status.DOWNLOADING);
                        // Tracks the key, so a download begun elsewhere for this map is also
                        // treated as pending.
                        trackPending(cacheKey);
                        // قم بإرسال بث لإعلام العملية الأصلية
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.islam2020.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.islam2020.extra.FROM_URI", cacheKey);
                        broadcast.putExtra("com.example.islam2020.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.example.islam2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.example.islam2020.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0) {
                    if (isCurrent || currentCache.hasEntry(cacheKey)) {

                        String path = intent.getStringExtra("com.example.islam2020.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED in the current map.
                        currentCache.setPinned(cacheKey, true);
                        currentCache.setStatus(cacheKey, CacheItem.Status.DOWNLOADED);

                        // قم بتشغيل الصوت بشكل تلقائي، إن لزم
                        if (intent.getBooleanExtra("com.example.islam2020.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.islam2020.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the key leaves pendingDownloads; read afterwards, isPending
                        // would be false and the count would not drop for a download of a file
                        // that is no longer current.
                        boolean updateDownloadCount = isCurrent || isPending(cacheKey);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // أبلغ عن الانتهاء والعمليات الجارية
                        broadcastDownloaded(cacheKey, path);
                        if (updateDownloadCount) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                // إذا لم يتم حفظ سجلات الذاكرة بعد فيجب حفظها الآن
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a file that is not current, AudioCacheUpdater is started with
                    // SET_DOWNLOADED for that file; this also runs when the block above has
                    // already updated the current map. All extras of the downloader broadcast are
                    // copied, AUTOPLAY and AUTOPLAY_INTENT included, and KEY and PATH are added.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.example.islam2020.extra.TO_PATH");
                        if (cacheName != null && !cacheName.isEmpty()
                                && cacheKey != null && !cacheKey.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.example.islam2020.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.islam2020.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updateIntent.putExtra("com.example.islam2020.extra.KEY", cacheKey);
                            updateIntent.putExtra("com.example.islam2020.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.example.islam2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String cacheKey = intent.getStringExtra("com.example.islam2020.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0) {
                    if (isCurrent || currentCache.hasEntry(cacheKey)) {
                        long progressBytes = intent.getLongExtra("com.example.islam2020.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.islam2020.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.example.islam2020.extra.TO_PATH");
                        // Shows just the file name. Example: "/data/audio/a.mp3" gives "a.mp3",
                        // "C:\x\b.mp3" gives "b.mp3", "c.mp3" with no separator stays whole, and a
                        // null path shows empty text.
                        String filename = "";
                        if (path != null) {
                            int startOfFilenamePos = path.lastIndexOf('/');
                            if (startOfFilenamePos < 0) {
                                startOfFilenamePos = path.lastIndexOf('\\');
                            }
                            filename = (startOfFilenamePos >= 0) ? path.substring(startOfFilenamePos + 1) : path;
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Same id as startForeground, so this updates the one foreground
                        // notification rather than adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.islam2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.example.islam2020.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0) {
                    if (isCurrent || currentCache.hasEntry(cacheKey)) {
                        // CANCELLED and ERROR still release the download below even when the
                        // current map has no entry for it.
                        currentCache.setStatus(cacheKey, CacheItem.Status.CANCELLED);
                    }
                    // Evaluated before the key leaves pendingDownloads, for the same reason as in
                    // the DOWNLOADED branch. A download of a file no longer selected is released too.
                    boolean updateDownloadCount = isCurrent || isPending(cacheKey);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(cacheKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (updateDownloadCount) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            // إذا لم يتم حفظ سجلات الذاكرة بعد فيجب حفظها الآن
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.example.islam2020.FileDownloader.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.example.islam2020.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0) {
                    if (isCurrent || currentCache.hasEntry(cacheKey)) {
                        currentCache.setStatus(cacheKey, CacheItem.Status.ERROR);
                        // The downloader's message goes in the FILE extra; without one, the
                        // generic error with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.example.islam2020.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.example.islam2020.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.example.islam2020.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }
                    // Evaluated before the key leaves pendingDownloads, for the same reason as in
                    // the DOWNLOADED branch. A download of a file no longer selected is released too.
                    boolean updateDownloadCount = isCurrent || isPending(cacheKey);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(cacheKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (updateDownloadCount) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            // إذا لم يتم حفظ سجلات الذاكرة بعد فيجب حفظها الآن
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused, so text and progress set by one caller stay on it until changed;
     * startDownload clears the text before posting.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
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

    /**
     * This and the readers below look only at the current map; with currentCache null they return
     * false, "" or CacheItem.empty().
     */
    public final boolean isItemCached(String itemKey) {
        if (currentCache != null) {
            return currentCache.isCached(itemKey);
        }
        return false;
    }

    public final String getItemPath(String itemKey) {
        if (currentCache != null) {
            return currentCache.getPath(itemKey);
        }
        return "";
    }

    public final String getItemFileName(String itemKey) {
        if (currentCache != null) {
            return currentCache.getFileName(itemKey);
        }
        return "";
    }

    public final boolean hasItemEntry(String itemKey) {
        if (currentCache != null) {
            return currentCache.hasEntry(itemKey);
        }
        return false;
    }

    public final CacheItem getCacheItem(String itemKey) {
        if (currentCache != null) {
            return currentCache.getItem(itemKey);
        }
        return CacheItem.empty();
    }

    /**
     * An already pending URL returns true at once. Only a download that starts takes the service
     * to the foreground and adds one to activeDownloads. Returns false with no current map, an
     * empty URL or when offline.
     */
    public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUrl)) {
            return true;
        }
        if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
            // Unless overwrite is set, an item already cached whose file still exists is marked
            // READY and reported ALREADY_IN_CACHE without downloading; if its file is gone, the
            // download goes ahead.
            if (!overwrite && currentCache.isCached(fromUrl)) {
                String cacheEntry = currentCache.getPath(fromUrl);
                File cacheFile = new File(cacheEntry);
                if (cacheFile.exists()) {
                    currentCache.setStatus(fromUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUrl, cacheEntry);
                    return true;
                }
            }
            // Offline, nothing changes and false is returned.
            if (NetworkChecker.isOnline()) {
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setStatus(fromUrl, CacheItem.Status.QUEUED);
                File cacheDir = new File(currentCache.getDirectory());
                cacheDir.mkdirs();
                // The file name is stored before getPath is read for TO_PATH, so the path points
                // at the new name.
                String fileName = currentCache.createFileName(fromUrl);
                currentCache.setFileName(fromUrl, fileName);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.example.islam2020.extra.FROM_URI", fromUrl); // تحميل من الرابط
                downloadIntent.putExtra("com.example.islam2020.extra.TO_PATH", currentCache.getPath(fromUrl)); // حفظ في الملف
                downloadIntent.putExtra("com.example.islam2020.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.islam2020.extra.AUTOPLAY", autoplay);
                // Tags the download with the current file so its results can be matched to it even
                // after a switch.
                downloadIntent.putExtra("com.example.islam2020.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.example.islam2020.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.islam2020.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.example.islam2020.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html"); // لا تحفظ صفحة html بدلاً من الصوت
                downloadIntent.putStringArrayListExtra("com.example.islam2020.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                // Pending from here until a DOWNLOADED, CANCELLED or ERROR result for the key
                // releases it.
                trackPending(fromUrl);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request; the status is left as it is, and
     * any CANCELLED broadcast for the key, handled in FileDownloaderReceiver, marks it and
     * releases the count.
     */
    public final void cancelDownload(String fromUrl) {
        if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
        CacheItem.Status status = currentCache.getStatus(fromUrl);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.example.islam2020.FileDownloader.action.CANCEL", null,
                    this.getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.example.islam2020.extra.FROM_URI", fromUrl);
            cancelIntent.putExtra("com.example.islam2020.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.example.islam2020.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
    }
}

    /**
     * A plain download with no overwrite and no autoplay, returning what startDownload returns.
     */
    public final boolean enqueueDownload(String fromUrl) {
        return startDownload(fromUrl, false, false, null);
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Returns false offline, with no current map, an empty URL or an uncached item, and true
     * otherwise, even when the path is empty and nothing changes. An existing file is deleted
     * asynchronously; the map it came from is captured, so the callback updates that map even if
     * the current one changes meanwhile. A missing file only unpins the item and resets it to
     * READY, with no DELETED broadcast.
     */
    public final boolean deleteItem(String fromUrl) {
        if (currentCache != null && fromUrl != null && fromUrl.length() > 0 && NetworkChecker.isOnline()) {
            if (currentCache.isCached(fromUrl)) {
                final String currentEntry = fromUrl;
                final AudioCacheMap deletedFrom = currentCache;
                final String path = currentCache.getPath(fromUrl);
                if (path != null && path.length() > 0) {
                    final File currentFile = new File(path);
                    if (currentFile.exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    deletedFrom.setPinned(currentEntry, false);
                                    deletedFrom.setStatus(currentEntry, CacheItem.Status.READY);
                                    broadcastDeleted(currentEntry, path);
                                } else {
                                    broadcastErrorFor(currentEntry,getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        currentCache.setPinned(currentEntry, false);
                        currentCache.setStatus(currentEntry, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * False for a null URL or while no download is pending.
     */
    final boolean isPending(String fromUrl) {
        return pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl);
    }

    /**
     * Clients get DOWNLOADED from here both for current-file downloads and for updater results.
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.islam2020.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.islam2020.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.example.islam2020.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.islam2020.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.islam2020.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.example.islam2020.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.islam2020.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.islam2020.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.example.islam2020.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Error with no detail: FILE is "" and no ERROR_MESSAGE extra is set.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.islam2020.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.islam2020.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the key in FILE and the text in ERROR_MESSAGE, unlike the downloader error branch,
     * which puts its text in FILE.
     */
    final void broadcastErrorFor(String itemKey, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.islam2020.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.islam2020.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.example.islam2020.extra.FILE", itemKey);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.islam2020.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.islam2020.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both saver and loader cancellations, so clients can tell them apart only by the
     * name.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.islam2020.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.islam2020.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
