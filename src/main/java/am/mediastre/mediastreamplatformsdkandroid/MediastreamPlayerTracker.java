/*
 * Reports playback analytics by sending GET requests to a tracking host that depends on the
 * config's environment. startTrackPing starts a timer that fires at once and then every 30
 * seconds. Each tick builds a URL from the config and the player's current state and hands it to a
 * background task. The first tick also sends a start request, and the shared firstStart flag keeps
 * that to one start request. canPlayDate is set from outside and lets the start request report how
 * long ago playback became possible.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MediastreamPlayerTracker {
    /**
     * Used both as the timer period, times 1000 to give 30000 ms, and as the jE value sent with
     * every request, so changing it changes both.
     */
    private static Integer PING_INTERVAL_SECONDS = 30;
    private static String TRACK_HOST_PROD = "https://track.videoservice.example/";
    private static String TRACK_HOST_QA = "https://qa.track.videoservice.example/";
    private String trackHost = "";

    private Timer pingTimer;
    private boolean firstStart;
    private MediastreamPlayer player;
    private MediastreamPlayerConfig config;
    private Date canPlayDate;

    private String uniqueID;

    public MediastreamPlayerTracker(MediastreamPlayer player, MediastreamPlayerConfig config) {
        this.player = player;
        this.config = config;
        this.firstStart = true;

        if (config.environment == MediastreamPlayerConfig.Environment.QA)
            this.trackHost = TRACK_HOST_QA;
        else
            this.trackHost = TRACK_HOST_PROD;

        // Read once here, so every request from this tracker sends the same iG value.
        this.uniqueID = player.getUniqueID();
    }

    /**
     * Only read while firstStart is true; if it is still null when the start request is built, Du
     * is left out.
     */
    public void setCanPlayDate(Date canPlayDate) {
        this.canPlayDate= canPlayDate;
    }

    // Ping Task
    public void startTrackPing() {
        pingTimer = new Timer();
        // A delay of 0 runs the first tick immediately. schedule uses fixed-delay timing, so a
        // slow tick pushes later ticks back instead of bunching them up.
        pingTimer.schedule(new PingTask(), 0, PING_INTERVAL_SECONDS * 1000);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and startTrackPing
     * creates a fresh one. With no timer running, this does nothing.
     */
    public void stopTrackPing() {
        if(pingTimer != null) {
            pingTimer.cancel();
            pingTimer.purge();
            pingTimer = null;
        }
    }

    // Tracking
    private final void track(boolean startRequest) {

        // The query string is built before firstStart is cleared below, so the start request still
        // includes Du.
        String querystring = getUrlQueryString();

        String type = "media";
        if (config.type == MediastreamPlayerConfig.PlayerType.LIVE) {
            type = "live";
        }

        String trackUrl = trackHost;
        // A start request goes to trackHost + "s/track/<session>/<live|media>/<id>", and a ping
        // omits "s/".
        if (startRequest) trackUrl += "s/";
        trackUrl += "track/" + player.getSessionID() + "/" + type + "/" + config.id + querystring;
        // From here on only pings are sent, and later query strings leave out Du.
        if (startRequest) this.firstStart = false;

        new SendTrackDataTask().execute(trackUrl);
    }

    /**
     * Required fields come first, then player metrics that are added only when positive. For
     * example, a height of 720 adds &VH=720, while a duration of 0 adds nothing.
     */
    private String getUrlQueryString() {
        String querystring = "?LE=" + config.accountID;
        if (config.customerID != null)
            querystring += "&YB=" + config.customerID;
        if (config.analyticsCustom != null)
            querystring += "&CU=" + config.analyticsCustom;
        querystring += "&Wo=" + player.getSessionID();
        querystring += "&iG=" + this.uniqueID;
        querystring += "&jE=" + PING_INTERVAL_SECONDS;
        querystring += "&Vv=" + player.getWaitingCount();

        Integer height = player.getHeight();
        Integer bitrate = player.getBitrate();
        Long bandwidth = player.getBandwidth();
        Integer duration = player.getDuration();
        long currentTime =  player.getCurrentPosition();
        String hostName = player.getHostname();

        if(height > 0)
            querystring += "&VH=" + height;
        if(bitrate > 0)
            querystring += "&cP=" + bitrate;
        if(bandwidth > 0)
            querystring += "&bw=" + bandwidth;
        if(duration > 0)
            querystring += "&md=" + duration;
        if(currentTime> 0)
            querystring += "&CT=" + currentTime;
        if(player != null)
            querystring += "&pt=" + player;
        if(hostName != null)
            querystring += "&es=" + hostName;

        if(this.firstStart && this.canPlayDate != null) {
            // Elapsed milliseconds since canPlayDate; for example, a canPlayDate 1500 ms in the
            // past gives &Du=1500.
            querystring += "&Du=" + (new Date().getTime() - this.canPlayDate.getTime());
        }

        // Current epoch milliseconds, appended last, so successive requests get different URLs.
        querystring += "&_=" + new Date().getTime();
        return querystring;
    }

    // Classes
    private class PingTask extends TimerTask
    {
        @Override
        public void run()
        {
            // On the first tick the start request goes before the ping, and only it carries Du.
            // Later ticks send only the ping.
            if(firstStart) track(true);
            track(false);
            // Reset after the tick's requests read it, so Vv counts waits since the previous tick.
            player.clearWaitingCount();
        }
    }

    /**
     * Runs each request off the calling thread. The result is always null and never used, so a
     * failure is printed and then dropped.
     */
    private class SendTrackDataTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String trackUrl = params[0];
            HttpURLConnection urlConnection = null;
            InputStream inStream = null;
            try {
                URL url = new URL(trackUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                System.out.println("<<<<responseCode: " + urlConnection.getResponseCode());
                // getResponseCode sends the GET request, the default method. Only a 200 response
                // has its body read, and only up to the first line.
                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inStream = urlConnection.getInputStream();
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream));
                    String line = "";
                    boolean shouldContinue = true;
                    while(shouldContinue && (line = bReader.readLine()) != null){
                        try {
                            System.out.println("<<<<<lalalala"+line);
                            shouldContinue = false;
                        }catch (Exception e){
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("Error on tracking: " + e);
                return null;
            } finally {
                // Runs whether or not the request failed, so the stream is closed and the
                // connection released on every path.
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }
    }
}
