package com.fendador.afaudiolib.bll.colleagues.base;

///
/// @file ControllerBase.java
/// @class ControllerBase
///
///	A mediator-like controller
///
/// @ingroup BLL/Colleague/base
///
public abstract class ControllerBase
{
    /// State of Discovery
    public static final int STATE_DISCOVERING = 0;
    /// State of being in playMode activity
    public static final int STATE_PLAYING = 1;
    /// State of Streaming playback(unicast) timed-out from service (clearing playMode state)
    public static final int STATE_TIMEOUT = 1000;
    /// State of Streaming(unicast) has prematurely been lost with connectivity.
    public static final int STATE_DROPOUT = 2;
    /// State reflecting an error condition at the audio service.
    public static final int STATE_ERROR = 2000;

    /// Pref key for WIFI signal level on the last remote system connected to of Integer type.
    public static final String PREF_WIFI_LEVEL = "wifiSignalLevel";
    /// Pref key for WIFI speed/linkSpeed on the last remote system connected to of Integer type.
    public static final String PREF_WIFI_SPEED = "wifiLinkSpeed";
    /// Pref key for the absolute timestamp of the last time a listener has streamed from an APBs.
    public static final String PREF_LAST_CONNECT_TIME = "lastConnectTimestamp";
    /// Pref key for the string volume level of the last reported volumeChanged for an APB.
    public static final String PREF_LAST_VOLUME = "lastVolume";
    /// Pref key for last good apb set selected if any.
    public static final String PREF_LAST_GOOD_APBS = "lastApbJsonArray";
    /// Pref key for whether WIFI debugging is enabled.
    public static final String PREF_WIFI_DBG_ENABLED = "debugWifiEnabled";
    /// Pref key for user configurable input buffer size.
    public static final String PREF_BUFFER_SIZE_MS = "bufferLatency";
    /// Default for PREF_BUFFER_SIZE_MS.
    public static final int PREF_BUFFER_SIZE_MS_DEFAULT = 75;

    /// DEFAULT PING INTERVAL(FREQUENCY) in seconds.
    public static final int DEFAULT_PING_INTERVAL = 60;

    /// Base URI of the REST API.
    public static final String REST_BASE_URI = "https://www.media-host.example/wp-content/plugins/waio/api";
    /// REST_API endpoint for branding json retrieval. FORMAT uid, maxWidth, maxHeight
    public static final String REST_CUSTOMIZE_URI = REST_BASE_URI+"/customize/%s?android=1&embed=1&wd=%d&ht=%d";
    /// REST_API endpoint for metrics post by Device. FORMAT: uid=UID STRING ONLY
    public static final String REST_METRICS_URI = REST_BASE_URI+"/track/%s?android=1";
    /// REST_API endpoint for ad json retrieval. FORMAT: uid, width, height
    public static final String REST_ADS_URI = REST_BASE_URI+"/ads/%s?wd=%d&ht=%d&android=1";

    /// Key and expected value of a response status.
    public static final String STATUS_KEY = "status";
    public static final String STATUS_VALUE = "success";

    /// Key for the session id sent in POST for metrics.
    public static final String METRICS_API_SESSION_ID = "session_id";

    /**
     * REST checks for this fragment in a URL to give embed requests a longer timeout.
     */
    public static final String EMBED_FLAG = "&embed=1";
    /**
     * Starts a query string, so it belongs only after a path with no other query.
     */
    public static final String ANDROID_FLAG = "?android=1";

    /// Default native audio sample rate and buffer size.
    public static final int NATIVE_DEFAULT_SAMPLE_RATE = 44100;
    public static final int NATIVE_DEFAULT_BUFFER_SIZE = 512;

    /// Used to distinguish mono single APB selections.
    public static final String APB_MODE_MONO = "mono";
    /// Used to distinguish stereo twin APB selections.
    public static final String APB_MODE_STEREO = "stereo";

    /**
     * Numeric counterparts of the mode strings above, with 0 meaning no mode is known yet.
     */
    public static final int MODE_UNKNOWN = 0;
    public static final int MODE_MONO = 1;
    public static final int MODE_STEREO = 2;

    /**
     * Volatile so the unsynchronized getter sees the latest value written by any thread through
     * the synchronized setter.
     */
    protected static volatile boolean mIsInternetDisconnectedOnRouter = false;

    public static synchronized void setIsInternetDown(boolean isDown) {
        mIsInternetDisconnectedOnRouter = isDown;
    }

    public static boolean isInternetDown() { return mIsInternetDisconnectedOnRouter; }

    /**
     * Two distinct request codes, so each result can be matched to the request that produced it.
     */
    public static final int REPORT_PERMISSION_ACCESS_COURSE_LOCATION = 127;
    public static final int BATTERY_OPTIMIZATION_IGNORE_REQUEST = 128;

    public static final int DEFAULT_AD_DELAY = 10000;
    public static final int DEFAULT_AD_RETRY_MS = 2000;
    public static final int DEFAULT_AD_RETRY_MULTI_MS = 4000;

    public static final String DEFAULT_AD_FILE = "ads.json";
    /**
     * Ad id used when no specific ad applies.
     */
    public static final int DEFAULT_AD_ID = 0;

    /// Default channel value for reporting.
    public static final int REPORT_CHANNEL_DEFAULT = -1;

    /**
     * Both operands are compile-time constants, so the forward reference to
     * DISCOVERY_SERIAL_RETRIES is folded at compile time: 1900 * 5 = 9500 ms. If the retry count
     * stops being a constant, this initializer would read it before it is set and get 0.
     */
    public static final int NATIVE_DISCOVERY_TIMEOUT_MS = 1900 * ControllerBase.DISCOVERY_SERIAL_RETRIES;

    public static final int DISCOVERY_SERIAL_RETRIES = 5;
}
