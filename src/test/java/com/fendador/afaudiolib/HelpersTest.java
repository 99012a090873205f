/*
 * Checks the LG and REST helpers inside a Robolectric sandbox. LG's logging is switched on and off
 * through the static LG.LOGGING_ENABLED and read back from ShadowLog, and its file helpers run
 * against the application context. REST's validators, JSON parsing and file digest are called
 * directly. The flag is shared by every later test, so the @After method sets it back to LG.DEBUG.
 */
package com.fendador.afaudiolib;

import static org.junit.Assert.*;

import android.util.Log;

import com.fendador.afaudiolib.bll.helpers.LG;
import com.fendador.afaudiolib.bll.helpers.REST;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** LG and REST's helpers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Runs after each test, including failed ones, so a test that flips the shared static flag
     * cannot leave logging on or off for the tests that follow.
     */
    @After
    public void loggingAsBuilt() {
        LG.LOGGING_ENABLED = LG.DEBUG;
    }

    @Test
    public void logLevelsFormatAndTagTrim() {
        // Logging must be on and the shadow log empty, so that entries 0 and 1 below are exactly
        // the two calls made here.
        LG.LOGGING_ENABLED = true;
        ShadowLog.clear();
        // The tag is expected to be cut to its first 22 characters, and the message is formatted
        // with its arguments.
        LG.Warn("AudioControllerWithAVeryLongTag", "volume %d of %s", 3, "15");
        // Two %d placeholders but only one argument. The formatting fails, and LG is expected to
        // log an ERROR entry with a fixed text instead of throwing.
        LG.Info("LG", "%d and %d", 1);

        ShadowLog.LogItem warn = ShadowLog.getLogs().get(0);
        assertEquals(Log.WARN, warn.type);
        assertEquals("AudioControllerWithAVe", warn.tag);
        assertEquals("volume 3 of 15", warn.msg);
        ShadowLog.LogItem formatError = ShadowLog.getLogs().get(1);
        assertEquals(Log.ERROR, formatError.type);
        assertEquals("Exception in logging formatting:", formatError.msg);

        // With logging off, the Error call must add nothing, so the count stays at the two entries
        // above.
        LG.LOGGING_ENABLED = false;
        LG.Error("LG", "hidden");
        assertEquals(2, ShadowLog.getLogs().size());
        assertFalse(LG.IsDebuggable(TestHost.context()));
    }

    @Test
    public void tempFileAndCopy() throws Exception {
        // The suffix may have more than one dot. The name must still start with CACHE_PREFIX and
        // end with the whole suffix, while a null suffix gives null.
        File temp = LG.getTempFile(TestHost.context(), ".tar.gz");
        assertTrue(temp.getName().startsWith(LG.CACHE_PREFIX));
        assertTrue(temp.getName().endsWith(".tar.gz"));
        assertNull(LG.getTempFile(TestHost.context(), null));

        ByteArrayOutputStream dest = new ByteArrayOutputStream();
        // Every byte of the 3000-byte source must reach the destination.
        LG.copyFile(new ByteArrayInputStream(new byte[3000]), dest);
        assertEquals(3000, dest.size());
    }

    @Test
    public void restHelpers() throws Exception {
        assertTrue(REST.isValidEmail("host@media-host.example"));
        assertFalse(REST.isValidEmail("host@"));
        assertTrue(REST.isValidUrl("https://media-host.example/menu"));
        assertFalse(REST.isValidUrl("not a url"));
        assertEquals(7, REST.parse("{\"a\":7}").getInt("a"));
        assertNull(REST.parse("[1]"));

        // A three-byte file is digested into uppercase hex. A path that does not exist gives null
        // rather than an exception.
        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "abc".getBytes());
        assertEquals("900150983CD24FB0D6963F7D28E17F72", REST.md5(file));
        assertNull(REST.md5(new File(file.getPath() + ".gone")));
    }
}
