/*
 * Runs the library end to end the way a host app would, printing each step instead of asserting.
 * It creates AFAudioService under Robolectric and prints every message on api().outMsgs(). It then
 * sends a fixed sequence of inbound messages: init, discovery, start, set channel, next, previous,
 * stop, close and destroy. After each message, send() advances the main looper by a chosen time,
 * so that delayed work runs before the next step.
 */
package com.fendador.afaudiolib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A host app's part, with Robolectric as the Android host: it starts AFAudioService, listens on
 * api().outMsgs() and drives the library through api().inMsgs(). Inputs (system properties):
 * afaudiolib.apbs (the stand-in APB file), channel, title.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        // Integer.getInteger reads the system property "channel". It falls back to 18 when the
        // property is absent or not a number.
        int channel = Integer.getInteger("channel", 18);
        String title = System.getProperty("title", "AF Audio host");
        // Wi-Fi is enabled and connected before the service is created.
        TestHost.setWifi(true, true);

        AFAudioService service = Robolectric.buildService(AFAudioService.class).create().get();
        // The subscription is set up before the first send, so the printout covers the replies to
        // the messages below.
        AFAudioService.api().outMsgs().asFlowable().subscribe(msg -> System.out.println("out: " + describe(msg)));

        send(new AfApi.InitAudioSubsystemMsg(), 0);
        // Discovery is given 2000 ms of simulated looper time and audio start 60 ms. The other
        // steps only run what is already due.
        send(new AfApi.StartDiscoveryMsg(), 2000);
        send(new AfApi.StartAudioMsg(), 60);
        send(new AfApi.SetChannelMsg(channel), 0);
        System.out.println("connected to " + service.getAudioController().getConnectedApbIp() + ", channel "
            + service.getAudioController().getCurrentChannelName());
        send(new AfApi.NextAudioMsg(), 0);
        send(new AfApi.PrevAudioMsg(), 0);
        service.updateNotificationAppName(title);
        service.showNotifications();
        // This is null when the service never went to the foreground, and then the notification is
        // not printed.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        if (notification != null) {
            // contentView is a RemoteViews. apply inflates it into a real View against the
            // service, so its two TextViews can be read.
            View view = notification.contentView.apply(service, null);
            System.out.println("notification: " + ((TextView) view.findViewById(R.id.notification_title)).getText()
                + " / " + ((TextView) view.findViewById(R.id.notification_channel)).getText());
        }
        send(new AfApi.StopAudioMsg(), 0);
        System.out.println("audio playing: " + service.getAudioController().isAudioPlaying());
        send(new AfApi.CloseAudioMsg(), 0);
        send(new AfApi.DestroyAudioSubsystemMsg(), 0);
    }

    private static void send(Object msg, long thenMs) throws IllegalAccessException {
        System.out.println("in:  " + describe(msg));
        AFAudioService.api().inMsgs().send(msg);
        // Runs every main-looper task that falls due within thenMs of simulated time. With 0, only
        // tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenMs));
    }

    /**
     * Builds "SimpleName name=value ..." from the message's instance fields by reflection,
     * skipping static fields and printing arrays element by element. For example, a message with
     * one int field holding 18 prints as its class name, then a space, then that field's name
     * followed by "=18".
     */
    private static String describe(Object msg) throws IllegalAccessException {
        StringBuilder text = new StringBuilder(msg.getClass().getSimpleName());
        for (Field field : msg.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                // Lets private fields be read as well.
                field.setAccessible(true);
                Object value = field.get(msg);
                text.append(' ').append(field.getName()).append('=')
                    .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        }
        return text.toString();
    }
}
