package am.mediastre.mediastreamplatformsdkandroid;

import com.google.android.libraries.mediaframework.exoplayerextensions.Video;

import java.util.ArrayList;

/**
 * Plain holder of public settings. The constructors chain, so every path runs the one-argument
 * form first.
 */
public class MediastreamPlayerConfig {

    public enum Environment {
        QA, PRODUCTION
    }

    /**
     * Types Of Player
     * */
    public enum PlayerType {

        /**
         * toString is overridden to return these strings instead of the constant names.
         */
        LIVE {
            @Override
            public String toString() {
                return "live-stream-playlist";
            }
        },
        VOD {
            @Override
            public String toString() {
                return "video";
            }
        }
    }

    /**
     * Environment player
     * */
    public Environment environment = Environment.PRODUCTION;

    /**
     * Media ID
     * */
    public String id;

    /**
     * Type of Player: VOD or Live
     * */
    public PlayerType type = PlayerType.VOD;

    /**
     * Advertisement tag path.
     * */
    public String adURL;

    /**
     * Analytics Account ID
     * */
    public String accountID;

    /**
     * Custom Analytics
     * */
    public String analyticsCustom;

    /**
     * Customer ID
     * */
    public String customerID;

    /**
     * Access Token (optional)
     * */
    public String accessToken;

    /**
     * Max Profile (optional)
     * */
    public String maxProfile;

    /**
     * Do not track option (optional)
     * */
    public Boolean dnt;

    /**
     * Autoplay true or false
     * */
    public boolean autoPlay = false;

    /**
     * Video to play (optional)
     * */
    public Video video;

    /**
     * Format that would be used for playing the video.
     * see {@link com.google.android.libraries.mediaframework.exoplayerextensions.Video.VideoType}
     * */
    public Video.VideoType videoType = Video.VideoType.HLS;


    /**
     * Construct player config with media ID
     * */
    public MediastreamPlayerConfig(String id) {
        // Created here so addAdCustomParameter and getAdQueryString work whichever constructor is
        // used.
        this.adCustomParameters = new ArrayList<AdParameter>();
        this.id = id;
    }

    /**
     * Construct player config with media ID, player type and account ID
     * */
    public MediastreamPlayerConfig(String id, PlayerType type, String accountID) {
        this(id);
        this.type = type;
        this.accountID = accountID;
    }

    /**
     * Construct player config with media ID, player type, account ID and ad tag URL
     * */
    public MediastreamPlayerConfig(String id, PlayerType type,
                                   String accountID, String adURL) {
        this(id, type, accountID);
        this.adURL = adURL;
    }

    /**
     * Construct player config with media ID, player type, account ID, ad tag URL and custom analytics
     * */
    public MediastreamPlayerConfig(String id, PlayerType type,
                                   String accountID, String adURL, String analyticsCustom) {
        this(id, type, accountID, adURL);
        this.analyticsCustom = analyticsCustom;
    }

    // Advertisement
    public void addAdCustomParameter(String key, String value) {
        // Pairs keep insertion order, and a repeated key is added again rather than replaced.
        adCustomParameters.add(new AdParameter(key, value));
    }

//  Ad Parameter list
    private ArrayList<AdParameter> adCustomParameters;
    private class AdParameter {
        public String key;
        public String value;
        public AdParameter(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Media Drm Data
     * */
    public DrmData drmData;

    // Path Generators
    public String getUrlQueryString() {
        // Optional values are appended only when non-null, e.g. dnt false, accessToken "abc" and
        // customerID "7" give "?sdk=true&dnt=false&access_token=abc&c=7".
        String querystring = "?sdk=true";
        if (dnt != null)
            querystring += "&dnt=" + dnt;
        if(accessToken != null)
            querystring += "&access_token=" + accessToken;
        if (customerID != null)
            querystring += "&c=" + customerID;
        if (maxProfile != null)
            querystring += "&max_profile=" + maxProfile;
        return querystring;
    }

    /**
     * Starts with "?mobile=true" even with no parameters, and each added pair follows in order,
     * e.g. ("pos","pre") gives "?mobile=true&pos=pre".
     */
    public String getAdQueryString() {
        String querystring = "?mobile=true";
        for (AdParameter adParam : adCustomParameters) {
            querystring += "&" + adParam.key;
            querystring += "=" + adParam.value;
        }
        return querystring;
    }

}
