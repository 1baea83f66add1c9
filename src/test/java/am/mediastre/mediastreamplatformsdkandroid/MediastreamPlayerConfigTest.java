/*
 * Checks the query strings that MediastreamPlayerConfig builds. The media string starts with
 * sdk=true and adds only the fields that are set, in a fixed order. The ad string starts with
 * mobile=true and keeps custom parameters in insertion order.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediastreamPlayerConfigTest {

    @Test
    public void mediaQueryStringAppendsOnlySetValuesInOrder() {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig("m1");
        // With only an id, no optional field is set.
        assertEquals("?sdk=true", config.getUrlQueryString());

        config.maxProfile = "720";
        config.customerID = "7";
        // c comes before max_profile even though maxProfile was assigned first, so the output
        // order is the builder's, not the assignment order.
        assertEquals("?sdk=true&c=7&max_profile=720", config.getUrlQueryString());
        config.accessToken = "abc";
        // A false dnt still counts as set and appears in the string.
        config.dnt = false;
        assertEquals("?sdk=true&dnt=false&access_token=abc&c=7&max_profile=720", config.getUrlQueryString());
    }

    @Test
    public void adQueryStringKeepsPairsInOrderAndRepeatsKeys() {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig("m1",
                MediastreamPlayerConfig.PlayerType.VOD, "acc", "https://ads.example/tag");
        assertEquals("?mobile=true", config.getAdQueryString());

        config.addAdCustomParameter("pos", "pre");
        config.addAdCustomParameter("cat", "news");
        // Reusing pos adds a second pair instead of replacing the first.
        config.addAdCustomParameter("pos", "mid");
        assertEquals("?mobile=true&pos=pre&cat=news&pos=mid", config.getAdQueryString());
    }
}
