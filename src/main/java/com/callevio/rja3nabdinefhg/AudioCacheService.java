/*
 * Keeps an in-memory map of audio file entries and runs three helper services around it:
 * FileDownloader fetches files, AudioCacheSaver writes the map to disk and AudioCacheLoader reads
 * a map back. Requests arrive as start intents in onStartCommand or as direct calls through the
 * binder. Results come back as broadcasts, which three inner receivers registered in onCreate turn
 * into map updates and this service's own outgoing broadcasts. The filename fields link these
 * steps: switchCache saves the current map first, and the saver receiver then loads the queued
 * file. Every status change in the map is broadcast as STATUS_CHANGE and then passed to the
 * optional listener.
 */
package com.callevio.rja3nabdinefhg;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheLoader {

    /**
     * Actions matched by onStartCommand; START and SET_ITEM are accepted but do nothing, while the
     * other four turn into save, load, download or delete calls.
     */
    private static final String ACTION_START = "com.callevio.rja3nabdinefhg.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.callevio.rja3nabdinefhg.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.callevio.rja3nabdinefhg.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.callevio.rja3nabdinefhg.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.callevio.rja3nabdinefhg.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.callevio.rja3nabdinefhg.AudioCache.action.DELETE";
    /**
     * Broadcasts sent by this service; every one of them is built with CATEGORY_DEFAULT, so
     * receivers must match that category as well as the action.
     */
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.callevio.rja3nabdinefhg.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_CANCELLED = "com.callevio.rja3nabdinefhg.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_DELETED = "com.callevio.rja3nabdinefhg.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_DOWNLOADED = "com.callevio.rja3nabdinefhg.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.callevio.rja3nabdinefhg.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR = "com.callevio.rja3nabdinefhg.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_LOADED = "com.callevio.rja3nabdinefhg.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_SAVED = "com.callevio.rja3nabdinefhg.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_STATUS_CHANGE = "com.callevio.rja3nabdinefhg.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra keys shared with the helper services and with receivers of the outgoing broadcasts, so
     * the helpers must read and write these exact strings; a file's source name always travels
     * under EXTRA_FROM_URI in download traffic.
     */
    private static final String EXTRA_AUDIO_CACHE = "com.callevio.rja3nabdinefhg.extra.AUDIO_CACHE";
    private static final String EXTRA_STATUS = "com.callevio.rja3nabdinefhg.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.callevio.rja3nabdinefhg.extra.FILENAME";
    private static final String EXTRA_FILE = "com.callevio.rja3nabdinefhg.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.callevio.rja3nabdinefhg.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.callevio.rja3nabdinefhg.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.callevio.rja3nabdinefhg.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.callevio.rja3nabdinefhg.extra.AUTOPLAY";
    private static final String EXTRA_ACCEPT_HEADER = "com.callevio.rja3nabdinefhg.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.callevio.rja3nabdinefhg.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.callevio.rja3nabdinefhg.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Fallback cache file used by onStartCommand when a save or load request has a missing or
     * empty EXTRA_FILENAME.
     */
    private static final String CACHE_FILENAME = "com.callevio.rja3nabdinefhg_cache.dat";

    /**
     * Actions the helper services report back with; onCreate builds one filter per helper from
     * these, and cancel requests to the downloader use the CANCEL action.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.callevio.rja3nabdinefhg.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.callevio.rja3nabdinefhg.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.callevio.rja3nabdinefhg.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.callevio.rja3nabdinefhg.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.callevio.rja3nabdinefhg.FileDownloader.broadcast.ERROR";
    private static final String SAVER_BROADCAST_SAVED = "com.callevio.rja3nabdinefhg.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.callevio.rja3nabdinefhg.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.callevio.rja3nabdinefhg.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_BROADCAST_LOADED = "com.callevio.rja3nabdinefhg.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_CANCELLED = "com.callevio.rja3nabdinefhg.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.callevio.rja3nabdinefhg.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set only when the loader reports LOADED for the file being loaded; an empty value tells
     * switchCache that no map has come from disk yet, and onDestroy saves the map under this name.
     */
    private String currentFilename = ""; // active cache file
    /**
     * Holds one target only, so a second switch before the save finishes replaces the first; the
     * saver receiver loads it once the running save ends.
     */
    private String pendingFilename = ""; // one queued cache file to load

    /**
     * Starts as a fresh map, is replaced by the map the loader returns and is set to null in
     * onDestroy, which is why every delegating method checks for null.
     */
    private CacheLoader cache = new AudioCacheMap();
    /**
     * Single external listener; it is not handed to the map, but called by the map's own listener
     * after the STATUS_CHANGE broadcast, so it keeps working when the map is replaced.
     */
    private CacheLoader.CacheListener listener;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight; saveCache skips a second request for the same name until the
     * saver receiver clears it on saved, cancelled or error.
     */
    private String savingFilename;
    private boolean saving;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight; the loader receiver ignores results whose filename differs from
     * it, and loadCache skips repeat requests for it.
     */
    private String loadingFilename;
    private boolean loading;

    private FileDownloaderReceiver downloaderReceiver;
    private final Handler handler = new Handler();

    //==========================================================================================================
    // Start service that saves cache map to disk
    //==========================================================================================================

    private void saveCache(String filename)
    {
        // Returns without saving when there is no name or no map, or when a save of this very file
        // is already running; a save under a different name still starts.
        if (filename==null || filename.length()==0 || this.cache==null || filename.equals(savingFilename)) return;
        Intent i = new Intent(this, AudioCacheSaver.class);
        // The cast needs the map to be an AudioCacheMap; every assignment to cache in this class
        // is one, either created directly or taken from the loader's result.
        AudioCacheMap shuttle = (AudioCacheMap) this.cache;
        i.putExtra(EXTRA_AUDIO_CACHE, shuttle);
        i.putExtra(EXTRA_FILENAME, filename);
        // The flags are set before the service starts so that a repeat call during the save hits
        // the guard above.
        saving = true;
        savingFilename = filename;
        startService(i);
    }

    //==========================================================================================================
    // CacheLoader interface
    //==========================================================================================================

    /**
     * Get CacheItem object by filename
     * @param   filename  name of file to check in cache
     * @return  CacheItem object, or empty CacheItem object if there is no cache
     */
    @Override
    public final CacheItem getItem(String filename) {
        // Like the other CacheLoader methods below, this delegates to the map and falls back to an
        // empty or neutral value when cache is null, for example after onDestroy.
        return this.cache != null ? this.cache.getItem(filename) : CacheItem.empty();
    }

    /**
     * Get cache directory the files are stored to.
     * @return  (String) cache directory path
     */
    @Override
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getCacheDirectory() : "";
    }

    /**
     * Set cache listener which receives status updates from cache object
     * @param   listener  CacheListener object
    */
    @Override
    public final void setListener(CacheListener listener) {
        // Stored here rather than on the map, so the replacement map installed after a load keeps
        // notifying the same listener.
        this.listener = listener;
    }

    /**
     * Set file download progress
     * @param   filename  name of file to update
     * @param   progress  file download progress
     */
    @Override
    public final void setProgress(String filename, int progress) {
        if (this.cache!=null) this.cache.setProgress(filename, progress);
    }

    /**
     * Set status of file and its download progress
     * @param   filename  name of file to update
     * @param   status    CacheItemState
     * @param   progress  file download progress
     */
    @Override
    public final void setItemStatus(String filename, int progress, CacheItem.CacheItemState status) {
        if (this.cache!=null) this.cache.setItemStatus(filename, progress, status);
    }

    /**
     * Set state of file
     * @param   filename  name of file to update
     * @param   status    CacheItemState
     */
    @Override
    public final void setStatus(String filename, CacheItem.CacheItemState status)
    {
        if (this.cache!=null) this.cache.setStatus(filename, status);
    }

    /**
     * Set path of file
     * @param   filename  name of file to update
     * @param   path      (String) path of file
     */
    @Override
    public final void setPath(String filename, String path)
    {
        if (this.cache!=null) this.cache.setPath(filename, path);
    }

    /**
     * Set downloaded flag of file
     * @param   filename    name of file to update
     * @param   downloaded  (boolean)
     */
    @Override
    public final void setDownloaded(String filename, boolean downloaded){
        if (this.cache!=null) this.cache.setDownloaded(filename, downloaded);
    }

    /**
     * Check if CacheLoader contains map item identified by filename
     * @param   filename   name of file to check in cache
     * @return  (boolean)  TRUE if contained, otherwise FALSE
     */
    @Override
    public final boolean contains(String filename) {
        return this.cache != null && this.cache.contains(filename);
    }

    /**
     * Check if file is already in disk cache
     * @param   filename   name of file to check in cache
     * @return  (boolean)  TRUE if cached, otherwise FALSE
     */
    @Override
    public final boolean isCached(String filename) {
        return this.cache != null && this.cache.isCached(filename);
    }

    /**
     * Get file download status
     * @param   filename  name of file to check in cache
     * @return  CacheItemState, or NONE if there is no cache
     */
    @Override
    public final CacheItem.CacheItemState getStatus(String filename) {
        return this.cache != null ? this.cache.getStatus(filename) : CacheItem.CacheItemState.NONE;
    }

    /**
     * Get file path in local storage
     * @param   filename  name of file to check in cache
     * @return  (String) file path, or empty string if there is no cache
     */
    @Override
    public final String getPath(String filename) {
        return this.cache != null ? this.cache.getPath(filename) : "";
    }

    /**
     * Get temporary file path in local storage
     * @param   filename  name of file to check in cache
     * @return  (String) file path, or empty string if there is no cache
     */
    @Override
    public final String getTempPath(String filename) {
        return this.cache != null ? this.cache.getTempPath(filename) : "";
    }

    /**
     * Generate file path for audio file
     * @param   filename  name of file to check in cache
     * @return  (String) file path, or empty string if there is no cache
     */
    @Override
    public final String generatePath(String filename) {
        return this.cache != null ? this.cache.generatePath(filename) : "";
    }

    /**
     * Sent as the Accept header of every download this class starts.
     */
    private static final String LOCAL_ACCEPT_HEADER = "audio/*"; // Accept header for http downloads
    /**
     * Passed as the only entry of the unacceptable MIME types list given to FileDownloader.
     */
    private static final String LOCAL_MIME_TYPES = "text/html"; // Mime type not accepted for http downloads

    /**
     * Download file
     * @param filename (String) name of file to download
     * @param overwrite (boolean) TRUE to download the file even if it is already cached
     * @param autoplay (boolean) TRUE if interested in playing the file after download completes
     * @return (boolean) TRUE if the file is already cached or the download was started, otherwise FALSE
     */
    public final boolean download(String filename, boolean overwrite, boolean autoplay)
    {
        // An empty or null name, or no map, is rejected at once with false and no broadcast.
        if (cache == null || filename==null || filename.length()==0) return false; // invalid parameters
        // The map's cached flag alone is not trusted: the stored path is checked on disk, and only
        // an existing file gives READY plus an ALREADY_IN_CACHE broadcast carrying autoplay. If
        // the file is gone, control falls through and the file is downloaded again.
        if (!overwrite && cache.isCached(filename)) {
            String toPath = cache.getPath(filename);
            File file = new File(toPath);
            if (file.exists()) {
                cache.setStatus(filename, CacheItem.CacheItemState.READY);
                Intent alreadyCached = new Intent();
                alreadyCached.setAction(BROADCAST_ALREADY_IN_CACHE);
                alreadyCached.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyCached.putExtra(EXTRA_FROM_URI, filename);
                alreadyCached.putExtra(EXTRA_TO_PATH, toPath);
                alreadyCached.putExtra(EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(alreadyCached);
                return true;
            }
        }
        // With the policy disallowing downloads the method returns false and leaves the entry's
        // status untouched.
        if (CachePolicy.isAllowed()) {
            // The entry is QUEUED now and moves to DOWNLOADING only when the downloader's
            // DOWNLOADING broadcast reaches FileDownloaderReceiver.
            cache.setStatus(filename, CacheItem.CacheItemState.QUEUED);
            // Creates the cache directory if needed; the result is ignored, and an existing
            // directory is no problem.
            new File(cache.getCacheDirectory()).mkdirs();
            // A fresh path is generated and stored before the intent is built, so the intent reads
            // the stored value back through getPath.
            String toPath = cache.generatePath(filename);
            cache.setPath(filename, toPath);
            Intent startDownload = new Intent(this, FileDownloader.class);
            startDownload.putExtra(EXTRA_FROM_URI, filename);
            startDownload.putExtra(EXTRA_TO_PATH, cache.getPath(filename));
            startDownload.putExtra(EXTRA_ACCEPT_HEADER, LOCAL_ACCEPT_HEADER); // accept header
            startDownload.putExtra(EXTRA_AUTOPLAY, autoplay);
            // Always false whatever the overwrite argument was; that argument only decides whether
            // the cached check above is skipped.
            startDownload.putExtra(EXTRA_OVERWRITE, false); // do not overwrite existing file
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add(LOCAL_MIME_TYPES);
            startDownload.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
            startService(startDownload);
            return true;
        }
        return false;
    }

    /**
     * Generic error with an empty EXTRA_FILE; used for loader and saver errors and for download
     * errors that arrive without a message.
     */
    final void broadcastError()
    {
        Intent err = new Intent();
        err.setAction(BROADCAST_ERROR);
        err.addCategory(Intent.CATEGORY_DEFAULT);
        err.putExtra(EXTRA_FILE, "");
        sendBroadcast(err);
    }

    /**
     * The state is sent as its enum name, so receivers must compare it against CacheItemState
     * names.
     */
    final void broadcastStatus(String filename, CacheItem.CacheItemState state)
    {
        Intent status = new Intent();
        status.setAction(BROADCAST_STATUS_CHANGE);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra(EXTRA_STATUS, state.name());
        status.putExtra(EXTRA_FILE, filename);
        sendBroadcast(status);
    }

    //==========================================================================================================
    // Start service that reads cache map from disk
    //==========================================================================================================

    final void loadCache(String filename)
    {
        // Skips a missing name, a missing map, or a load of the same file already in flight; a
        // load of another file may start while one is running.
        if (filename==null || filename.length()==0 || cache==null || filename.equals(loadingFilename)) return;
        Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        i.putExtra(EXTRA_FILENAME, filename);
        loading = true;
        loadingFilename = filename;
        startService(i);
        // Clears the pending switch when this load fulfils it, so the saver receiver will not
        // start the same load again.
        if (filename.equals(pendingFilename)) pendingFilename = "";
    }

    //==========================================================================================================
    // Switch cache (from one to another)
    //==========================================================================================================

    public final void switchCache(String filename)
    {
        // Precondition: filename is not null, since length() is called on it. An empty name does
        // nothing.
        if (filename.length() > 0) {
            // Nothing loaded yet, so there is no map worth saving and the load starts straight
            // away.
            if (currentFilename == null || currentFilename.length() == 0) { // no cache loaded yet
                loadCache(filename); // so just read cache
            }
            else if (!filename.equals(currentFilename)) { // switching from one to another
                // Example: current "a.dat", switch to "b.dat": pending becomes "b.dat" and "a.dat"
                // is saved; the saver's result then starts loadCache("b.dat"), and the loader's
                // LOADED makes "b.dat" current.
                pendingFilename = filename; // store new filename and save cache
                saveCache(currentFilename);
            }
            else {
                // Also undoes a switch still waiting: with "a.dat" current, switching to "b.dat"
                // then back to "a.dat" leaves pending empty, so after the save nothing is loaded.
                pendingFilename = ""; // switching to current which is already loaded
            }
        }
    }

    // cancel file download
    public final void cancelDownload(String filename)
    {
        // Invalid input returns without sending anything.
        if (cache==null || filename==null || filename.length()==0) return;
        CacheItem.CacheItemState status = cache.getStatus(filename);
        // Only an entry in DOWNLOADING state gets a cancel request; QUEUED entries and every other
        // state return with nothing sent.
        if (status != CacheItem.CacheItemState.QUEUED && status == CacheItem.CacheItemState.DOWNLOADING)
        {
            // The downloader identifies the job by EXTRA_FROM_URI; its later CANCELLED broadcast
            // is what sets the entry's status, so nothing changes here.
            Intent cancel = new Intent(DOWNLOADER_ACTION_CANCEL,
                    null, getApplicationContext(), FileDownloader.class);
            cancel.putExtra(EXTRA_FROM_URI, filename);
            startService(cancel);
        }
    }

    // delete file from local storage
    public final boolean deleteCachedFile(String filename)
    {
        // Returns false when there is no map or name, the policy disallows it or the map does not
        // mark the file as cached; in those cases nothing is touched.
        if (cache==null || filename==null || filename.length()==0 || !CachePolicy.isAllowed() || !cache.isCached(filename)) return false;
        String path = cache.getPath(filename);
        // A cached entry without a path counts as success with no change to the map.
        if (path==null || path.length()==0) return true;
        File file = new File(path);
        if (file.exists()) {
            // Local class so the callback can capture filename and path and reach the service's
            // map and broadcast helpers.
            class FileDelete implements FileDeleter.DeleteCallback {
                // called after delete task has finished
                @Override
                public final void onDeleteResult(boolean success) {
                    // Runs when the delete task finishes, after deleteCachedFile has already
                    // returned true, so callers learn the real outcome only from the DELETED or
                    // ERROR broadcast.
                    if (success) {
                        // On success the entry stays in the map with READY status and its
                        // downloaded flag cleared, so the file can be downloaded again. A service
                        // destroyed meanwhile has no map left to update.
                        if (cache != null) {
                            cache.setDownloaded(filename, false);
                            cache.setStatus(filename, CacheItem.CacheItemState.READY);
                        }
                        // Sent only on success, with the source name and the removed path.
                        broadcastDeleted(filename, path);
                    }
                    else
                        broadcastError(filename, getString(R.string.unable_to_delete_file, path));

                }
            }
            FileDelete cb = new FileDelete();
            // Built with the callback, so each delete task reports to the FileDelete instance made
            // for this file.
            FileDeleter deleteTask = new FileDeleter(cb);
            // run delete task asynchronously
            deleteTask.execute( path );
        } else { // file does not exist
            // A file already missing on disk has its map entry reset at once, in the same way as a
            // successful delete, but no DELETED broadcast is sent.
            cache.setDownloaded(filename, false);
            cache.setStatus(filename, CacheItem.CacheItemState.READY);
        }
        return true;
    }

    /**
     * Used for both loader and saver cancellations; the name goes under EXTRA_FILENAME, unlike
     * download broadcasts, which use EXTRA_FROM_URI.
     */
    final void broadcastCancelled(String filename)
    {
        Intent cancelled = new Intent();
        cancelled.setAction(BROADCAST_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(cancelled);
    }

    /**
     * Carries the same two keys as the download broadcasts, so one receiver can match a deletion
     * to its download.
     */
    void broadcastDeleted(String fromUri, String toPath)
    {
        // File deleted
        Intent deleted = new Intent();
        deleted.setAction(BROADCAST_DELETED);
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra(EXTRA_FROM_URI, fromUri);
        deleted.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(deleted);
    }

    /**
     * Carries the message and the file name, unlike the no-argument broadcastError, which sends an
     * empty file.
     */
    void broadcastError(String filename, String message)
    {
        // Error from FileDeleter
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        error.putExtra(EXTRA_FILE, filename);
        sendBroadcast(error);
    }

    //==========================================================================================================
    // service overrides
    //==========================================================================================================

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    /**
     * Each bind gets a new ServiceBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Replaces the shared EMPTY_CACHE with a private map, so updates never go into that shared
        // object.
        if (cache==null || cache==AudioCacheMap.EMPTY_CACHE)
            cache = new AudioCacheMap(); // use new cache if none in use
        // Every map status change is broadcast first and then forwarded to the external listener,
        // if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String filename, CacheItem.CacheItemState status) {
                // broadcast status change and notify listener
                broadcastStatus(filename, status);
                if (listener != null) listener.onStatusChanged(filename, status);
            }
        });
        // The null checks stop a receiver from being registered twice; each filter also needs
        // CATEGORY_DEFAULT, which the helpers' broadcasts must carry.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Clears any save state, so the first saveCache call is never blocked by a stale
                // name.
                saving = false;
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // Same reset for loads, so the first loadCache call passes its guard.
                loading = false;
                loadingFilename = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // within this app reach it; earlier versions take no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Stop service
     */
    @Override
    public void onDestroy() {
        // Receivers are removed before cache is nulled, so no receiver can touch a null map
        // afterwards; this is also why FileDownloaderReceiver calls cache without a null check.
        if (downloaderReceiver != null) { unregisterReceiver(downloaderReceiver); downloaderReceiver = null; }
        // Clearing savingFilename here lets the final save below pass the guard in saveCache even
        // if another save was still running.
        if (saverReceiver != null) { unregisterReceiver(saverReceiver); saverReceiver = null; saving = false; savingFilename = ""; }
        if (loaderReceiver != null) { unregisterReceiver(loaderReceiver); loaderReceiver = null; loading = false; loadingFilename = ""; }
        // Does nothing when no map was ever loaded, because saveCache rejects an empty name; its
        // result broadcast goes unhandled, since the saver receiver is already gone.
        saveCache(currentFilename); // save cache for current file
        // Detaches the forwarding listener before the map is dropped.
        if (cache != null) cache.setListener(null); // remove listener
        cache = null; // dereference the object
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because equals is called on it directly.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An unnamed save request falls back to the default cache file; an unnamed load does
            // the same just below.
            if (filename==null || filename.length()==0) filename = CACHE_FILENAME;
            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename==null || filename.length()==0) filename = CACHE_FILENAME;
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String filename = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The boolean result is dropped; callers of a start intent learn the outcome only from
            // broadcasts.
            download(filename, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String filename = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(filename);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own.
        return Service.START_NOT_STICKY;
    }

    //==========================================================================================================
    // Inner class AudioCacheLoaderReceiver - handles broadcasts from AudioCacheLoader
    //==========================================================================================================

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for any file other than the one being loaded are ignored, so an
                // out-of-date result cannot replace the map.
                if (filename != null && filename.equals(loadingFilename)) {
                    currentFilename = filename;
                    // The loaded map replaces the current one completely, and only now does the
                    // file become current.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (filename.equals(pendingFilename)) pendingFilename = "";
                    // The new map needs its own forwarding listener, or its status changes would
                    // no longer be broadcast or reach the external listener.
                    cache.setListener(new CacheLoader.CacheListener() {
                        @Override
                        public final void onStatusChanged(String filename, CacheItem.CacheItemState status) {
                            broadcastStatus(filename, status);
                            if (listener != null) listener.onStatusChanged(filename, status);
                        }
                    });
                    // ...and broadcast result
                    Intent i = new Intent();
                    i.setAction(BROADCAST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                    // Load state is cleared only after LOADED is broadcast, so a loadCache call
                    // made while this handler runs still sees the load in flight.
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // On cancel or error the current map and currentFilename stay as they were; only
                // the load state is cleared.
                if (filename != null && filename.equals(loadingFilename)) {
                    // ...and broadcast result
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    // ...and broadcast result
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    //==========================================================================================================
    // Inner class AudioCacheSaverReceiver - handles broadcasts from AudioCacheSaver
    //==========================================================================================================

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // As for loads, results for any file other than the one being saved are ignored.
                if (filename!=null && filename.equals(savingFilename)) {
                    // ...and broadcast result
                    Intent i = new Intent();
                    i.setAction(BROADCAST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                    saving = false;
                    savingFilename = "";
                    // A queued switch goes ahead once the save ends, whether it was saved,
                    // cancelled or failed, so a failed save still leads to the new map being
                    // loaded.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        // Redundant with the clearing inside loadCache, but it also empties
                        // pending when loadCache returns early through its guard.
                        pendingFilename = "";
                    }
                }
            }
            else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename!=null && filename.equals(savingFilename)) {
                    // ...and broadcast result
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // ...and broadcast result
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    //==========================================================================================================
    // Inner class FileDownloaderReceiver - handles broadcasts from FileDownloader
    //==========================================================================================================

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FROM_URI);
                // Events for names missing from the map are ignored; an empty or null name is
                // treated the same way.
                if (filename != null && filename.length() > 0 && cache.contains(filename)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(filename, CacheItem.CacheItemState.DOWNLOADING);
                    Intent downloading = new Intent();
                    downloading.setAction(BROADCAST_DOWNLOADING);
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra(EXTRA_FROM_URI, filename);
                    downloading.putExtra(EXTRA_TO_PATH, toPath);
                    sendBroadcast(downloading);
                }
            }
            // A plain if rather than else-if, but each intent has a single action, so at most one
            // branch of this method runs.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FROM_URI);
                if (filename != null && filename.length() > 0 && cache.contains(filename)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The downloaded flag is set before the status, so the entry already counts as
                    // downloaded when its DOWNLOADED status is stored.
                    cache.setDownloaded(filename, true);
                    cache.setStatus(filename, CacheItem.CacheItemState.DOWNLOADED);
                    // The autoplay value asked for in download() comes back from the downloader
                    // and is sent on to listeners.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    Intent downloaded = new Intent();
                    downloaded.setAction(BROADCAST_DOWNLOADED);
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra(EXTRA_FROM_URI, filename);
                    downloaded.putExtra(EXTRA_TO_PATH, toPath);
                    downloaded.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(downloaded);
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FROM_URI);
                if (filename != null && filename.length() > 0 && cache.contains(filename)) {
                    // A cancelled download changes only the entry's status; no separate CANCELLED
                    // broadcast is sent for downloads.
                    cache.setStatus(filename, CacheItem.CacheItemState.CANCELLED);
                }
            }
            else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FROM_URI);
                if (filename != null && filename.length() > 0 && cache.contains(filename)) {
                    cache.setStatus(filename, CacheItem.CacheItemState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a message the error names the file; without one, the generic error with
                    // an empty file is sent instead.
                    if (errorMessage!=null && errorMessage.length()>0) {
                        Intent error = new Intent();
                        error.setAction(BROADCAST_ERROR);
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        error.putExtra(EXTRA_FILE, filename);
                        sendBroadcast(error);
                    }
                    else
                        broadcastError();
                }
            }
        }
    }
}
