/*
 * Sets up the host-app side for tests. The constructor resets the library's statics by reflection,
 * names the APB file in a system property, marks Wi-Fi enabled and connected, creates
 * AFAudioService, and then subscribes to outMsgs so every outbound message is appended to out.
 * send, idle and playing chain on the same instance and advance the main looper. msgs and last
 * filter out by type. apb builds one APB's JSON for Apb.getApbsFromJson.
 */
package com.fendador.afaudiolib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.bll.colleagues.AudioController;
import com.fendador.afaudiolib.bll.colleagues.NativeController;
import com.fendador.afaudiolib.bll.colleagues.WifiController;
import com.fendador.afaudiolib.dal.Apb;
import com.fendador.afaudiolib.dal.Channel;
import com.fendador.afaudiolib.stubs.ShadowNativeController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host app's side in tests: Robolectric starts AFAudioService, Wi-Fi is shown connected, and
 * every message on outMsgs is kept. The library keeps state in statics and Robolectric reuses its
 * sandbox across test classes, so each host starts from the statics' first values.
 */
public final class TestHost {
    /**
     * Copy-on-write, so a test can iterate while the subscriber appends.
     */
    public final List<Object> out = new CopyOnWriteArrayList<>();
    /**
     * The Robolectric controller returned by create(), so tests can drive later lifecycle steps.
     */
    public final ServiceController<AFAudioService> controller;
    public final AFAudioService service;

    public TestHost() {
        this(ShadowNativeController.DEFAULT_APBS);
    }

    public TestHost(String apbsFile) {
        // The statics are reset and the property is set before the service is created, so the new
        // service starts from first values and the chosen APB file.
        resetStatics();
        System.setProperty(ShadowNativeController.APBS_PROPERTY, apbsFile);
        setWifi(true, true);
        controller = Robolectric.buildService(AFAudioService.class).create();
        service = controller.get();
        AFAudioService.api().outMsgs().asFlowable().subscribe(out::add);
    }

    /** One discovered APB as the engine reports it; channels null for none listed. */
    public static String apb(String ip, int base, int users, String channels) {
        return "{\"config\":{\"UTC\":\"t\",\"gateway\":\"g\",\"ipaddress\":\"" + ip + "\",\"mac\":\"m\",\"netmask\":\"n\","
            + "\"proxyaddress\":\"p\",\"waioMode\":\"stereo\",\"waioSerialNumber\":\"s" + ip + "\",\"proxyport\":1,"
            + "\"waioBaseChannel\":" + base + ",\"waioDataPort\":2,\"waioControlPort\":3,\"waioUsers\":{\"0\":" + users + "}"
            + (channels != null ? ",\"waioChannels\":" + channels : "") + "}}";
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each field is looked up by name. A renamed field throws, which is wrapped into an
     * AssertionError so the test fails at once.
     */
    public static void resetStatics() {
        try {
            set(AFAudioService.class, "_api", null);
            set(AFAudioService.class, "mStartCount", new AtomicInteger(0));
            set(AFAudioService.class, "mIsNotificationShowing", false);
            // Each of the four counters is replaced with a new AtomicInteger at 0.
            for (String counter : new String[] {"mAudioStartCount", "mAudioPauseCount", "mAudioResumeCount", "mDiscoveredApbCount"}) {
                set(AudioController.class, counter, new AtomicInteger(0));
            }
            set(AudioController.class, "mLastVolume", 5);
            set(AudioController.class, "mHasAudioFocus", new AtomicBoolean(false));
            set(WifiController.class, "mInstance", null);
            set(NativeController.class, "mInstance", null);
            set(Apb.class, "missingChannels", new HashMap<String, ArrayList<Integer>>());
            set(Apb.class, "clientFlags", Apb.FLAG_UNSET);
            // The channel registry is emptied in place rather than replaced.
            Channel.AllChannels.clear();
            ShadowNativeController.reset();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The target object is null because every field set here is static. setAccessible lets private
     * ones be written.
     */
    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void setWifi(boolean enabled, boolean connected) {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        // Connected gives an active Wi-Fi NetworkInfo in CONNECTED state, while disconnected
        // leaves no active network at all.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Enabled is set separately, so a test can have Wi-Fi on but not connected.
        context().getSystemService(WifiManager.class).setWifiEnabled(enabled);
    }

    public TestHost send(Object msg) {
        AFAudioService.api().inMsgs().send(msg);
        // idle(0) runs only the tasks already due after the send.
        return idle(0);
    }

    public TestHost idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return this;
    }

    /** Init, discovery of the stand-in APBs, and audio started. */
    public TestHost playing() {
        // Discovery gets 2000 ms to report the APBs before audio is started and given another 100
        // ms.
        send(new AfApi.InitAudioSubsystemMsg()).send(new AfApi.StartDiscoveryMsg()).idle(2000);
        return send(new AfApi.StartAudioMsg()).idle(100);
    }

    public AudioController audio() {
        return service.getAudioController();
    }

    /**
     * Keeps the matches in the order they were received.
     */
    public <T> List<T> msgs(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object msg : out) {
            if (type.isInstance(msg)) {
                found.add(type.cast(msg));
            }
        }
        return found;
    }

    public <T> T last(Class<T> type) {
        List<T> found = msgs(type);
        // Null when no message of that type arrived.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
