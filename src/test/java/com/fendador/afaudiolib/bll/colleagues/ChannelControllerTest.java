/*
 * Checks how ChannelController picks and lists channels over APBs parsed from apb(...) JSON.
 * Parsing fills static channel data, so resetStatics runs before each test.
 */
package com.fendador.afaudiolib.bll.colleagues;

import static com.fendador.afaudiolib.TestHost.apb;
import static org.junit.Assert.*;

import com.fendador.afaudiolib.TestHost;
import com.fendador.afaudiolib.dal.Apb;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelControllerTest {

    @Before
    public void freshRegistry() {
        TestHost.resetStatics();
    }

    @Test
    public void bestApbIsTheLeastUsedOfThoseServingTheChannel() {
        // Two APBs with base 0 carry 5 users and 1 user, and one with base 16 carries 0 users.
        ChannelController channels = new ChannelController(Apb.getApbsFromJson(
            "[" + apb("10.0.0.1", 0, 5, null) + "," + apb("10.0.0.2", 0, 1, null) + "," + apb("10.0.0.3", 16, 0, null) + "]"));
        AtomicInteger index = new AtomicInteger();

        // Channel 3 is served by both base-0 APBs, and the one with 1 user wins. index receives
        // its array position, 1.
        assertEquals("10.0.0.2", channels.findBestApbForChannel(3, index).ipaddress);
        assertEquals(1, index.get());
        assertEquals("10.0.0.3", channels.findBestApbForChannel(20, index).ipaddress);
        assertEquals(2, index.get());
        // No APB serves channel 40, so the result is null and index is set to -1.
        assertNull(channels.findBestApbForChannel(40, index));
        assertEquals(-1, index.get());
        assertEquals(3, channels.getHostCount());
    }

    @Test
    public void channelNumberIsItsIndex() {
        ChannelController channels = new ChannelController(Apb.getApbsFromJson("[" + apb("10.0.0.3", 16, 0, null) + "]"));

        // A single APB with base 16 still yields a 32-entry array indexed by channel number.
        // Channels it does not serve, such as 3, are flagged missing.
        assertEquals(32, channels.getApbChannels().length);
        assertEquals(18, channels.getApbChannels()[18].channel);
        assertTrue(channels.getApbChannels()[3].isMissing);
        assertEquals(31, channels.getAllChannels().get(channels.getAllChannels().size() - 1).channel);
        assertFalse(channels.hasChannel(3));
    }

    @Test
    public void missingChannelIsNotOffered() {
        // The names list indexes 0, 1 and 3 but skips 2, so channel 2 counts as missing. Channel 4
        // lies past the listed ones.
        ChannelController channels = new ChannelController(Apb.getApbsFromJson(
            "[" + apb("10.0.0.1", 0, 0, "{\"0\":\"A\",\"1\":\"B\",\"3\":\"D\"}") + "]"));

        assertTrue(channels.hasChannel(1));
        assertFalse(channels.hasChannel(2));
        assertFalse(channels.hasChannel(4));
        assertNull(channels.findBestApbForChannel(2, new AtomicInteger()));
        assertEquals(3, channels.getChannelList().size());
    }
}
