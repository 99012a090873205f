/*
 * Robolectric tests that drive an AudioController through a test host. They check volume, demo
 * mode, buffer latency, audio focus, headset and Wi-Fi handling by reading the controller, shared
 * preferences, the AudioManager and the messages the host received. Timing is asserted through
 * host.idle with exact millisecond steps, so changing a delay in the controller changes these
 * expected values.
 */
package com.fendador.afaudiolib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.DemoPlayerService;
import com.fendador.afaudiolib.bll.colleagues.AudioController;
import com.fendador.afaudiolib.bll.helpers.PREFS;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** AudioController's public jobs, on a controller the started service initialised. */
@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest {

    @Test
    public void volumeIsSetMutedRestoredAndKept() {
        TestHost host = new TestHost().send(new AfApi.InitAudioSubsystemMsg());
        AudioController audio = host.audio();

        // 3.6 lands on step 4 of the music stream, and that step is also stored as lastVolume.
        assertTrue(audio.setVolume(3.6f));
        assertEquals(4, audio.getSystemVolume());
        assertEquals(4, PREFS.getInt("lastVolume", 0));
        // Playback is asserted only after idle(0), so it is expected to start from queued work
        // rather than inside setVolume itself.
        host.idle(0);
        assertTrue("setting a volume starts audio", audio.isAudioPlaying());

        audio.muteAudio();
        assertTrue(audio.isMuted());
        // Muting leaves the stored lastVolume at 4, which is the value unmute brings back.
        assertEquals(4, PREFS.getInt("lastVolume", 0));
        audio.unmuteAudio();
        assertEquals(4, audio.getSystemVolume());
        // A volume above the maximum step is refused with false.
        assertFalse(audio.setVolume((int) audio.getMaxVolume() + 1));
    }

    @Test
    public void demoPlaysThenStopsAndAudioRestarts() throws Exception {
        // Lets the shadow MediaPlayer accept any source, so MediaPlayer.create in
        // DemoPlayerService returns a player instead of null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        DemoPlayerService demo = Robolectric.buildService(DemoPlayerService.class).create().get();
        // Binding to DemoPlayerService yields this instance's binder, so the controller and the
        // test share one demo service.
        shadowOf(TestHost.context()).setComponentNameAndServiceForBindService(
            new ComponentName(TestHost.context(), DemoPlayerService.class), demo.onBind(null));
        TestHost host = new TestHost().playing();
        AudioController audio = host.audio();

        audio.toggleDemo();
        host.idle(0);
        assertTrue(audio.isDemo());
        assertTrue(host.last(AfApi.DemoModeMsg.class).isDemo);
        assertFalse(audio.isAudioPlaying());
        MediaPlayer player = demoPlayer(demo);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        host.send(new AfApi.SetChannelMsg(2));
        // play() releases the old player before creating a new one, so a channel change yields a
        // different object.
        assertNotSame("a channel change replays the demo", player, demoPlayer(demo));
        assertTrue(demoPlayer(demo).isPlaying());

        audio.toggleDemo();
        assertFalse(host.last(AfApi.DemoModeMsg.class).isDemo);
        assertNull(demoPlayer(demo));
        // Audio restarts between 554 and 555 ms after demo mode ends, and audio state messages
        // then resume.
        host.idle(554);
        assertFalse(audio.isAudioPlaying());
        int states = host.msgs(AfApi.AudioStateMsg.class).size();
        host.idle(1);
        assertTrue(audio.isAudioPlaying());
        host.idle(550);
        assertTrue(host.msgs(AfApi.AudioStateMsg.class).size() > states);

        audio.toggleDemo();
        host.idle(0);
        host.controller.destroy();
        assertTrue("destroy unbinds the demo", shadowOf(TestHost.context()).getBoundServiceConnections().isEmpty());
    }

    private static MediaPlayer demoPlayer(DemoPlayerService demo) throws ReflectiveOperationException {
        // Reads the private field by reflection, so renaming mPlayer breaks this helper.
        Field player = DemoPlayerService.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(demo);
    }

    @Test
    public void bufferLatencyFollowsThePreferenceAndTheActiveApb() {
        TestHost host = new TestHost().send(new AfApi.InitAudioSubsystemMsg()).send(new AfApi.StartDiscoveryMsg()).idle(3000);
        AudioController audio = host.audio();
        // With no bufferLatency preference set, a channel on the apb with base channel 0 gives 165
        // ms.
        assertEquals("ace 2 of the base-0 APB", 165, audio.getBufferedMs());

        PreferenceManager.getDefaultSharedPreferences(TestHost.context()).edit().putString("bufferLatency", "175").commit();
        host.idle(0);
        // The numeric value 175 is picked up on the next idle and gives 265 ms. The change is
        // reported to the host with its key.
        assertEquals("music buffer gets the boost", 265, audio.getBufferedMs());
        assertEquals("bufferLatency", host.last(AfApi.AudioPreferenceChangeMsg.class).key);

        host.send(new AfApi.SetChannelMsg(18)).idle(500);
        // Channel 18 moves playback to the apb with base channel 16, which gives 225 ms.
        assertEquals("ace 1 of the base-16 APB", 225, audio.getBufferedMs());

        PreferenceManager.getDefaultSharedPreferences(TestHost.context()).edit().putString("bufferLatency", "fast").commit();
        host.idle(0);
        // A value that is not a number leaves the buffer at 225 ms and sends no second
        // preference-change message.
        assertEquals(225, audio.getBufferedMs());
        assertEquals(1, host.msgs(AfApi.AudioPreferenceChangeMsg.class).size());
    }

    @Test
    public void focusHeadsetAndWifiEvents() {
        TestHost host = new TestHost().playing();
        AudioController audio = host.audio();
        AudioManager audioManager = TestHost.context().getSystemService(AudioManager.class);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
        // Ducking halves the volume with integer division, so 11 / 2 = 5; focus gain then restores
        // 11.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(5, audio.getSystemVolume());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(11, audio.getSystemVolume());
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A transient loss without ducking stores no volume, so gain keeps the 8 set by hand.
        assertEquals("no duck, nothing to restore", 8, audio.getSystemVolume());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioManager.AUDIOFOCUS_LOSS, host.last(AfApi.AudioFocusMsg.class).focusChange);
        assertTrue("focus loss does not pause", audio.isAudioPlaying());

        TestHost.context().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        TestHost.context().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        TestHost.context().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        host.idle(0);
        // The repeated plug broadcast is not reported. Only the first plug and the unplug produce
        // messages, and the unplug carries the current volume of 8.
        assertEquals("only changes are told", 2, host.msgs(AfApi.HeadsetMsg.class).size());
        assertTrue(host.last(AfApi.HeadsetMsg.class).disconnected);
        assertEquals(8, host.last(AfApi.HeadsetMsg.class).volume);

        TestHost.setWifi(false, false);
        TestHost.context().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        host.idle(0);
        // Wi-Fi off stops audio, and Wi-Fi enabled and connected again restarts it.
        assertFalse(audio.isAudioPlaying());

        TestHost.setWifi(true, true);
        TestHost.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle(0);
        assertTrue(audio.isAudioPlaying());
    }
}
