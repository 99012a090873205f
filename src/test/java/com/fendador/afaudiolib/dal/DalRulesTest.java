/*
 * Checks the data classes' parsing and rules. These cover how Apb.getApbsFromJson filters
 * elements, records missing channels and the express flag in statics, and how the ace buffer
 * setting is derived. They also cover Channel's registry pruning, Customization's colour
 * normalising and Report's form parameters. resetStatics runs before each test because this state
 * outlives a single parse.
 */
package com.fendador.afaudiolib.dal;

import static com.fendador.afaudiolib.TestHost.apb;
import static org.junit.Assert.*;

import com.fendador.afaudiolib.TestHost;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parsing and rules of the data classes. */
@RunWith(RobolectricTestRunner.class)
public class DalRulesTest {

    @Before
    public void freshRegistry() {
        TestHost.resetStatics();
    }

    @Test
    public void apbParsingSkipsBadElementsAndKeepsMissingChannelsAndExpressDevices() {
        // Inserts a useragent into the config, which the test expects to mark an express device.
        // Channel names are trimmed, and index 1 is left out.
        String express = apb("10.0.0.2", 16, 0, "{\"0\":\" Main \",\"2\":\"C\"}").replace("\"UTC\"", "\"useragent\":\"AFl\",\"UTC\"");
        // Six elements in all: the null one and the config without an ip are skipped, so four APBs
        // remain.
        Apb[] apbs = Apb.getApbsFromJson("[" + apb("10.0.0.1", 0, 0, null) + "," + apb("10.0.0.4", 48, 0, "{}")
            + ",null,{\"config\":{\"UTC\":\"no ip\"}}," + express + "," + apb("10.0.0.3", 32, 0, null) + "]");

        assertEquals(4, apbs.length);
        assertFalse(apbs[0].isExpressDevice());
        assertEquals("no channel named", 0, apbs[1].waioChannels.length);
        assertTrue(apbs[2].isExpressDevice());
        assertTrue("express stays set for later apbs", apbs[3].isExpressDevice());
        assertEquals("Main", apbs[2].waioChannels[0].name);
        // With base 16, name index 2 is channel 18 and the absent index 1 is channel 17. Channel
        // 32 is out of range.
        assertTrue(apbs[2].containsChannel(18));
        assertFalse("missing channel", apbs[2].containsChannel(17));
        assertFalse(apbs[2].containsChannel(32));
        assertNull(Apb.getApbsFromJson("not json"));

        // Parsing the same APB again with index 1 listed is expected to clear the earlier missing
        // mark.
        Apb again = Apb.getApbsFromJson("[" + apb("10.0.0.2", 16, 0, "{\"0\":\"M\",\"1\":\"B\",\"2\":\"C\"}") + "]")[0];
        assertTrue("channel 17 is back", again.containsChannel(17));
    }

    @Test
    public void aceBufferSetting() {
        Apb apb = Apb.getApbsFromJson("[" + apb("10.0.0.1", 0, 0, null).replace("\"UTC\"", "\"ace\":18,\"UTC\"") + "]")[0];
        assertEquals("ace 18 keeps its low bits: 2", 165, apb.getAceBufferSetting(Apb.BUFFER_SIZE_TV));
        assertEquals(265, apb.getAceBufferSetting(Apb.BUFFER_SIZE_MUSIC_OLD));

        // With aceSetting at -1, the test expects 75 for a requested 300. With 7, 300 stays 300
        // while 20 gives 75.
        apb.aceSetting = -1;
        assertEquals(75, apb.getAceBufferSetting(300));
        apb.aceSetting = 7;
        assertEquals(300, apb.getAceBufferSetting(300));
        assertEquals(75, apb.getAceBufferSetting(20));
    }

    @Test
    public void stadiumChannelsServedByFewerApbsAreRemoved() {
        // Both APBs have base 0, but only the second lists names, indexes 0 and 1. A channel
        // served by fewer APBs than others is dropped, so channel 1 keeps both APBs and the
        // registry holds 2 channels.
        Apb.getApbsFromJson("[" + apb("10.0.0.1", 0, 0, null) + "," + apb("10.0.0.2", 0, 0, "{\"0\":\"A\",\"1\":\"B\"}") + "]");

        assertEquals(2, Channel.FindChannelForChannelNum(1).apbs.size());
        assertNull(Channel.FindChannelForChannelNum(2));
        assertEquals(2, Channel.AllChannels.size());
    }

    @Test
    public void customizationColours() throws Exception {
        // "#123456" is expected as "FF123456". The secondary colour equals the primary and falls
        // back to COLOR_DEFAULT. A six-digit background gains the FF prefix, and a skip duration
        // of -4 becomes -1.
        Customization same = Customization.factory(new JSONObject("{\"results\":{\"client_id\":7,\"primary_color\":\"#123456\","
            + "\"secondary_color\":\"123456\",\"background_color\":\"FFFFFF\",\"full_page_ad_skip_duration\":-4}}"));
        assertEquals("FF123456", same.primaryColor);
        // The short form "#F00" is widened to "FFFF0000".
        same.setPrimaryColor("#F00");
        assertEquals("FFFF0000", same.primaryColor);
        assertEquals(Customization.COLOR_DEFAULT, same.secondaryColor);
        assertEquals("FFFFFFFF", same.backgroundColor);
        assertTrue(same.hasCustomBackground());
        assertEquals(-1, same.fullPageAdSkipDuration);

        // A longer hex string is cut to its first eight digits.
        same.setSecondaryColorColor("#0A0B0C0D0E");
        assertEquals("0A0B0C0D", same.secondaryColor);
        same.setBackgroundColor("0A0B0C0D");
        assertTrue(same.isDefaultBackground());

        // Results with no colour set, or a null JSON, give no customizations.
        assertFalse(Customization.factory(new JSONObject("{\"results\":{\"app_title\":\"x\"}}")).hasCustomizations);
        assertFalse(Customization.factory(null).hasCustomizations);
    }

    @Test
    public void reportParams() {
        // A null argument is sent as the text "null". "extra" is absent until extraData is set,
        // and the serial is not sent as a parameter value.
        Report report = new Report("serial", "10.0.0.1", 3, null, "2.5", "uuid", "10.0.0.9", "aa:bb", "UTC",
            "device", "model", "android", "15", "bundle", "1.0", Report.ReportType.ADS);
        Map<String, String> params = report.getParams();

        assertEquals("ads", params.get("tracking_event"));
        assertEquals("3", params.get("channel"));
        assertEquals("null", params.get("lat"));
        assertFalse(params.containsKey("extra"));
        assertFalse(params.containsValue("serial"));

        report.extraData = "more";
        assertEquals("more", report.getParams().get("extra"));
    }
}
