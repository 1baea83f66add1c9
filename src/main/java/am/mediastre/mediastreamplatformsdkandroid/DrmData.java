package am.mediastre.mediastreamplatformsdkandroid;

/** Media DRM data, held by MediastreamPlayerConfig.drmData. */
public class DrmData {
}
