/*
 * Connects Android audio services (focus, stream volume, headset and noisy broadcasts,
 * preferences) to a native audio engine reached through NativeController, and reports state to the
 * rest of the app as messages sent through api().outMsgs(). initAudioSubsystem must run first: it
 * stores the context, creates the UI handler, takes the Wi-Fi lock, reads volume levels and
 * creates the native controller that every audio call below uses. startAudio, restartAudio and
 * pauseAudio require a Wi-Fi connection and audio focus, and while audio runs a self-reposting
 * runnable polls the native state. Discovery JSON arriving in onDiscoveryFinished builds a
 * ChannelController, which setChannel then uses to map a requested channel onto an Apb and one of
 * its channels. Demo mode replaces native playback with a bound DemoPlayerService, and several
 * counters and volume and focus fields are static, so all instances share them.
 */
package com.fendador.afaudiolib.bll.colleagues;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.widget.SeekBar;

import com.fendador.afaudiolib.R;
import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.bll.app.DemoPlayerService;
import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.bll.helpers.LG;
import com.fendador.afaudiolib.bll.helpers.PREFS;
import com.fendador.afaudiolib.dal.Apb;
import com.fendador.afaudiolib.dal.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as its own focus, Wi-Fi status and discovery listener: initAudioSubsystem passes this to
 * WifiController.setStatusChangedListener and to NativeController.get, so those callbacks land in
 * the overrides near the end of the class.
 */
