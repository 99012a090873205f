/*
 * Tracks Wi-Fi for streaming through one shared instance. Its constructor registers a receiver for
 * Wi-Fi state and connectivity broadcasts. Each broadcast becomes a WifiStatusMsg, read from the
 * current system state and passed to the single listener set through setStatusChangedListener.
 * obtainWifiLock holds a high-performance lock while audio streams. onDestroy releases the lock,
 * unregisters the receiver and clears the shared instance, so the next get() builds a new one.
 */
package com.fendador.afaudiolib.bll.colleagues;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.bll.helpers.LG;

/**
 * Wi-Fi state for the audio stream: whether Wi-Fi is connected, a high-performance Wi-Fi lock
 * while streaming, and the platform's Wi-Fi broadcasts passed on to one listener.
 */
public class WifiController {

    public static final String TAG = WifiController.class.getSimpleName();

    public interface OnWifiStatusChangeListener {
        void onWifiStatusChange(AfApi.WifiStatusMsg msg);
    }

    private static WifiController mInstance;

    private final Context mContext;
    private WifiManager.WifiLock mWifiLock;
    private OnWifiStatusChangeListener mListener;

    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent itself is not read; enabled and connected are both read fresh, so either
            // broadcast reports the full current state.
            WifiManager wifiManager = getWifiManager();
            boolean enabled = wifiManager != null && wifiManager.isWifiEnabled();
            boolean connected = isWifiConnected();
            LG.Verbose(TAG, "WIFI STATUS: enabled %b, connected %b", enabled, connected);
            if (mListener != null) {
                mListener.onWifiStatusChange(new AfApi.WifiStatusMsg(enabled, connected));
            }
        }
    };

    public static synchronized WifiController get() {
        if (mInstance == null) {
            // The api's app context must already be set: with none, registering the receiver in
            // the constructor throws a NullPointerException.
            mInstance = new WifiController(AFAudioService.api().getAppContext());
        }
        return mInstance;
    }

    private WifiController(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mWifiReceiver, filter);
    }

    private WifiManager getWifiManager() {
        return (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiController setStatusChangedListener(OnWifiStatusChangeListener listener) {
        mListener = listener;
        return this;
    }

    public boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        // True only when the active network is Wi-Fi and connected. An active mobile network, or
        // no active network at all, gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public void obtainWifiLock() {
        WifiManager wifiManager = getWifiManager();
        if (mWifiLock == null && wifiManager != null) {
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
            // The lock is not reference counted, so one release frees it however many times
            // acquire ran. The isHeld check below also stops repeat calls from acquiring again.
            mWifiLock.setReferenceCounted(false);
        }
        if (mWifiLock != null && !mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    public boolean hasWifiLock() {
        return mWifiLock != null && mWifiLock.isHeld();
    }

    public void onDestroy() {
        if (hasWifiLock()) {
            mWifiLock.release();
        }
        try {
            mContext.unregisterReceiver(mWifiReceiver);
        } catch (Exception e) {
            LG.Error(TAG, "Failed to unregister receiver", e);
        }
        synchronized (WifiController.class) {
            // The slot is cleared only if it still holds this instance, so destroying an old
            // instance does not drop a newer one.
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }
}
