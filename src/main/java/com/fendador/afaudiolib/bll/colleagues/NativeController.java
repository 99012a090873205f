/*
 * Wraps the native library, which is loaded when the class loads, in one process-wide instance.
 * get() initialises the engine once and swaps in the caller's discovery listener, and onDestroy()
 * tears the engine down. Discovery is started natively and then polled from the main thread's
 * Handler at a fixed step. Polling ends when the native side stops discovering or the time budget
 * runs out; either way the last poll stops discovery, reads the discovered apbs as a JSON string
 * and hands it to the listener. The other methods forward straight to native calls.
 */
package com.fendador.afaudiolib.bll.colleagues;

import android.os.Handler;
import android.os.Looper;

import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.bll.helpers.LG;

/**
 * The Java side of the native audio engine: discovery of the APBs on the network, streaming of a
 * channel from one of them, and the engine's status. One instance for the process.
 */
public class NativeController {

    public static final String TAG = "NativeController";

    public interface OnDiscoveryFinishedListener {
        void onDiscoveryFinished(String json);
    }

    static {
        // Runs once when the class is first used. If the library cannot be found, an
        // UnsatisfiedLinkError is thrown at that point, before any native method can be called.
        System.loadLibrary("waio");
    }

    private static NativeController mInstance;

    private OnDiscoveryFinishedListener mListener;
    /**
     * Bound to the main looper, so every discovery poll and every onDiscoveryFinished call run on
     * the main thread, whichever thread started discovery.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mDiscoveryChecks;

    // Discovery is checked DISCOVERY_SERIAL_RETRIES times, so it ends by NATIVE_DISCOVERY_TIMEOUT_MS.
    private final Runnable mDiscoveryCheck = new Runnable() {
        @Override
        public void run() {
            // The counter is raised before the compare, so with R retries the R-th poll ends
            // discovery. For example, with 4 retries and a 2000 ms timeout, polls run at 500,
            // 1000, 1500 and 2000 ms, and the last one fails the test 4 < 4. If the native side
            // stops early, discovery ends at the next poll.
            if (nativeIsDiscovering() && ++mDiscoveryChecks < ControllerBase.DISCOVERY_SERIAL_RETRIES) {
                mHandler.postDelayed(this, ControllerBase.NATIVE_DISCOVERY_TIMEOUT_MS / ControllerBase.DISCOVERY_SERIAL_RETRIES);
                return;
            }
            // Discovery is stopped even when the native side has already finished, so the engine
            // is idle before its result is read.
            nativeStopDiscovery();
            String json = nativeGetDiscoveredApbs();
            LG.Verbose(TAG, "DISCOVERY FINISHED: %s", json);
            if (mListener != null) {
                mListener.onDiscoveryFinished(json);
            }
        }
    };

    /**
     * nativeInit runs only when no instance exists, so the sampleRate and bufferSize of later
     * calls are ignored. The listener is replaced on every call, so only the last caller is told
     * when discovery ends.
     */
    public static synchronized NativeController get(int sampleRate, int bufferSize, OnDiscoveryFinishedListener listener) {
        if (mInstance == null) {
            nativeInit(sampleRate, bufferSize);
            mInstance = new NativeController();
        }
        mInstance.mListener = listener;
        return mInstance;
    }

    public void onDestroy() {
        // The pending poll is removed first, so no listener call can follow teardown.
        mHandler.removeCallbacks(mDiscoveryCheck);
        synchronized (NativeController.class) {
            // Only the current instance tears the engine down; a stale instance whose slot was
            // already cleared does nothing native.
            if (mInstance == this) {
                nativeDestroy();
                mInstance = null;
            }
        }
    }

    public void startNativeAudio(int sampleRate, int bufferSize) {
        nativeStartAudio(sampleRate, bufferSize);
    }

    public void pauseNativeAudio() {
        nativePauseAudio();
    }

    public void resumeNativeAudio() {
        nativeResumeAudio();
    }

    public void startDiscovery() {
        // Removing any pending poll and resetting the count gives a restart the full time budget
        // instead of two poll chains running at once.
        mHandler.removeCallbacks(mDiscoveryCheck);
        mDiscoveryChecks = 0;
        nativeStartDiscovery();
        mHandler.postDelayed(mDiscoveryCheck, ControllerBase.NATIVE_DISCOVERY_TIMEOUT_MS / ControllerBase.DISCOVERY_SERIAL_RETRIES);
    }

    public void stopDiscovery() {
        // With the pending poll gone, nothing reports a result, so a stopped discovery never
        // reaches the listener.
        mHandler.removeCallbacks(mDiscoveryCheck);
        nativeStopDiscovery();
    }

    /// Changes the channel on the connected apb.
    public void queueChannelChange(int apbChannel) {
        nativeQueueChannelChange(null, apbChannel);
    }

    /// Changes the channel and switches to the apb at apbIp.
    public void queueChannelChange(String apbIp, int apbChannel) {
        nativeQueueChannelChange(apbIp, apbChannel);
    }

    public int getBufferSize() {
        return nativeGetBufferSize();
    }

    public void setBufferSize(int ms) {
        nativeSetBufferSize(ms);
    }

    /// One of ControllerBase.STATE_*; negative while the engine is idle.
    public int getAudioStatus() {
        return nativeGetAudioStatus();
    }

    public int getAudioMode() {
        return nativeGetAudioMode();
    }

    public String getDiscoveredApbs() {
        return nativeGetDiscoveredApbs();
    }

    public String getConnectedApbSerial() {
        return nativeGetConnectedApbSerial();
    }

    public String getFirstSerialNumber() {
        return nativeGetFirstSerialNumber();
    }

    public String getConnectedApbIp() {
        return nativeGetConnectedApbIp();
    }

    public String getDeviceIpAddress() {
        return nativeGetDeviceIpAddress();
    }

    public String getDeviceMacAddress() {
        return nativeGetDeviceMacAddress();
    }

    private static native void nativeInit(int sampleRate, int bufferSize);
    private static native void nativeDestroy();
    private static native void nativeStartAudio(int sampleRate, int bufferSize);
    private static native void nativePauseAudio();
    private static native void nativeResumeAudio();
    private static native void nativeStartDiscovery();
    private static native void nativeStopDiscovery();
    private static native boolean nativeIsDiscovering();
    private static native void nativeQueueChannelChange(String apbIp, int apbChannel);
    private static native int nativeGetBufferSize();
    private static native void nativeSetBufferSize(int ms);
    private static native int nativeGetAudioStatus();
    private static native int nativeGetAudioMode();
    private static native String nativeGetDiscoveredApbs();
    private static native String nativeGetConnectedApbSerial();
    private static native String nativeGetFirstSerialNumber();
    private static native String nativeGetConnectedApbIp();
    private static native String nativeGetDeviceIpAddress();
    private static native String nativeGetDeviceMacAddress();
}
