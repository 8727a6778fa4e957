/*
 * Runs as an IntentService, so each request is handled in turn on a worker thread; the file is
 * read whole, decoded as UTF-8 and parsed by AudioCacheMap.fromJson. The extra keys have the same
 * values as AudioCacheSaver's, so a file written by that service can be read back here. Receivers
 * match on the action strings and the default category, and use the filename extra to tell results
 * apart.
 */
package com.callevio.rja3nabdinefhg;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app file EXTRA_FILENAME (written by AudioCacheSaver) into a new AudioCacheMap and
 * broadcasts LOADED with EXTRA_FILENAME and EXTRA_AUDIO_CACHE. A file that does not exist yet
 * loads as an empty map; an unreadable or corrupt file broadcasts ERROR with EXTRA_FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_AUDIO_CACHE = "com.callevio.rja3nabdinefhg.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.callevio.rja3nabdinefhg.extra.FILENAME";
    private static final String BROADCAST_LOADED = "com.callevio.rja3nabdinefhg.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.callevio.rja3nabdinefhg.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The map stays null, and ERROR is sent, when the filename is missing or empty.
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            try {
                map = AudioCacheMap.fromJson(readFile(filename));
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap(); // nothing saved yet
            } catch (IOException | JSONException | IllegalArgumentException e) {
                map = null;
            }
        }
        Intent result;
        if (map != null) {
            result = new Intent(BROADCAST_LOADED);
            result.putExtra(EXTRA_AUDIO_CACHE, map);
        } else {
            result = new Intent(BROADCAST_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }

    private String readFile(String filename) throws IOException {
        try (InputStream in = openFileInput(filename)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
            // across two 8192-byte reads still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
