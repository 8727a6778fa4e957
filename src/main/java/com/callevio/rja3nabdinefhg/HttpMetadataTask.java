/*
 * Runs in the background, turns the stream url into its server's /7.html status page, reads the
 * whole body and parses it into listener counts, bitrate and song title. Any failure, from a bad
 * url to an unexpected body, comes back as null rather than as an exception.
 */
package com.callevio.rja3nabdinefhg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the Shoutcast server of a stream. The result is a
 * {@link ShoutcastInfo}, or null when the page could not be read or parsed.
 */
public class HttpMetadataTask extends TrackInfoTask<String> {

    /**
     * Receives the outcome of a status page lookup.
     */
    public interface LoaderListener {
        void onShoutcastInfoLoaded(ShoutcastInfo info);

        void onLoadError(String url, int errorCode);
    }

    private static final int TIMEOUT_MILLIS = 5000;

    public HttpMetadataTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // The status page lives on the stream's server: http://host:port/stream gives
            // http://host:port/7.html.
            URL stream = new URL(urls[0]);
            // A url without an explicit port gives -1 here, and the new URL then keeps the
            // protocol's default port; the stream's path and query are dropped.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers answer /7.html only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 yields null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(readAll(in));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, for example a ClassCastException when the url's
            // protocol does not give an HttpURLConnection.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,song
     * title" after the HTML tags are removed. The song title may contain commas.
     *
     * @return the parsed info, or null when the body has another format
     */
    static ShoutcastInfo parse(String html) {
        String text = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the title: 3,1,10,100,5,128,Artist - Song, Live gives the
        // title Artist - Song, Live.
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            // A single non-numeric count, as in an error page, makes the whole result null.
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // Decoding happens once, after all bytes are in, so a UTF-8 character split across two
        // 4096-byte reads stays intact.
        return out.toString("UTF-8");
    }
}
