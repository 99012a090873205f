package com.fendador.afaudiolib.bll.app;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.fendador.afaudiolib.R;
import com.fendador.afaudiolib.bll.helpers.LG;

/**
 * A bound service that loops the bundled demo audio, so the library can be tried with no APB on
 * the network.
 */
public class DemoPlayerService extends Service {

    public static final String TAG = "DemoPlayerService";

    private final IBinder mBinder = new DemoBinder();
    private MediaPlayer mPlayer;

    public class DemoBinder extends Binder {
        public DemoPlayerService getService() {
            return DemoPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /// Plays the demo for the channel, replacing what was playing. Every channel shares one clip.
    public synchronized void play(int channel) {
        stop();
        LG.Info(TAG, "PLAYING DEMO FOR CHANNEL: %d", channel);
        mPlayer = MediaPlayer.create(this, R.raw.demo_tone);
        if (mPlayer != null) {
            mPlayer.setLooping(true);
            mPlayer.start();
        }
        else {
            LG.Error(TAG, "FAILED TO CREATE THE DEMO PLAYER");
        }
    }

    public synchronized void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }
}
