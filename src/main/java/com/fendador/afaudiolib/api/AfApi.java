/*
 * Holds the two message buses that link a host app and the audio service, the message types
 * carried on them, and audio state that either side can set or read from any thread. The host
 * sends the "in" messages on inMsgs() and subscribes to outMsgs() for the "out" ones, and the
 * service does the reverse. The state fields are volatile, so each single read or write is seen
 * across threads, but no two fields change together atomically. setBackgroundChannelMsg both
 * stores a background channel choice and publishes it, so the choice reaches the host like any
 * other out message.
 */
package com.fendador.afaudiolib.api;

import android.content.Context;

import com.fendador.afaudiolib.dal.Channel;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

///
/// @file AfApi.java
/// @class AfApi
///
/// <p>The host app's API: messages in (host to service), messages out (library to host) and the
/// shared audio state.</p>
///
/// @ingroup API
///
public class AfApi
{
    /// A message channel; send may be called from any thread.
    public static class MsgBus
    {
        /**
         * toSerialized lets onNext be called from several threads at once without breaking the Rx
         * contract. A PublishSubject keeps nothing, so a subscriber sees only messages sent after
         * it subscribed.
         */
        private final Subject<Object> mSubject = PublishSubject.create().toSerialized();

        public void send(Object msg) { mSubject.onNext(msg); }

        /**
         * Each call makes a new Flowable over the same subject. BUFFER queues messages without
         * limit for a subscriber that falls behind, rather than dropping them or failing.
         */
        public Flowable<Object> asFlowable() { return mSubject.toFlowable(BackpressureStrategy.BUFFER); }
    }

    /// in: host app to service
    public static class InitAudioSubsystemMsg {}
    public static class DestroyAudioSubsystemMsg {}
    public static class StartAudioMsg {}
    public static class StopAudioMsg {}
    public static class NextAudioMsg {}
    public static class PrevAudioMsg {}
    public static class CloseAudioMsg {}
    public static class StartDiscoveryMsg {}
    public static class StopDiscoveryMsg {}

    public static class SetChannelMsg
    {
        private final int channel;
        /**
         * The channel number is stored as given, with no range check here.
         */
        public SetChannelMsg(int channel) { this.channel = channel; }
        public int channel() { return channel; }
    }

    /// out: library to host app
    public static class ApplicationFinishMsg {}
    public static class AudioReadyMsg {}

    public static class AudioStateMsg
    {
        public final int state;
        public AudioStateMsg(int state) { this.state = state; }
    }

    public static class AudioFocusMsg
    {
        public final int focusChange;
        public AudioFocusMsg(int focusChange) { this.focusChange = focusChange; }
    }

    public static class HeadsetMsg
    {
        public final boolean disconnected;
        public final int volume;
        public HeadsetMsg(boolean disconnected, int volume) { this.disconnected = disconnected; this.volume = volume; }
    }

    public static class ChannelsReceivedMsg
    {
        public final Channel[] channels;
        public final int hostCount;
        public final int audioMode;
        public ChannelsReceivedMsg(Channel[] channels, int hostCount, int audioMode)
        {
            this.channels = channels;
            this.hostCount = hostCount;
            this.audioMode = audioMode;
        }
    }

    public static class ChannelSelectedMsg
    {
        public final boolean background;
        public final int channel;
        /**
         * The one-argument form marks the choice as not made in the background.
         */
        public ChannelSelectedMsg(int channel) { this(false, channel); }
        public ChannelSelectedMsg(boolean background, int channel) { this.background = background; this.channel = channel; }
    }

    public static class DemoModeMsg
    {
        public final boolean isDemo;
        public DemoModeMsg(boolean isDemo) { this.isDemo = isDemo; }
    }

    public static class AudioPreferenceChangeMsg
    {
        public final String key;
        public AudioPreferenceChangeMsg(String key) { this.key = key; }
    }

    /// Wi-Fi state reported by WifiController.
    public static class WifiStatusMsg
    {
        public final boolean enabled;
        public final boolean connected;
        public WifiStatusMsg(boolean enabled, boolean connected) { this.enabled = enabled; this.connected = connected; }
    }

    /// Handed to REST listeners when a request finds no connection.
    public static class NoInternetDetectedMsg
    {
        public final String url;
        public NoInternetDetectedMsg(String url) { this.url = url; }
    }

    /**
     * Two separate buses keep the directions apart: a subscriber to one never sees messages sent
     * on the other.
     */
    private final MsgBus mInMsgs = new MsgBus();
    private final MsgBus mOutMsgs = new MsgBus();

    /**
     * The app context must be set before code that reaches it through the api is used, such as
     * PREFS and WifiController. With no context, PREFS falls back to defaults and WifiController
     * cannot register its receiver.
     */
    private volatile Context mAppContext;
    private volatile boolean mIsAudioPlaying;
    private volatile boolean mIsAudioSourceConnected;
    private volatile int mCurrentChannel;
    private volatile ChannelSelectedMsg mBackgroundChannelMsg;

    public MsgBus inMsgs() { return mInMsgs; }

    public MsgBus outMsgs() { return mOutMsgs; }

    public Context getAppContext() { return mAppContext; }

    public void setAppContext(Context context) { mAppContext = context; }

    public boolean isAudioPlaying() { return mIsAudioPlaying; }

    public void setIsAudioPlaying(boolean isPlaying) { mIsAudioPlaying = isPlaying; }

    public void setIsAudioSourceConnected(boolean isConnected) { mIsAudioSourceConnected = isConnected; }

    public void setCurrentChannel(int channel) { mCurrentChannel = channel; }

    /// A channel chosen in the background (notification, media buttons) is kept and told to the host app.
    public void setBackgroundChannelMsg(ChannelSelectedMsg msg)
    {
        // The field is written before the send, so the stored value always matches the last
        // background message sent.
        mBackgroundChannelMsg = msg;
        mOutMsgs.send(msg);
    }

    /// Asks the service to start audio.
    public void startAudio() { mInMsgs.send(new StartAudioMsg()); }
}
