/*
 * Runs TrackInfoTest's flow on the screens whose content has a live stream and checks the stream's
 * info dialog. One test reads a reachable status page and checks how its fields are laid out in
 * the title and status views. The other sends every connection to a closed local port and checks
 * the fallback. It then checks that a later lookup does not try the failed address again.
 */
package com.callevio.rja3nabdinefhg;

import static com.callevio.rja3nabdinefhg.TrackInfoTest.SEP;
import static com.callevio.rja3nabdinefhg.TrackInfoTest.infoDialog;
import static com.callevio.rja3nabdinefhg.TrackInfoTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** Track info for a live stream: the station's status page, on the screens whose content has a stream. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StreamInfoTest {
    /**
     * The tests reuse TrackInfoTest's activity, host and helpers through this instance.
     */
    private final TrackInfoTest info;

    public StreamInfoTest(Screen screen) {
        info = new TrackInfoTest(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screen.withLiveStream();
    }

    @Before
    public void start() {
        // The runner calls only this class's @Before, so the delegate's start() has to be called
        // by hand.
        info.start();
    }

    @Test
    public void liveStreamShowsTheStationStatusAndSong() {
        AudioItem stream = info.trackInfo(AudioItem.Source.STREAM);
        Activity a = info.controller.get();
        // The stand-in's /7.html: 12,1,40,100,30,128,Placeholder Radio - Test Song
        assertEquals(stream.title + SEP + SEP + "Placeholder Radio - Test Song",
                text(R.id.title_text));
        // From the fields 12,1,40,100,30,128: 12 and 30 fill the current-listeners line, 40 the
        // peak, 100 the maximum and 128 the bitrate, one per line after the online status.
        assertEquals(a.getString(R.string.metadata_status_online) + SEP
                + a.getString(R.string.metadata_current_listeners, 12, 30) + SEP
                + a.getString(R.string.metadata_peak_listeners, 40) + SEP
                + a.getString(R.string.metadata_max_listeners, 100) + SEP
                + a.getString(R.string.metadata_bitrate, 128), text(R.id.shoutcast_text));
    }

    @Test
    public void unreachableStatusPageShowsTitleAndDescriptionAndIsNotAskedAgain() {
        // Kept so that the finally block can restore the JVM-wide default, which other tests
        // share.
        ProxySelector network = ProxySelector.getDefault();
        // The device's part: no route to the station's server (a proxy on a closed port).
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        AudioItem stream;
        try {
            stream = info.trackInfo(AudioItem.Source.STREAM);
        } finally {
            // Restored before the checks, so the second lookup below runs with the normal network.
            ProxySelector.setDefault(network);
        }
        // Without a status page the dialog falls back to the track's own title and description and
        // hides the status view.
        assertEquals(stream.title, text(R.id.title_text));
        assertEquals(stream.description, text(R.id.description_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
        infoDialog().dismiss();
        // The network is back, but the address that failed is not asked again.
        info.trackInfo(AudioItem.Source.STREAM);
        assertEquals(stream.title, text(R.id.title_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }
}