public class AudioController
        extends ControllerBase
        implements AudioManager.OnAudioFocusChangeListener,
        WifiController.OnWifiStatusChangeListener,
        NativeController.OnDiscoveryFinishedListener {

    public static final String TAG = AudioController.class.getSimpleName();
    public static final String SYS_VOLUME_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    /**
     * Called from setChannel with the current channel, after a change has been queued on the
     * native side; it is not called on the demo path or when ChannelController does not know the
     * channel.
     */
    public interface OnChannelChangedListener {
        void onChannelChanged(int channel);
    }

    /**
     * Written only through setIsAudioPlaying, which also mirrors it to AFAudioService.api();
     * volatile so the unsynchronized getters and broadcast receivers see writes made in the
     * synchronized methods.
     */
    private volatile boolean mIsAudioRunning;
    private volatile boolean mIsConnectedToApb;
    /**
     * Static, so shared by every instance; restartAudio reads the start count to choose between
     * resuming native audio (count above zero) and a full startAudio.
     */
    private static AtomicInteger mAudioStartCount = new AtomicInteger(0);
    private static AtomicInteger mAudioPauseCount = new AtomicInteger(0);
    private static AtomicInteger mAudioResumeCount = new AtomicInteger(0);
    /**
     * onDiscoveryFinished announces channels only when the new Apb count is above this value, and
     * it is only ever raised in the shown code.
     */
    private static AtomicInteger mDiscoveredApbCount = new AtomicInteger(0);
    private volatile boolean mIsDiscovering;
    /**
     * Holds the last nonzero stream volume: muteAudio saves into it and unmuteAudio restores it;
     * it is also the default getLastUserVolume falls back to when nothing has been stored yet.
     */
    private static int mLastVolume = 5;
    /**
     * Static flag updated by requestAudioFocus, abandonAudioFocus and onAudioFocusChange.
     */
    private static AtomicBoolean mHasAudioFocus = new AtomicBoolean(false);

    private ArrayList<OnChannelChangedListener> mListeners = new ArrayList<>();
    private Context mContext;
    private NativeController mNativeController;
    private AudioManager mAudioManager;
    private AudioFocusRequest mFocusRequest;
    private int mCurrentChannel = 0;
    /**
     * mOrigVol is the volume to return to when ducking ends, and mDuckVol is half of it;
     * mMaxVolume stays 0 until setVolumeLevels finds an AudioManager.
     */
    private int mDuckVol, mOrigVol, mMaxVolume;
    private boolean mIsDuckingAudio = false;
    private boolean mIsNoisyControlled, mIsExpressDevice;
    private boolean mIsHeadsetControlled;
    private boolean mIsHeadsetConnected;
    private SeekBar mVolumeSlider;
    private boolean mIsDemo;

    /**
     * Returns this so calls can be chained; the contains check means registering the same listener
     * twice leaves one entry, so it is notified once per channel change.
     */
    public AudioController addChannelChangedListener(OnChannelChangedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }

        return this;
    }
    public void removeChannelChangedListener(OnChannelChangedListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * Fetched lazily and cached; abandonAudioFocus sets the cache back to null, so the next call
     * fetches it again. Returns null while no context is set, which every caller checks.
     */
    public AudioManager getAudioManager() {
        if(mAudioManager == null && mContext != null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        return mAudioManager;
    }

    @Override
    public String toString() {
        // Shows the Apb list once discovery has produced channels, otherwise the default object
        // string.
        if (mChannelController != null && mChannelController.hasChannels()) {
            return Arrays.toString(mChannelController.getApbs());
        }

        return super.toString();
    }

    private ChannelController mChannelController;
    /**
     * Binding is started by startDemo; once connected, the service plays the channel that is
     * current at that moment and the demo flag is set, and a disconnect only clears the flag.
     */
    private ServiceConnection mDemoSvcConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            DemoPlayerService.DemoBinder demoBinder = (DemoPlayerService.DemoBinder) binder;
            mDemoService = demoBinder.getService();
            mDemoService.play(mCurrentChannel);
            mIsDemo = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mIsDemo = false;
        }
    };
    private DemoPlayerService mDemoService;
    /**
     * Reset to DISCOVERY_SERIAL_RETRIES each time startAudio actually starts audio.
     */
    private int mSerialRetries = DISCOVERY_SERIAL_RETRIES;
    /**
     * mDiscoEventTriggered limits the discovering message to one while not connected;
     * mChannelReceivedEventTriggered, once set in onDiscoveryFinished, stops the timeout message
     * from being posted.
     */
    private volatile boolean mDiscoEventTriggered, mChannelReceivedEventTriggered;
    private Handler mUiHandler;
    private boolean mWifiConnected;
    private WifiController mWifiController;

    /**
     * Returns the raw JSON that processApbJson last accepted, stored through PREFS, or null when
     * none was stored.
     */
    public static String getLastGoodApbList() {
        return PREFS.getString(PREF_LAST_GOOD_APBS, null);
    }
    public static void setLastGoodApbList(String json) {
        PREFS.putString(PREF_LAST_GOOD_APBS, json);
    }
    public static void setLastConnectTime(long timestamp) {
        PREFS.putLong(PREF_LAST_CONNECT_TIME, timestamp);
    }
    public static void setLastConnectTime() {
        setLastConnectTime(System.currentTimeMillis());
    }
    /**
     * Yields 0 when no connect time has been stored.
     */
    public static long getLastConnectTime() {
        return PREFS.getLong(PREF_LAST_CONNECT_TIME, 0);
    }


    // Polls the native audio state while audio is running
    private Runnable mWaioStateCheck = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself every 50 ms, so polling continues until removeCallbacks
            // is called; startAudio and toggleDemo remove it before posting again so only one copy
            // is queued, and onDestroy and toggleDemo remove it to stop polling.
            updateConnectedState();
            mUiHandler.postDelayed(this, 50);
        }
    };

    private static final String PREF_FIRST_LAUNCH = "prefIsFirstLaunch";

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one; every later postDelayed lands there. The volume levels are read before
     * NativeController.get because the sample rate and buffer size it receives also come from the
     * AudioManager. With a null context the buffer key is empty, no AudioManager is found and no
     * preference listener is registered.
     */
    protected void initAudioSubsystem(Context context) {
        mContext = context;
        mUiHandler = new Handler();

        if (mContext != null) {
            prefBufferKey = mContext.getString(R.string.pref_latency_key);
        }
        else {
            prefBufferKey = "";
        }

        mIsHeadsetConnected = isHeadsetConnected();
        // Assigns the Wi-Fi controller field, registers this as its status listener and reads the
        // current connection state in one expression; startAudio and restartAudio later check
        // mWifiConnected.
        mWifiConnected = (mWifiController = WifiController.get().setStatusChangedListener(this)).isWifiConnected();
        mWifiController.obtainWifiLock();
        // A missing Wi-Fi lock is only logged; startup carries on without it.
        if(!mWifiController.hasWifiLock()) {
            LG.Verbose(TAG, "-----------------------------");
            LG.Warn(TAG, "FAILED TO GET A WIFI LOCK!");
            LG.Verbose(TAG, "-----------------------------");
        }

        setVolumeLevels();
        mNativeController = NativeController.get(getSampleRate(), getBufferSize(), this);

        if (mContext != null) {
            PreferenceManager.getDefaultSharedPreferences(mContext).registerOnSharedPreferenceChangeListener(mSharedPrefChangedListener);
        }
    }

    /**
     * Starts from the stored user volume rather than the live stream volume; for example a stored
     * volume of 9 gives a duck volume of 4 through integer division.
     */
    protected void setVolumeLevels() {
        if (getAudioManager() != null) {
            mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mOrigVol = getLastUserVolume();
            mLastVolume = mOrigVol;
            mDuckVol = mOrigVol / 2;
        }
    }

    /**
     * Reads the device output sample rate on API 17 and later. getProperty can return null, and
     * Integer.parseInt then throws NumberFormatException, which is caught so the default is kept;
     * a reported "48000" becomes 48000.
     */
    protected int getDefaultSampleRate() {

        String rateStr = String.valueOf(NATIVE_DEFAULT_SAMPLE_RATE);
        AudioManager am = getAudioManager();
        if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rateStr = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        }

        int val = NATIVE_DEFAULT_SAMPLE_RATE;
        try {
            val = Integer.parseInt(rateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return val;
    }

    /**
     * Same pattern as getDefaultSampleRate, using the output frames-per-buffer property and the
     * native default buffer size as the fallback.
     */
    protected int getDefaultBufferSize() {

        String bufferStr = String.valueOf(NATIVE_DEFAULT_BUFFER_SIZE);
        AudioManager am = getAudioManager();
        if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            bufferStr = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }

        int val = NATIVE_DEFAULT_BUFFER_SIZE;
        try {
            val = Integer.parseInt(bufferStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return val;
    }

    /**
     * Before Lollipop it listens for the becoming-noisy broadcast; from Lollipop on it listens for
     * headset plug events instead, and only that path is guarded against registering twice.
     */
    protected void registerForNoisyControl() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            mContext.registerReceiver(mNoisyReceiver, intentFilter);
            mIsNoisyControlled = true;
        } else {
            registerForHeadsetControl();
        }
    }

    /**
     * Unregistering can throw, for example when the receiver is not registered; the exception is
     * logged and the finally block clears the flag in every case.
     */
    protected void unregisterForNoisyControl() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mIsNoisyControlled) {
                try {
                    if (mContext != null) {
                        mContext.unregisterReceiver(mNoisyReceiver);
                    }
                } catch (Exception e) {
                    LG.Error(TAG, "Failed to unregister receiver", e);
                } finally {
                    mIsNoisyControlled = false;
                }
            }
        } else {
            unregisterForHeadsetControl();
        }
    }

    /**
     * The flag guard means repeated startAudio or restartAudio calls register the receiver only
     * once.
     */
    protected void registerForHeadsetControl() {
        if (!mIsHeadsetControlled) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            mContext.registerReceiver(mHeadsetReceiver, intentFilter);
            mIsHeadsetControlled = true;
        }
    }

    protected void unregisterForHeadsetControl() {
        if (mIsHeadsetControlled) {
            try {
                if (mContext != null) {
                    mContext.unregisterReceiver(mHeadsetReceiver);
                }
            } catch (Exception e) {
                LG.Error(TAG, "Failed to unregister receiver", e);
            } finally {
                mIsHeadsetControlled = false;
            }
        }
    }

    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Muting first stores the current volume in mLastVolume, so unmuteAudio can restore
            // it; the message then reports a disconnected headset together with the volume read
            // after the mute.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                muteAudio();
                api().outMsgs().send(new AfApi.HeadsetMsg(true, getSystemVolume()));
            }
        }
    };
    private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // A "state" extra of 0 means unplugged; a missing extra yields -1 and is treated
                // as connected.
                boolean disconnected = (intent.getIntExtra("state", -1) == 0);

                // A message is sent only on a transition: connected followed by state 0 sends a
                // disconnect, while state 0 when already disconnected sends nothing. The stored
                // state is updated either way.
                if ((mIsHeadsetConnected && disconnected) ||
                    (!mIsHeadsetConnected && !disconnected)) {

                    api().outMsgs().send(new AfApi.HeadsetMsg(disconnected, getSystemVolume()));
                }

                mIsHeadsetConnected = !disconnected;
            }
        }
    };

    /**
     * Restores the volume saved by startDucking; onAudioFocusChange calls this on focus gain only
     * while ducking is active.
     */
    protected void stopDucking() {
        if (getAudioManager() != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOrigVol, 0);
            mIsDuckingAudio = false;
        }
    }

    /**
     * Saves the live stream volume and halves it, for example 7 becomes 3; called on a transient
     * focus loss that permits ducking.
     */
    protected void startDucking() {
        if (getAudioManager() != null) {
            mOrigVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mDuckVol = mOrigVol / 2;
            mIsDuckingAudio = true;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mDuckVol, 0);
        }
    }

    public void onDestroy() {
        // Teardown order: release focus, stop polling, pause, stop the demo, drop receivers, release
        // Wi-Fi, then the native side last, since pauseAudio still calls into it.
        abandonAudioFocus();
        mUiHandler.removeCallbacks(mWaioStateCheck);
        if (isAudioPlaying()) {
            pauseAudio();
        }
        stopDemo();
        unregisterForNoisyControl();

        if (mWifiController != null) {
            mWifiController.onDestroy();
        }

        // Called without a null check, so initAudioSubsystem must have run before onDestroy.
        mNativeController.onDestroy();
    }

    /**
     * Reads the sample rate and buffer size again on every start; AudioReadyMsg is sent only when
     * the native start returns without throwing, and any exception yields false.
     */
    public synchronized boolean startNativeAudioSession() {
        try {
            int sampleRate = getSampleRate();
            int bufferSize = getBufferSize();

            mNativeController.startNativeAudio(sampleRate, bufferSize);
            api().outMsgs().send(new AfApi.AudioReadyMsg());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LG.Error(TAG, "FAILED TO START NATIVE AUDIO!!!!", e);
        }
        return false;
    }

    public boolean isExpressDevice() {
        return mIsExpressDevice;
    }
    public void setIsExpressDevice(boolean isExpress) {
        mIsExpressDevice = isExpress;
    }
    public String getDiscoveredApbs() {
        return mNativeController.getDiscoveredApbs();
    }

    public int getAudioMode() {
        return mNativeController.getAudioMode();
    }

    public String getSerialNumber() {

        return mNativeController.getConnectedApbSerial();
    }
    public String getFirstSerialNumber() {
        String val = mNativeController.getFirstSerialNumber();
        LG.Verbose(TAG, "AudioController.getFirstSerialNumber: %s", val);
        return val;
    }

    public String getConnectedApbIp() {
        return mNativeController.getConnectedApbIp();
    }

    public String getUserDeviceIp() {
        return mNativeController.getDeviceIpAddress();
    }

    public String getUserDeviceMacAddress() {
        return mNativeController.getDeviceMacAddress();
    }

    /**
     * Clamps negative native status values to 0, so -1 becomes 0 and updateConnectedState never
     * sees a negative state from here.
     */
    private int getWAIOState() {
        int audioState = mNativeController.getAudioStatus();
        return (audioState < 0) ? 0 : audioState;
    }

    /**
     * Runs on every poll. In the discovering state it sends at most one message until connected;
     * in every other state it sends the state each time and marks the Apb as connected when Wi-Fi
     * is up and the native state is playing. It returns -1 only if the read throws before
     * assigning.
     */
    private int updateConnectedState() {
        int audioState = -1;
        try {
            audioState = getWAIOState();

            if(audioState == STATE_DISCOVERING) {
                mIsDiscovering = true;
                if (!mIsConnectedToApb && !mDiscoEventTriggered) {
                    mDiscoEventTriggered = true;
                    api().outMsgs().send(new AfApi.AudioStateMsg(audioState));
                }
            }
            else {
                if (mWifiConnected && STATE_PLAYING == audioState) {
                    mIsConnectedToApb = true;
                    api().setIsAudioSourceConnected(mIsConnectedToApb);
                    mIsDiscovering = false;
                }
                api().outMsgs().send(new AfApi.AudioStateMsg(audioState));
            }
        } catch (AndroidRuntimeException e) {
            LG.Error(TAG, "ARE exception: ", e);
        }
        return audioState;
    }

    public boolean isDemo() {
        return mIsDemo;
    }
    /**
     * Leaving demo stops the service, then after 555 ms resumes native audio and restarts polling
     * 500 ms after that; entering demo stops polling, pauses native audio and binds the demo
     * service. The message carries the demo flag as it stands after the switch.
     */
    public AudioController toggleDemo() {
        if (isDemo()) {
            stopDemo();

            mUiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        restartAudio();
                        mUiHandler.removeCallbacks(mWaioStateCheck);
                        mUiHandler.postDelayed(mWaioStateCheck, 500);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        LG.Error(TAG, "RESTARTING AUDIO FAILED: ", ex);
                    }
                }
            }, 555);
        }
        else {
            // The flag must be set before startDemo, because startDemo binds only while it is
            // true.
            mIsDemo = true;
            mUiHandler.removeCallbacks(mWaioStateCheck);
            pauseAudio();
            startDemo();
        }

        api().outMsgs().send(new AfApi.DemoModeMsg(mIsDemo));
        return this;
    }

    /**
     * Binding is asynchronous; playback begins in onServiceConnected. Exceptions from binding or
     * pausing are only printed.
     */
    public AudioController startDemo() {

        if (mIsDemo && mContext != null) {
            try {
                mContext.bindService(new Intent(mContext, DemoPlayerService.class), mDemoSvcConnection, Context.BIND_AUTO_CREATE);
                if (isAudioPlaying()) {
                    pauseAudio();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * Clears the playing flag whether or not a demo was running; the service is stopped and
     * unbound only when the flag is set and the service is bound.
     */
    public AudioController stopDemo() {
        if (mIsDemo && mDemoService != null) {
            mIsDemo = false;
            try {
                mDemoService.stop();
                if (mContext != null) {
                    mContext.unbindService(mDemoSvcConnection);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        setIsAudioPlaying(false);
        return this;
    }

    public void postChannelEvent(int channel) {
        // Stores the selection as a background channel message on the API rather than sending it
        // through outMsgs.
        AFAudioService.api().setBackgroundChannelMsg(new AfApi.ChannelSelectedMsg(true, channel));
    }

    /**
     * Treats the channel number of the last entry in getAllChannels as the maximum and wraps past
     * it to 0: with a last channel of 3, current 1 goes to 2 and current 3 goes to 0. Returns
     * false when there are no channels or the current channel is negative.
     */
    public boolean nextChannel() {
        boolean hadChannel = false;
        if (mCurrentChannel >= 0) {
            ArrayList<Channel> allChannels = (mChannelController != null) ? mChannelController.getAllChannels() : null;
            if (allChannels != null && !allChannels.isEmpty()) {
                int currentChannel = mCurrentChannel;
                Channel maxChannel = allChannels.get(allChannels.size() - 1);
                currentChannel = (currentChannel + 1 <= maxChannel.channel) ? (currentChannel + 1) : 0;
                setChannel(currentChannel);
                postChannelEvent(currentChannel);

                hadChannel = true;
            }
        }
        return hadChannel;
    }

    /**
     * Wraps below 0 to the last entry's channel number: with a last channel of 3, current 0 goes
     * to 3 and current 2 goes to 1.
     */
    public boolean previousChannel() {
        boolean hadChannel = false;
        if (mCurrentChannel >= 0) {
            ArrayList<Channel> allChannels = (mChannelController != null) ? mChannelController.getAllChannels() : null;
            if (allChannels != null && !allChannels.isEmpty()) {
                int currentChannel = mCurrentChannel;
                Channel maxChannel = allChannels.get(allChannels.size() - 1);
                currentChannel = (currentChannel - 1 >= 0) ? (currentChannel - 1) : maxChannel.channel;
                setChannel(currentChannel);
                postChannelEvent(currentChannel);

                hadChannel = true;
            }
        }
        return hadChannel;
    }

    /**
     * Before Android O it uses the listener-based request; from O on it builds a music request
     * that accepts delayed gain. A delayed grant returns AUDIOFOCUS_REQUEST_DELAYED, which this
     * counts as not having focus. With no AudioManager the result is false.
     */
    public boolean requestAudioFocus() {
        boolean haveFocus = false;
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            int focus;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                focus = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } else {

                mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAcceptsDelayedFocusGain(true)
                        .setWillPauseWhenDucked(false)
                        .setOnAudioFocusChangeListener(this)
                        .build();

                focus = mAudioManager.requestAudioFocus(mFocusRequest);
            }

            haveFocus = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == focus);
        }
        mHasAudioFocus.set(haveFocus);
        return haveFocus;
    }


    /**
     * Clears the cached AudioManager afterwards, so the next getAudioManager call fetches it
     * again. On O and later with no earlier request, the result is 0 and counts as not abandoned;
     * the focus flag is set to the opposite of the result.
     */
    public boolean abandonAudioFocus() {
        boolean abandoned = false;
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            int focus;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                focus = mAudioManager.abandonAudioFocus(this);
            }
            else {
                focus = mFocusRequest != null ?
                            mAudioManager.abandonAudioFocusRequest(mFocusRequest) : 0;
            }

            abandoned = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == focus);
            mAudioManager = null;
        }
        mHasAudioFocus.set(!abandoned);
        return abandoned;
    }

    /**
     * Synchronized with restartAudio and pauseAudio so start, resume and pause do not interleave.
     * Does nothing while Wi-Fi is down; with Wi-Fi up the start counter is raised on every call,
     * even when audio is already playing.
     */
    public synchronized AudioController startAudio() {

        if(mWifiConnected) {
            int audioCount = mAudioStartCount.incrementAndGet();
            LG.Verbose(TAG, "START COUNT: %d", audioCount);

            // Native audio starts only when not already playing and focus is granted. Noisy or
            // headset receivers and state polling are registered only when it then starts.
            if(!isAudioPlaying() && requestAudioFocus()) {
                mSerialRetries = DISCOVERY_SERIAL_RETRIES;
                if (!isAudioPlaying()) {
                    if (!startNativeAudioSession()) {
                        return this;
                    }
                    setIsAudioPlaying(true);
                }

                registerForNoisyControl();
                // Removing before posting keeps a single polling runnable queued when startAudio
                // is called again.
                mUiHandler.removeCallbacks(mWaioStateCheck);
                mUiHandler.postDelayed(mWaioStateCheck, 50);
            }
        }
        return this;
    }

    /**
     * Once any start has been counted, it resumes native audio instead of starting a new session,
     * reannounces the current channel and registers the noisy or headset receiver; a failed resume
     * clears the playing flag. It does not post the polling runnable itself.
     */
    public synchronized AudioController restartAudio() {
        LG.Info(TAG, "AudioController_restartAudio: ");

        if(mWifiConnected) {
            if (mAudioStartCount.get() > 0) {

                if (requestAudioFocus()) {
                    try {
                        mNativeController.resumeNativeAudio();
                        mAudioResumeCount.incrementAndGet();
                        setIsAudioPlaying(true);
                        api().outMsgs().send(new AfApi.ChannelSelectedMsg(mCurrentChannel));
                        registerForNoisyControl();

                    } catch (Exception e) {
                        setIsAudioPlaying(false);
                        LG.Error(TAG, "FAILED TO RESTART NATIVE AUDIO: ", e);
                    }
                }
            } else {

                startAudio();
            }
        }
        return this;
    }

    /**
     * The playing flag is cleared and focus abandoned even when the native pause throws or no
     * native controller exists. Only before Lollipop is the receiver unregistered here; the
     * headset receiver stays registered until onDestroy.
     */
    public synchronized AudioController pauseAudio() {
        if (mNativeController != null) {
            try {
                mNativeController.pauseNativeAudio();
                mAudioPauseCount.incrementAndGet();
                Log.d(TAG, "at nativeAudioPause()");

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && mIsNoisyControlled) {
                    unregisterForNoisyControl();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "at nativeAudioPause failed:\n=====+++++++++++++++++++++", e);
            }
        }
        setIsAudioPlaying(false);
        abandonAudioFocus();

        return this;
    }

    public synchronized void startDiscovery() {
        mNativeController.startDiscovery();
    }
    public synchronized void stopDiscovery() {
        mNativeController.stopDiscovery();
    }

    public boolean hasAudioStream() {
        return isAudioPlaying();
    }

    public boolean isMuted() {
        // getSystemVolume returns -1 without an AudioManager, which counts as not muted.
        return (getSystemVolume() == 0);
    }

    /**
     * Only a positive volume is saved, so muting twice does not overwrite the saved level with 0.
     */
    public AudioController muteAudio() {
        int vol = getSystemVolume();
        if (vol > 0) {
            AudioController.mLastVolume = vol;
        }
        setVolume(0);
        return this;
    }

    public AudioController unmuteAudio() {
        setVolume(mLastVolume);
        return this;
    }

    public boolean isAudioSourceConnected() {
        return mIsConnectedToApb;
    }

    public boolean isAudioPlaying() {
        return mIsAudioRunning;
    }

    protected synchronized void setIsAudioPlaying(boolean isPlaying) {
        mIsAudioRunning = isPlaying;
        AFAudioService.api().setIsAudioPlaying(isPlaying);
    }

    /**
     * Accepts 0 to mMaxVolume inclusive, so before setVolumeLevels has run only 0 passes. If audio
     * is not playing it asks the API to start audio first. Only nonzero volumes are stored, so
     * unmuteAudio returns to the last audible level.
     */
    public boolean setVolume(int vol) {
        boolean wasSet = false;
        AudioManager audioManager = getAudioManager();
        if(audioManager != null && vol <= mMaxVolume && vol >= 0) {

            if (!AFAudioService.api().isAudioPlaying()) {
                AFAudioService.api().startAudio();
            }

            LG.Verbose(TAG, "SETTING VOLUME TO: %d", vol);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
            wasSet = true;

            if (vol > 0) {
                mLastVolume = vol;
                PREFS.putInt(PREF_LAST_VOLUME, vol);
            }

            if (mVolumeSlider != null) {
                mVolumeSlider.setProgress(vol);
            }
        }
        else {
            LG.Warn(TAG, "FAILED TO SET VOLUME: %d", vol);
        }

        return wasSet;
    }

    /**
     * Prefers the persisted volume and falls back to mLastVolume when none was stored.
     */
    public int getLastUserVolume() {
        return PREFS.getInt(PREF_LAST_VOLUME, mLastVolume);
    }

    /**
     * Math.round maps 4.5 to 5 and 4.49 to 4 before the integer range check.
     */
    public boolean setVolume(float vol) {
        int value = Math.round(vol);
        return setVolume(value);
    }

    public int getSystemVolume() {
        int volume = -1;
        if(getAudioManager() != null) {
            volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return volume;
    }

    /**
     * Negative channels are ignored. The channel is stored and published first; then, outside demo
     * mode and for a channel ChannelController knows, it is mapped onto an Apb channel and queued
     * on the native side, and listeners are notified. Otherwise it falls through to the demo
     * service, if bound.
     */
    public AudioController setChannel(int channel) {

        if(channel >= 0) {
            mCurrentChannel = channel;
            AFAudioService.api().setCurrentChannel(mCurrentChannel);

            if (!mIsDemo &&
                    mChannelController != null && mChannelController.hasChannel(channel)) {

                boolean hostMapsChannel = false, apbSet = false, needsHostSwitch = false;
                int apbChannel = channel;

                Apb apb = mChannelController.getActiveApb();
                if(apb != null && apb.containsChannel(mCurrentChannel)) {

                    // The offset from the Apb's base channel indexes its channel table: with base
                    // 4 and channel 6 the offset is 2, and a table of length 3 maps it to
                    // waioChannels[2].apbChannel.
                    int waioChannelOffset = channel - apb.waioBaseChannel;
                    hostMapsChannel = (apb.waioChannels != null && waioChannelOffset < apb.waioChannels.length);

                    if (hostMapsChannel) {
                        apbChannel = apb.waioChannels[waioChannelOffset].apbChannel;
                        apbSet = true;
                    }
                }

                if (!apbSet)
                {

                    // The AtomicInteger is used as an out parameter that findBestApbForChannel
                    // fills with the Apb index; -1 means none was found.
                    AtomicInteger apbIndex = new AtomicInteger(-1);
                    apb = mChannelController.findBestApbForChannel(mCurrentChannel, apbIndex);
                    if(apb != null && apbIndex.intValue() >= 0) {
                        int currentHostIndex = mChannelController.getActiveApbIndex();
                        int newHostIndex = apbIndex.intValue();

                        int waioChannelOffset = channel - apb.waioBaseChannel;
                        hostMapsChannel = (apb.waioChannels != null && waioChannelOffset < apb.waioChannels.length);

                        if (hostMapsChannel) {
                            apbChannel = apb.waioChannels[waioChannelOffset].apbChannel;
                            // The host is switched only when the best Apb's index differs from the
                            // active one, and the active index is updated before the change is
                            // queued.
                            needsHostSwitch = newHostIndex != currentHostIndex;
                            if (needsHostSwitch) {
                                mChannelController.setActiveApbIndex(newHostIndex);
                            }
                        }
                    }
                    else {
                        LG.Error(TAG, "Failed to find an apb to handle channel: %d", mCurrentChannel);
                    }
                }

                // When no table maps the channel, apbChannel keeps the requested number and is
                // queued to the current host without a switch.
                if (!needsHostSwitch) {

                    LG.Verbose(TAG,"Just channel change, no host switch");
                    mNativeController.queueChannelChange(apbChannel);
                }
                else {

                    LG.Verbose(TAG, "Cannel change and switch host also to host %s", apb.ipaddress);
                    // A host switch sends the new Apb's address with the channel and schedules the
                    // matching ACE buffer setting through setAceBuffer.
                    mNativeController.queueChannelChange(apb.ipaddress, apbChannel);
                    setAceBuffer();
                }

                for (OnChannelChangedListener listener : mListeners) {
                    listener.onChannelChanged(getCurrentChannel());
                }

                return this;
            }

            // Reached in demo mode or for a channel ChannelController does not know; the demo
            // service, if bound, plays the new channel.
            if (mDemoService != null) {
                mDemoService.play(mCurrentChannel);
            }
        }

        return this;
    }

    /**
     * Below API 17 the device properties are unavailable, so the native defaults are used
     * directly.
     */
    public int getSampleRate() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                getDefaultSampleRate() : NATIVE_DEFAULT_SAMPLE_RATE;
    }
    public int getBufferSize() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                getDefaultBufferSize() : NATIVE_DEFAULT_BUFFER_SIZE;
    }

    /**
     * Despite the name, returns whatever NativeController.getBufferSize reports, and 0 if the call
     * throws.
     */
    public int getBufferedMs() {
        try {
            return mNativeController.getBufferSize();
        } catch (AndroidRuntimeException e) {
            LG.Error(TAG, "An error has occurred: ", e);
        } catch (Exception e) {
            LG.Error(TAG, "An error has occurred: ", e);
        }

        return 0;
    }

    /**
     * Only AndroidRuntimeException is caught here; other exceptions from the native call reach the
     * caller.
     */
    public synchronized AudioController setBufferedMs(int ms) {
        try {
            LG.Info(TAG, "SETTING BUFFERED MS: %d", ms);
            mNativeController.setBufferSize(ms);
        } catch (AndroidRuntimeException e) {
            LG.Error(TAG, "Runtime error", e);
        }

        return this;
    }

    public AudioController setVolumeControlStream(Activity act) {
        if (act != null) {
            act.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        return this;
    }

    public float getMaxVolume() {
        return mMaxVolume;
    }
    /**
     * Returns the last nonzero volume this class recorded, not the live stream volume;
     * getSystemVolume reads the stream.
     */
    public float getStreamVolume() {
        return mLastVolume;
    }
    public int getCurrentChannel() {
        return mCurrentChannel;
    }

    public Apb getCurrentApb() {
        return (mChannelController != null) ? mChannelController.getActiveApb() : null;
    }

    /**
     * Uses the channel number as an index into getApbChannels, so channel 2 names the third entry;
     * it returns an empty string when the index is out of range or no controller exists.
     */
    public String getCurrentChannelName() {
        String channelName = "";

        if(mCurrentChannel >= 0 && mChannelController != null) {
            Channel[] channels = mChannelController.getApbChannels();
            if (channels.length > 0 && mCurrentChannel < channels.length) {
                Channel channel = channels[mCurrentChannel];
                channelName = channel.getNameOrChannel();
            }
        }

        return channelName;
    }

    public boolean isDiscovering() {
        return mIsDiscovering;
    }

    /**
     * A null or empty parse result leaves the existing ChannelController, stored JSON and connect
     * time untouched; a nonempty one replaces the controller and records both.
     */
    protected boolean processApbJson(String json) {

        boolean wasProcessed = false;
        if (json != null) {

            Apb[] apbs = Apb.getApbsFromJson(json);
            if (apbs != null && apbs.length > 0) {

                mChannelController = new ChannelController(apbs);
                setIsExpressDevice(mChannelController.isExpressDevice());
                setLastConnectTime();
                setLastGoodApbList(json);

                LG.Verbose(TAG, "CHANNEL MANAGER IS: %s", mChannelController);
                wasProcessed = true;
            }
        }
        return wasProcessed;
    }

    public int getApbAudioMode() {

        return mChannelController != null ?
                mChannelController.getAudioMode() : MODE_STEREO;
    }

    /**
     * Returns the controller's host-to-channel map itself, or null before discovery has produced
     * one.
     */
    public HashMap<String, List<Integer>> getChannelListMap() {
        return (mChannelController != null && mChannelController.mHostChannelMap != null) ?
                mChannelController.mHostChannelMap : null;
    }

    /**
     * Logs when there is no list but still returns it, so callers may receive null or an empty
     * list.
     */
    public List<Integer> getChannelList() {

        List<Integer> channels = mChannelController != null ? mChannelController.getChannelList() : null;

        if(channels == null || channels.isEmpty()) {
            LG.Error(TAG, "CHANNEL MANAGER IS NOT INITIALIZED!");
        }

        return channels;
    }

    /**
     * From Android M it scans the output devices for A2DP, wired headphones, wired headset or USB
     * headset; older versions ask the AudioManager for a wired or Bluetooth A2DP connection.
     */
    public boolean isHeadsetConnected() {
        AudioManager audioManager = getAudioManager();
        boolean isConnected = false;
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for(AudioDeviceInfo device : devices){
                    int deviceType = device.getType();
                    if(deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET || deviceType == AudioDeviceInfo.TYPE_USB_HEADSET) {
                        isConnected = true;
                        break;
                    }
                }
            }
            else {
                isConnected = mAudioManager.isWiredHeadsetOn() || mAudioManager.isBluetoothA2dpOn();
            }
        }
        return isConnected;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // The log line calls mContext.hashCode(), so this listener relies on initAudioSubsystem
        // having stored a context.
        LG.Info(TAG, "Request audio focus: thread id = %s, context = %s, listener = %s", Thread.currentThread().getId(), mContext.hashCode(), this.hashCode());
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                LG.Info(TAG, "========================");
                LG.Verbose(TAG, "AUDIO FOCUS GAINED!!!!");

                mHasAudioFocus.set(true);

                if (mIsDuckingAudio) {
                    stopDucking();
                }

                break;
            // A loss only clears the focus flag; playback is not paused here, and the change
            // reaches the rest of the app through the message sent below.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                boolean transientLoss = (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange);
                LG.Info(TAG, "========================");
                LG.Verbose(TAG, "AUDIO FOCUS LOST -> Transient: %s", transientLoss);

                mHasAudioFocus.set(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                startDucking();
                break;
        }

        // Every focus change is forwarded, including values the switch does not handle.
        AFAudioService.api().outMsgs().send(new AfApi.AudioFocusMsg(focusChange));
    }

    /**
     * Registered in initAudioSubsystem. SharedPreferences keeps its listeners weakly, so this
     * field is what holds the listener alive. Only the buffer-size key is handled: a positive
     * parsed value is converted by the active Apb into its ACE setting, applied, and announced on
     * the UI handler; nothing is applied before channels exist.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
            if (key.equals(PREF_BUFFER_SIZE_MS)) {
                int existing = getBufferedMs();
                String defValue = String.valueOf(PREF_BUFFER_SIZE_MS_DEFAULT);
                final String bufferStr = sharedPreferences.getString(key, defValue);
                try {
                    int newMs = Integer.valueOf(bufferStr);

                    LG.Info(TAG, "Setting buffer to: %d, previous: %d",  newMs, existing);
                    if (newMs > 0 && mChannelController != null) {
                        Apb apb = mChannelController.getActiveApb();
                        int aceBufferMs = apb != null ? apb.getAceBufferSetting(newMs) : newMs;

                        AudioController.this.setBufferedMs(aceBufferMs);

                        mUiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                api().outMsgs().send(new AfApi.AudioPreferenceChangeMsg(key));
                            }
                        });
                    }
                }
                catch (NumberFormatException e) {
                    LG.Error(TAG, "NUMBER FORMAT", e);
                }
                catch (NullPointerException e) {
                    LG.Error(TAG, "NULL CHANNEL CONTROLLER", e);
                }
                catch (Exception e) {
                    LG.Error(TAG, "UNKNOWN", e);
                }
            }
        }
    };
    /**
     * Taken from a string resource in initAudioSubsystem, and empty when there was no context.
     */
    private String prefBufferKey;

    /**
     * Reads the stored buffer latency, converts it through the active Apb and applies it 500 ms
     * later on the UI handler; a value that fails to parse is logged and nothing is scheduled.
     */
    protected void setAceBuffer() {
        if (prefBufferKey != null && mChannelController != null && mUiHandler != null) {
            final Apb activeApb = mChannelController.getActiveApb();
            if (activeApb != null) {
                String bufMsStr = PREFS.getString(prefBufferKey, String.valueOf(PREF_BUFFER_SIZE_MS_DEFAULT));
                try {
                    final int aceBufferMs = activeApb.getAceBufferSetting(Integer.valueOf(bufMsStr));
                    mUiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LG.Info(TAG, "SETTING ACE BUFFER TO: %d", aceBufferMs);
                            setBufferedMs(aceBufferMs);
                        }
                    }, 500);
                } catch (NumberFormatException e) {
                    LG.Error(TAG, "FAILED TO PARSE BUFFER LATENCY AND SET ACE SETTINGS", e);
                }
            }
        }
    }

    /**
     * Takes the context from the API, so initAudioSubsystem is skipped with an error log when the
     * API has no context yet.
     */
    public void initAudioSubsystem() {
        Context context = AFAudioService.api().getAppContext();
        if (context != null) {
            initAudioSubsystem(context);
        } else {
            LG.Error(TAG, "FAILED TO START AUDIO SUBSYSTEM");
        }
    }

    @Override
    public void onWifiStatusChange(AfApi.WifiStatusMsg msg) {

        // Audio restarts only on a change from disconnected to connected, so repeated connected
        // events do not resume it again. Enabled but not connected only clears the flag, and
        // disabled Wi-Fi also pauses audio.
        if (msg.enabled) {
            if (msg.connected)
            {
                if (!mWifiConnected) {
                    mWifiConnected = true;
                    restartAudio();
                }
            }
            else {
                mWifiConnected = false;
            }
        }
        else {
            mWifiConnected = false;
            pauseAudio();
        }
    }

    @Override
    public void onDiscoveryFinished(String json) {
        // Only non-empty JSON containing the text "UTC" is processed; any other payload is ignored
        // and can only lead to the timeout message.
        if(json != null && !json.isEmpty() && json.contains("UTC")) {
            boolean newChannels = processApbJson(json) && mChannelController != null && mChannelController.hasChannels();

            if (newChannels) {
                int discoveredCount = mDiscoveredApbCount.get();
                int currentCount = mChannelController.getApbCount();
                // Channels are announced only when the Apb count grows: previously 1 and now 2
                // announces and stores 2, while a second list of 2 is not announced. Announcing
                // also marks audio as playing and applies the ACE buffer.
                if (discoveredCount < currentCount) {
                    mDiscoveredApbCount.set(currentCount);
                    setIsAudioPlaying(true);
                    setAceBuffer();
                    mChannelReceivedEventTriggered = true;

                    api().outMsgs().send(new AfApi.ChannelsReceivedMsg(mChannelController.getApbChannels(), mChannelController.getHostCount(), getApbAudioMode()));
                }
            }
        }

        // Once channels have been announced the flag stays set, so later discovery results that
        // bring nothing new do not post the timeout state.
        if (!mChannelReceivedEventTriggered) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    api().outMsgs().send(new AfApi.AudioStateMsg(STATE_TIMEOUT));
                }
            });
        }
    }

    /**
     * Every message in this class goes out through this shared API instance.
     */
    public AfApi api() {
        return AFAudioService.api();
    }
}
