package com.fendador.afaudiolib.stubs;

import com.fendador.afaudiolib.bll.colleagues.NativeController;
import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.dal.Apb;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * STAND-IN for the native audio engine (the maker's JNI library, not available here) and for the
 * APBs it finds on the Wi-Fi. A Robolectric shadow of NativeController's native methods and of its
 * static initializer, so the missing library is never loaded. Discovery "finds" the APBs listed in
 * the JSON file named by the system property afaudiolib.apbs (default stubs/apbs.json, an array of
 * {"config":{...}} objects); no audio is streamed. The engine's state is kept here: what was
 * discovered, which APB and channel it streams from, whether it plays, and the buffer size.
 */
@Implements(value = NativeController.class, isInAndroidSdk = false)
public class ShadowNativeController {

    public static final String APBS_PROPERTY = "afaudiolib.apbs";
    public static final String DEFAULT_APBS = "stubs/apbs.json";
    private static final int STATE_IDLE = -1;

    private static JSONArray discovered = new JSONArray();
    private static JSONObject connected;
    private static boolean discovering, playing, switchFailed;
    private static int bufferMs = ControllerBase.PREF_BUFFER_SIZE_MS_DEFAULT;

    @Resetter
    public static void reset() {
        discovered = new JSONArray();
        connected = null;
        discovering = playing = switchFailed = false;
        bufferMs = ControllerBase.PREF_BUFFER_SIZE_MS_DEFAULT;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void nativeInit(int sampleRate, int bufferSize) {
        reset();
    }

    @Implementation
    protected static void nativeDestroy() {
        reset();
    }

    @Implementation
    protected static void nativeStartAudio(int sampleRate, int bufferSize) {
        playing = true;
        connectToFirstIfNone();
    }

    @Implementation
    protected static void nativePauseAudio() {
        playing = false;
    }

    @Implementation
    protected static void nativeResumeAudio() {
        nativeStartAudio(0, 0);
    }

    /**
     * Every APB in the file answers at once; with none (or no readable file), discovery waits
     * until it is stopped.
     */
    @Implementation
    protected static void nativeStartDiscovery() {
        String path = System.getProperty(APBS_PROPERTY, DEFAULT_APBS);
        try {
            discovered = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("stand-in engine: no APBs from " + path + ": " + e);
            discovered = new JSONArray();
        }
        discovering = discovered.length() == 0;
        if (playing) {
            connectToFirstIfNone();
        }
    }

    @Implementation
    protected static void nativeStopDiscovery() {
        discovering = false;
    }

    @Implementation
    protected static boolean nativeIsDiscovering() {
        return discovering;
    }

    /** A null ip keeps the connected APB; an ip no APB answered from leaves the engine in error. */
    @Implementation
    protected static void nativeQueueChannelChange(String apbIp, int channel) {
        if (apbIp != null) {
            connected = null;
            for (int idx = 0; idx < discovered.length(); idx++) {
                JSONObject config = discovered.optJSONObject(idx).optJSONObject("config");
                if (apbIp.equals(config.optString("ipaddress"))) {
                    connected = config;
                }
            }
            switchFailed = connected == null;
        }
    }

    @Implementation
    protected static int nativeGetBufferSize() {
        return bufferMs;
    }

    @Implementation
    protected static void nativeSetBufferSize(int ms) {
        bufferMs = ms;
    }

    @Implementation
    protected static int nativeGetAudioStatus() {
        if (!playing) {
            return discovering ? ControllerBase.STATE_DISCOVERING : STATE_IDLE;
        }
        if (switchFailed) {
            return ControllerBase.STATE_ERROR;
        }
        return connected != null ? ControllerBase.STATE_PLAYING : ControllerBase.STATE_DISCOVERING;
    }

    @Implementation
    protected static int nativeGetAudioMode() {
        return connected != null ? Apb.findAudioMode(connected.optString("waioMode")) : Apb.WAIOMODE_NOMODE;
    }

    @Implementation
    protected static String nativeGetDiscoveredApbs() {
        return discovered.toString();
    }

    @Implementation
    protected static String nativeGetConnectedApbSerial() {
        return connected != null ? connected.optString("waioSerialNumber") : null;
    }

    @Implementation
    protected static String nativeGetFirstSerialNumber() {
        return discovered.length() > 0 ? discovered.optJSONObject(0).optJSONObject("config").optString("waioSerialNumber") : null;
    }

    @Implementation
    protected static String nativeGetConnectedApbIp() {
        return connected != null ? connected.optString("ipaddress") : null;
    }

    @Implementation
    protected static String nativeGetDeviceIpAddress() {
        NetworkInterface device = deviceInterface();
        if (device != null) {
            for (InetAddress address : Collections.list(device.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }

    @Implementation
    protected static String nativeGetDeviceMacAddress() {
        NetworkInterface device = deviceInterface();
        byte[] mac = null;
        try {
            mac = (device != null) ? device.getHardwareAddress() : null;
        } catch (SocketException e) {
            System.err.println("stand-in engine: no hardware address: " + e);
        }
        if (mac == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (byte part : mac) {
            text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", part));
        }
        return text.toString();
    }

    /** This machine's first interface that is up and not loopback, else the loopback one. */
    private static NetworkInterface deviceInterface() {
        NetworkInterface loopback = null;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback() && nif.getHardwareAddress() != null) {
                    return nif;
                }
                if (nif.isLoopback()) {
                    loopback = nif;
                }
            }
        } catch (SocketException e) {
            System.err.println("stand-in engine: no network interfaces: " + e);
        }
        return loopback;
    }

    private static void connectToFirstIfNone() {
        if (connected == null && !switchFailed && discovered.length() > 0) {
            connected = discovered.optJSONObject(0).optJSONObject("config");
        }
    }
}
