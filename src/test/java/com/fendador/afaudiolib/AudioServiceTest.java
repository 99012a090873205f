/*
 * Robolectric tests that drive AFAudioService as a host app would: through api messages, start
 * intents, a MediaSessionCallback and the binder. They check the out messages, the
 * AudioController, the notification and the WifiController. Most tests start from a host that is
 * already playing; the rest send InitAudioSubsystemMsg themselves and idle through discovery. The
 * expected counts, serials and channel names come from two discovered apbs with base channels 0
 * and 16 and 16 channels each.
 */
package com.fendador.afaudiolib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.bll.colleagues.AudioController;
import com.fendador.afaudiolib.bll.colleagues.WifiController;
import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.dal.Apb;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The service's jobs, driven as a host app drives them: api messages, intents, media session, binder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static TestHost hostWithoutApbs() throws Exception {
        // Writes a temp file holding an empty JSON array and gives it to the host; the tests below
        // use it for a discovery that finds no apb.
        Path none = Files.createTempFile("apbs", ".json");
        Files.write(none, "[]".getBytes());
        return new TestHost(none.toString()).send(new AfApi.InitAudioSubsystemMsg());
    }

    @Test
    public void initStartsWifiVolumeAndEngine() {
        TestHost host = new TestHost().send(new AfApi.InitAudioSubsystemMsg());

        // Init alone takes the Wi-Fi lock and sets the default buffer size.
        assertTrue(WifiController.get().hasWifiLock());
        assertTrue(host.audio().getMaxVolume() > 0);
        assertEquals(ControllerBase.PREF_BUFFER_SIZE_MS_DEFAULT, host.audio().getBufferedMs());
    }

    @Test
    public void discoveryReportsTheStandInChannels() {
        TestHost host = new TestHost().send(new AfApi.InitAudioSubsystemMsg()).send(new AfApi.StartDiscoveryMsg()).idle(1900);

        AfApi.ChannelsReceivedMsg received = host.last(AfApi.ChannelsReceivedMsg.class);
        // Two apbs with base channels 0 and 16 give 32 slots, with channel n at index n.
        assertEquals(32, received.channels.length);
        assertEquals("Bar 3", received.channels[18].getNameOrChannel());
        assertEquals(2, received.hostCount);
        assertEquals(Apb.WAIOMODE_STEREO, received.audioMode);
        // Discovery alone sends no AudioStateMsg.
        assertTrue(host.msgs(AfApi.AudioStateMsg.class).isEmpty());
    }

    @Test
    public void discoveryWithNoApbEndsInTimeout() throws Exception {
        TestHost host = hostWithoutApbs().send(new AfApi.StartDiscoveryMsg()).idle(ControllerBase.NATIVE_DISCOVERY_TIMEOUT_MS - 100);
        // 100 ms before the discovery timeout nothing has been reported. At the timeout a
        // STATE_TIMEOUT state arrives, and no channel list is sent.
        assertNull(host.last(AfApi.AudioStateMsg.class));

        host.idle(100);
        assertEquals(ControllerBase.STATE_TIMEOUT, host.last(AfApi.AudioStateMsg.class).state);
        assertNull(host.last(AfApi.ChannelsReceivedMsg.class));
    }

    @Test
    public void stopDiscoveryEndsItWithoutAResult() throws Exception {
        TestHost host = hostWithoutApbs().send(new AfApi.StartDiscoveryMsg()).send(new AfApi.StopDiscoveryMsg())
            .idle(2 * ControllerBase.NATIVE_DISCOVERY_TIMEOUT_MS);

        // Stopping removes the pending poll, so not even a timeout reaches the host.
        assertTrue(host.out.isEmpty());
    }

    @Test
    public void playAndPauseFromMessagesIntentsAndMediaSession() {
        TestHost host = new TestHost().playing();
        assertNotNull(host.last(AfApi.AudioReadyMsg.class));
        assertEquals(ControllerBase.STATE_PLAYING, host.last(AfApi.AudioStateMsg.class).state);

        host.send(new AfApi.StopAudioMsg());
        assertFalse(host.audio().isAudioPlaying());

        host.service.onStartCommand(new Intent(AFAudioService.PLAY), 0, 1);
        assertTrue(host.audio().isAudioPlaying());
        // The PLAY intent restarts audio and reports channel 0 as the selected channel.
        assertEquals(0, host.last(AfApi.ChannelSelectedMsg.class).channel);

        host.service.onStartCommand(new Intent(AFAudioService.STOP), 0, 2);
        assertFalse(host.audio().isAudioPlaying());
        host.audio().startAudio();
        int states = host.msgs(AfApi.AudioStateMsg.class).size();
        host.idle(500);
        // Playing audio reports its state every 50 ms, so 500 ms adds 10 messages.
        assertEquals("one state poll every 50 ms", states + 10, host.msgs(AfApi.AudioStateMsg.class).size());
        host.audio().pauseAudio();

        // MediaSessionCallback is an inner class, so it is built on the service instance.
        AFAudioService.MediaSessionCallback session = host.service.new MediaSessionCallback();
        session.onPlay();
        assertTrue(host.audio().isAudioPlaying());
        session.onPause();
        assertFalse(host.audio().isAudioPlaying());
        session.onPlay();
        session.onStop();
        assertFalse(host.audio().isAudioPlaying());
    }

    @Test
    public void channelsSwitchHostAndWrapAround() {
        TestHost host = new TestHost().playing();
        AudioController audio = host.audio();
        assertEquals("127.0.0.10", audio.getConnectedApbIp());

        host.send(new AfApi.SetChannelMsg(18));
        // Channel 18 is served by the apb with base channel 16, so the controller switches host.
        assertEquals("127.0.0.11", audio.getConnectedApbIp());
        assertEquals(16, audio.getCurrentApb().waioBaseChannel);

        host.send(new AfApi.SetChannelMsg(31)).send(new AfApi.NextAudioMsg());
        // Next from the last channel, 31, wraps to 0 and back to the first apb, and the choice is
        // reported as made in the background.
        assertEquals(0, audio.getCurrentChannel());
        assertEquals("127.0.0.10", audio.getConnectedApbIp());
        AfApi.ChannelSelectedMsg selected = host.last(AfApi.ChannelSelectedMsg.class);
        assertTrue(selected.background);
        assertEquals(0, selected.channel);

        host.send(new AfApi.PrevAudioMsg());
        // Prev from 0 wraps to 31, and the NEXT and PREV intents act like the matching messages.
        assertEquals(31, audio.getCurrentChannel());
        host.service.onStartCommand(new Intent(AFAudioService.NEXT), 0, 1);
        assertEquals(0, audio.getCurrentChannel());
        host.service.onStartCommand(new Intent(AFAudioService.PREV), 0, 2);
        assertEquals(31, host.last(AfApi.ChannelSelectedMsg.class).channel);
    }

    @Test
    public void notificationShowsTitleAndChannelAndCloseHidesIt() {
        TestHost host = new TestHost().playing();
        NotificationManager notifications = TestHost.context().getSystemService(NotificationManager.class);
        host.service.updateNotificationAppName("Stand-in Bar");
        host.service.showNotifications();

        Notification shown = shadowOf(host.service).getLastForegroundNotification();
        View view = shown.contentView.apply(TestHost.context(), null);
        // The custom content view shows the name given to updateNotificationAppName and the
        // current channel's name.
        assertEquals("Stand-in Bar", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Channel News", ((TextView) view.findViewById(R.id.notification_channel)).getText().toString());
        // Action 1 is the play/pause toggle, titled Pause while playing and Play after the PAUSE
        // intent; action 3 fires the CLOSE intent.
        assertEquals("Pause", shown.actions[1].title.toString());
        assertEquals(AFAudioService.CLOSE, shadowOf(shown.actions[3].actionIntent).getSavedIntent().getAction());

        host.service.onStartCommand(new Intent(AFAudioService.PAUSE), 0, 1);
        assertEquals("Play", shadowOf(notifications).getAllNotifications().get(0).actions[1].title.toString());

        host.service.onStartCommand(new Intent(AFAudioService.CLOSE), 0, 2);
        // CLOSE tells the host to finish, leaves the foreground and removes the notification. A
        // later CloseAudioMsg tells the host again.
        assertEquals(1, host.msgs(AfApi.ApplicationFinishMsg.class).size());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertEquals(0, shadowOf(notifications).size());

        host.send(new AfApi.CloseAudioMsg());
        assertEquals(2, host.msgs(AfApi.ApplicationFinishMsg.class).size());
    }

    @Test
    public void destroyStopsEverythingAndToleratesRunningTwice() {
        TestHost host = new TestHost().playing();
        host.service.showNotifications();
        WifiController wifi = WifiController.get();

        host.send(new AfApi.DestroyAudioSubsystemMsg());
        // Destroy stops audio, releases the Wi-Fi lock, forgets the connected apb and stops the
        // service.
        assertFalse(host.audio().isAudioPlaying());
        assertFalse(wifi.hasWifiLock());
        assertNull(host.audio().getConnectedApbIp());
        assertTrue(shadowOf(host.service).isStoppedBySelf());

        int messages = host.out.size();
        host.controller.destroy();
        host.service.onTaskRemoved(null);
        host.idle(1000);
        // A second destroy, a task removal and another second of idling add no out messages.
        assertEquals(messages, host.out.size());

        AFAudioService again = Robolectric.buildService(AFAudioService.class).create().get();
        host.send(new AfApi.InitAudioSubsystemMsg()).send(new AfApi.StartAudioMsg());
        // After destroy the old service ignores api messages, while a newly created service can
        // still show its notification.
        assertFalse("the destroyed service hears nothing", host.audio().isAudioPlaying());
        again.showNotifications();
        assertNotNull(shadowOf(again).getLastForegroundNotification());
    }

    @Test
    public void bindHandsOutTheServicesController() {
        TestHost host = new TestHost().playing();
        AFAudioService bound = ((AFAudioService.AFAudioBinder) host.service.onBind(new Intent())).getService();

        bound.getAudioController().setChannel(17);
        // The binder hands back the same service, so setChannel(17) on its controller moves the
        // test host's controller to the second apb.
        assertEquals("127.0.0.11", host.audio().getConnectedApbIp());
    }

    @Test
    public void statusNamesTheConnectedApbAndTheChannels() {
        TestHost host = new TestHost().playing().send(new AfApi.SetChannelMsg(18));
        AudioController audio = host.audio();

        assertEquals("APB-STAND-IN-16", audio.getSerialNumber());
        assertEquals("APB-STAND-IN-0", audio.getFirstSerialNumber());
        // The apb serving channel 18 reports mono, whereas discovery on the first apb reported
        // stereo, so the mode follows the active apb.
        assertEquals(Apb.WAIOMODE_MONO, audio.getAudioMode());
        assertNotNull(audio.getUserDeviceIp());
        assertTrue(audio.getDiscoveredApbs().contains("APB-STAND-IN-16"));
        assertEquals("Bar 3", audio.getCurrentChannelName());
        assertEquals(32, audio.getChannelList().size());
        // The host map lists the second apb's 16 channels. The last good apb list equals the
        // discovered JSON, and a connect time has been recorded.
        assertEquals(16, audio.getChannelListMap().get("127.0.0.11").size());
        assertFalse(audio.isExpressDevice());
        assertEquals(audio.getDiscoveredApbs(), AudioController.getLastGoodApbList());
        assertTrue(AudioController.getLastConnectTime() > 0);
    }
}
