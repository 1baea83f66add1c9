// Stand-in for the Google Media Framework's Video type, which no registry here serves: only the
// members that MediastreamPlayerConfig uses.
package com.google.android.libraries.mediaframework.exoplayerextensions;

public class Video {

    public enum VideoType {
        HLS
    }
}
