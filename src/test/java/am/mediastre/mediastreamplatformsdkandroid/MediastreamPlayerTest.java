/*
 * Runs MediastreamPlayer under Robolectric against a local HTTP server that records every request
 * URI. The tracker's QA host is pointed at that server. Every shadow media lasts 60000 ms and at
 * 1000 ms reports both a buffering start and a bandwidth of 1500 kbps. Each test prepares a QA
 * player and drives play, pause, release and the main looper. It then takes requests from the
 * queue and checks their paths and query values.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerTest {
    /**
     * Filled by the server's handler thread and polled by the tests with a timeout.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Only the QA host is replaced, which is why prepared forces the QA environment.
        ReflectionHelpers.setStaticField(MediastreamPlayerTracker.class, "TRACK_HOST_QA",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Duration 60000 ms, which the start request carries as md, and no preparation delay.
            ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(60000, 0);
            media.scheduleInfoAtOffset(1000, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
            // Code 703 is the player's bandwidth info, so 1500 kbps should surface as bw=1500000.
            media.scheduleInfoAtOffset(1000, 703, 1500);
            return media;
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private MediastreamPlayer prepared(MediastreamPlayerConfig config) throws Exception {
        config.environment = MediastreamPlayerConfig.Environment.QA;
        MediastreamPlayer player = new MediastreamPlayer(RuntimeEnvironment.getApplication(), config);
        // Idling runs the prepared callback, which records the can-play time and starts playback
        // under autoPlay.
        shadowOf(getMainLooper()).idle();
        return player;
    }

    private String nextRequest() throws InterruptedException {
        // Requests arrive on another thread, so this waits up to 10 seconds before failing.
        String request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no track request", request);
        return request;
    }

    private static String value(String request, String key) {
        // Captures the value after ?key= or &key= up to the next &, and gives null when the key is
        // absent.
        Matcher matcher = Pattern.compile("[?&]" + key + "=([^&]*)").matcher(request);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Test
    public void playingSendsStartRequestThenPing() throws Exception {
        // Keyed by the exact playlist URL the player builds, so getBitrate reads 800000 and the
        // request carries it as cP.
        ShadowMediaMetadataRetriever.addMetadata("https://qa.videoservice.example/video/m1.m3u8?sdk=true&c=7",
                MediaMetadataRetriever.METADATA_KEY_BITRATE, "800000");
        MediastreamPlayerConfig config = new MediastreamPlayerConfig("m1",
                MediastreamPlayerConfig.PlayerType.VOD, "acc");
        config.customerID = "7";
        config.analyticsCustom = "cu";
        config.autoPlay = true;
        MediastreamPlayer player = prepared(config);
        String session = player.getSessionID();

        String start = nextRequest();
        // The session appears both in the path and as Wo, and iG is taken from the request itself
        // because it is generated.
        assertTrue(start, start.startsWith("/s/track/" + session + "/media/m1?LE=acc&YB=7&CU=cu&Wo=" + session
                + "&iG=" + value(start, "iG") + "&jE=30&Vv=0&cP=800000&md=60000&pt="));
        assertEquals("qa.videoservice.example", value(start, "es"));
        assertTrue(Long.parseLong(value(start, "Du")) >= 0);
        String ping = nextRequest();
        // The second request is a ping under /track rather than /s/track.
        assertTrue(ping, ping.startsWith("/track/" + session + "/media/m1?"));
        // iG stays the same between start and ping, and Du is sent only with start.
        assertEquals(value(start, "iG"), value(ping, "iG"));
        assertNull(value(ping, "Du"));
        player.release();
    }

    @Test
    public void liveConfigTracksLiveAndPlaysLivePlaylist() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(
                "https://qa.videoservice.example/live-stream-playlist/l1.m3u8?sdk=true",
                MediaMetadataRetriever.METADATA_KEY_BITRATE, "500000");
        // No customerID is set, so the playlist query is just sdk=true.
        MediastreamPlayer player = prepared(new MediastreamPlayerConfig("l1",
                MediastreamPlayerConfig.PlayerType.LIVE, "acc"));
        player.play();

        String start = nextRequest();
        assertTrue(start, start.startsWith("/s/track/" + player.getSessionID() + "/live/l1?"));
        assertEquals("500000", value(start, "cP"));
        assertTrue(nextRequest().startsWith("/track/" + player.getSessionID() + "/live/l1?"));
        player.release();
    }

    @Test
    public void laterTicksSendOnlyPingsAndCountWaitsSincePreviousTick() throws Exception {
        MediastreamPlayer player = prepared(new MediastreamPlayerConfig("m1",
                MediastreamPlayerConfig.PlayerType.VOD, "acc"));
        player.play();
        nextRequest();
        nextRequest();

        // Advancing 1 s reaches the scheduled offset, firing the buffering start and the bandwidth
        // infos.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        player.pause();
        player.play();
        // After the pause/play cycle, the next request is a ping, not a second start.
        String ping = nextRequest();
        assertTrue(ping, ping.startsWith("/track/"));
        // One buffering start gives Vv=1, 1500 kbps becomes bw=1500000, and the position is
        // CT=1000 ms.
        assertEquals("1", value(ping, "Vv"));
        assertEquals("1500000", value(ping, "bw"));
        assertEquals("1000", value(ping, "CT"));
        assertNull(value(ping, "Du"));

        player.pause();
        player.play();
        // No buffering happened since the last ping, so Vv falls back to 0.
        assertEquals("0", value(nextRequest(), "Vv"));
        player.release();
        // After release, no request arrives within a second.
        assertNull(requests.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void pauseCompletionAndReleaseStopTracking() throws Exception {
        MediastreamPlayer player = prepared(new MediastreamPlayerConfig("m1",
                MediastreamPlayerConfig.PlayerType.VOD, "acc"));
        player.play();
        // Read by reflection so the private pingTimer can be inspected.
        Object tracker = ReflectionHelpers.getField(player, "tracker");
        player.pause();
        assertNull(ReflectionHelpers.getField(tracker, "pingTimer"));
        player.play();
        // A minute of idling runs past the 60000 ms end, so the completion listener stops the
        // pings.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(ReflectionHelpers.getField(tracker, "pingTimer"));
        player.play();
        player.release();
        assertNull(ReflectionHelpers.getField(tracker, "pingTimer"));
    }
}
