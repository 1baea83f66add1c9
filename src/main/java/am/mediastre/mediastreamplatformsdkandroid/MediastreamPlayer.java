/*
 * Builds an HLS playlist URL from the config's environment, type, id and query string, then plays
 * it on an Android MediaPlayer prepared asynchronously in the constructor. Listeners set up there
 * hand the tracker the time the media became playable, count buffering starts, convert bandwidth
 * info from kbps to bits per second, and stop tracker pings when playback completes. play, pause
 * and release pair each MediaPlayer call with starting or stopping the tracker's pings. The
 * tracker is given this player, and the getters expose the session ID, the wait count and media
 * values read from the MediaPlayer.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Plays the media that a config names on Android's MediaPlayer, and feeds the tracker its
 * values.
 */
public class MediastreamPlayer {
    /**
     * The constructor uses this base unless config.environment is QA.
     */
    private static String MEDIA_HOST_PROD = "https://videoservice.example/";
    private static String MEDIA_HOST_QA = "https://qa.videoservice.example/";
    /**
     * MediaPlayer's network-bandwidth info; its extra is in kbps.
     */
    private static final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;

    private MediaPlayer mediaPlayer;
    private MediastreamPlayerTracker tracker;
    /**
     * Fixed for the player's life, unlike getUniqueID.
     */
    private String sessionID;
    private String mediaURL;
    /**
     * Buffering starts since the last clearWaitingCount.
     */
    private int waitingCount;
    /**
     * Null until getBitrate first runs, then cached.
     */
    private Integer bitrate;
    /**
     * Latest reported network bandwidth in bits per second; 0 until the first report.
     */
    private long bandwidth;

    public MediastreamPlayer(Context context, MediastreamPlayerConfig config) throws IOException {
        this.sessionID = UUID.randomUUID().toString();

        String mediaHost = MEDIA_HOST_PROD;
        if (config.environment == MediastreamPlayerConfig.Environment.QA)
            mediaHost = MEDIA_HOST_QA;
        // For example, type video and id m1 give the host, then video/m1.m3u8, then the config's
        // query string such as ?sdk=true&c=7.
        this.mediaURL = mediaHost + config.type + "/" + config.id + ".m3u8" + config.getUrlQueryString();

        // The tracker must exist before the listeners below, which call into it.
        this.tracker = new MediastreamPlayerTracker(this, config);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            tracker.setCanPlayDate(new Date());
            if (config.autoPlay) play();
        });
        // Returning false reports the info as not handled; a bandwidth extra of 1500 kbps is
        // stored as 1500000.
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
                waitingCount++;
            else if (what == MEDIA_INFO_NETWORK_BANDWIDTH)
                bandwidth = extra * 1000L;
            return false;
        });
        mediaPlayer.setOnCompletionListener(mp -> tracker.stopTrackPing());
        mediaPlayer.setDataSource(context, Uri.parse(mediaURL));
        // Returns at once, and the prepared listener fires later, which is where autoPlay starts
        // playback.
        mediaPlayer.prepareAsync();
    }

    public void play() {
        mediaPlayer.start();
        tracker.startTrackPing();
    }

    public void pause() {
        mediaPlayer.pause();
        tracker.stopTrackPing();
    }

    /**
     * Pings stop before the MediaPlayer that the getters read from is released.
     */
    public void release() {
        tracker.stopTrackPing();
        mediaPlayer.release();
    }

    public String getSessionID() {
        return sessionID;
    }

    /**
     * Makes a new UUID on every call.
     */
    public String getUniqueID() {
        return UUID.randomUUID().toString();
    }

    public int getWaitingCount() {
        return waitingCount;
    }

    /**
     * A later reading then covers only buffering starts after this call.
     */
    public void clearWaitingCount() {
        waitingCount = 0;
    }

    public Integer getHeight() {
        return mediaPlayer.getVideoHeight();
    }

    // Read once, on the first ping off the main thread; 0 where the media has none.
    public Integer getBitrate() {
        if (bitrate == null) {
            // Set to 0 before trying, so a failed read is cached and not retried.
            bitrate = 0;
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                retriever.setDataSource(mediaURL, new HashMap<String, String>());
                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                // A non-numeric value throws NumberFormatException, which is caught below and
                // leaves 0.
                if (value != null) bitrate = Integer.valueOf(value);
            } catch (Exception e) {
                System.out.println("Error on bitrate: " + e);
            }
        }
        return bitrate;
    }

    public Long getBandwidth() {
        return bandwidth;
    }

    public Integer getDuration() {
        return mediaPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Follows the host chosen in the constructor.
     */
    public String getHostname() {
        return Uri.parse(mediaURL).getHost();
    }
}
