/*
 * Runs as an IntentService, handling one save request at a time on a worker thread; the map
 * arrives as a Parcelable extra and is turned into UTF-8 JSON by AudioCacheMap.toJson, the format
 * AudioCacheLoader reads back.
 */
package com.callevio.rja3nabdinefhg;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE as JSON to the app file EXTRA_FILENAME and
 * broadcasts SAVED or ERROR (both with EXTRA_FILENAME).
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_AUDIO_CACHE = "com.callevio.rja3nabdinefhg.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.callevio.rja3nabdinefhg.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.callevio.rja3nabdinefhg.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.callevio.rja3nabdinefhg.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        boolean saved = false;
        // A missing filename or map skips the write and sends ERROR.
        if (filename != null && filename.length() > 0 && map != null) {
            try {
                // The JSON is built before the file is opened, so a JSONException leaves any
                // previously saved file untouched.
                byte[] data = map.toJson().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces an existing file of that name and keeps it readable only
                // by this app.
                try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                saved = true;
            } catch (IOException | JSONException e) {
                saved = false;
            }
        }
        Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
