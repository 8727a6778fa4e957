/*
 * Downloads run one at a time on the IntentService worker thread, while onStartCommand first sees
 * every intent on the main thread. The two sides share static maps: onStartCommand numbers each
 * intent, records cancels by uri and remembers temp paths, and the worker compares its own number
 * with the latest cancel before and during the transfer. A file is written to a temp file and
 * renamed into place only after a full, uncancelled read, so the target path never holds a partial
 * download.
 */
package com.callevio.rja3nabdinefhg;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads FROM_URI to TO_PATH (through TO_PATH + ".tmp") one intent at a time and broadcasts
 * DOWNLOADING, DOWNLOADED or ERROR. The CANCEL action is handled on the main thread in
 * onStartCommand: it stops a running or queued download of FROM_URI, deletes its temp file and
 * broadcasts CANCELLED.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.callevio.rja3nabdinefhg.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADED = "com.callevio.rja3nabdinefhg.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.callevio.rja3nabdinefhg.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_CANCELLED = "com.callevio.rja3nabdinefhg.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.callevio.rja3nabdinefhg.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.callevio.rja3nabdinefhg.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.callevio.rja3nabdinefhg.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.callevio.rja3nabdinefhg.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.callevio.rja3nabdinefhg.extra.AUTOPLAY";
    private static final String EXTRA_ACCEPT_HEADER = "com.callevio.rja3nabdinefhg.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.callevio.rja3nabdinefhg.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.callevio.rja3nabdinefhg.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String TEMP_SUFFIX = ".tmp";
    /**
     * A stalled read fails with an IOException after 30 s.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /** Internal extra: the request number given to a download intent in onStartCommand. */
    private static final String EXTRA_REQUEST = "com.callevio.rja3nabdinefhg.FileDownloader.extra.REQUEST";

    /** Numbers every request in the order it arrives (cancels and downloads alike). */
    private static final AtomicLong requests = new AtomicLong();
    /**
     * uri -> number of its latest cancel request. A download is cancelled when a cancel of its uri
     * arrived after the download was requested, so later downloads of the same uri are unaffected.
     */
    private static final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();
    /** uri -> temp file of its latest download request. */
    private static final Map<String, String> tempPaths = new ConcurrentHashMap<>();

    /** Thrown inside the download when its uri was cancelled. */
    private static final class CancelledException extends Exception {
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every intent, even a null one, takes the next number, so later requests always compare
        // higher.
        long request = requests.incrementAndGet();
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                if (fromUri != null && fromUri.length() > 0) {
                    // For example, a download numbered 3 followed by this cancel numbered 5 is
                    // cancelled, because 5 > 3, while a download numbered 6 sent afterwards is
                    // not.
                    cancelledAt.put(fromUri, request);
                    String tempPath = tempPaths.get(fromUri);
                    // Deleting the temp file of a running download does not stop it by itself; the
                    // worker sees the cancel at its next chunk.
                    if (tempPath != null) new File(tempPath).delete();
                    Intent i = new Intent(BROADCAST_CANCELLED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FROM_URI, fromUri);
                    sendBroadcast(i);
                }
            } else {
                // The number rides on the intent that super.onStartCommand queues, so the worker
                // can read it back.
                intent.putExtra(EXTRA_REQUEST, request);
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // A later request for the same uri replaces this temp path, so a cancel deletes
                // only the newest one.
                if (fromUri != null && toPath != null) tempPaths.put(fromUri, toPath + TEMP_SUFFIX);
            }
        }
        // The cancel intent goes through the queue too (onHandleIntent ignores it), so that the
        // service still stops itself after its last request.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String fromUri, long request) {
        Long cancel = cancelledAt.get(fromUri);
        // Strictly greater: a cancel counts only if it arrived after the download request, and
        // since numbers are unique, equal never occurs.
        return cancel != null && cancel > request;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            // The ERROR broadcast may carry a null uri here.
            broadcastError(fromUri, "Invalid download request");
            return;
        }
        // 0 when the extra is absent, which any recorded cancel of the uri beats.
        long request = intent.getLongExtra(EXTRA_REQUEST, 0);
        if (isCancelled(fromUri, request)) return; // cancelled while queued, CANCELLED already sent
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        File target = new File(toPath);
        // Without overwrite, an existing target counts as done, and DOWNLOADED is sent without any
        // network access.
        if (!overwrite && target.exists()) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }

        Intent downloading = new Intent(BROADCAST_DOWNLOADING);
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra(EXTRA_FROM_URI, fromUri);
        downloading.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(downloading);

        // This is the same path that onStartCommand stored; for example, /cache/a.mp3 is written
        // as /cache/a.mp3.tmp.
        File temp = new File(toPath + TEMP_SUFFIX);
        try {
            download(fromUri, request, temp, intent.getStringExtra(EXTRA_ACCEPT_HEADER),
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES));
            // Checked again after the loop, because otherwise a cancel arriving after the last
            // chunk would still be renamed into place.
            if (isCancelled(fromUri, request)) throw new CancelledException();
            // An existing target is removed before the rename; a failure of either step becomes an
            // error, and the temp file is deleted.
            if (target.exists() && !target.delete()) throw new IOException("Unable to replace " + toPath);
            if (!temp.renameTo(target)) throw new IOException("Unable to rename " + temp.getPath() + " to " + toPath);
            broadcastDownloaded(fromUri, toPath, autoplay);
        } catch (CancelledException e) {
            // No broadcast is sent here, because CANCELLED went out when the cancel arrived.
            temp.delete();
        } catch (IOException e) {
            temp.delete();
            // Exceptions without a message fall back to their toString.
            broadcastError(fromUri, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void download(String fromUri, long request, File temp, String accept, ArrayList<String> unacceptable)
            throws IOException, CancelledException {
        URLConnection connection = new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);
            connection.connect();
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                // Only HTTP connections are status-checked; anything outside 200-299, such as 404,
                // fails as HTTP 404 with the server's message.
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " " + http.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptable != null) {
                // Parameters and case are dropped before comparing, so audio/MPEG; charset=x
                // becomes audio/mpeg and matches a listed Audio/Mpeg.
                String mime = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
                for (String type : unacceptable) {
                    if (type != null && mime.equals(type.trim().toLowerCase(Locale.US)))
                        throw new IOException("Unacceptable content type: " + mime);
                }
            }
            File dir = temp.getParentFile();
            // Missing parent folders are created first, so the output stream can open the temp
            // file.
            if (dir != null) dir.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Cancellation is checked for each 16 KiB chunk before it is written, and
                    // throwing leaves the try-with-resources to close both streams.
                    if (isCancelled(fromUri, request)) throw new CancelledException();
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            // Disconnect runs on every exit path, including cancel and error.
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent i = new Intent(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        // autoplay is passed through unchanged for the receiver to act on.
        i.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String message) {
        Intent i = new Intent(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(i);
    }
}
