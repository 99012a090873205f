/*
 * Tests REST's asynchronous GET and POST against a local MediaHostServer. Each test builds a fresh
 * TestHost, which resets the library's statics. It rewrites ControllerBase's REST URIs to the
 * local server through server.url and collects callback results in answers. awaitAnswers keeps
 * idling the main looper while it polls, so callbacks queued there can run. Any failure callback
 * fails the test with the failing URL.
 */
package com.fendador.afaudiolib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.bll.helpers.REST;
import com.fendador.afaudiolib.dal.Customization;
import com.fendador.afaudiolib.dal.Report;
import com.fendador.afaudiolib.stubs.MediaHostServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Branding and metrics through REST, against the media host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RestTest {
    /**
     * A new server for each test, closed in stopHost.
     */
    private MediaHostServer server;
    /**
     * Filled by the callbacks in arrival order. For two concurrent requests that order is not
     * fixed.
     */
    private final List<JSONObject> answers = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        // Built only for its effects: the statics are reset and the service is started.
        new TestHost();
        // Port 0 lets the system pick a free port. Branding files are read from stubs/customize,
        // relative to the working directory.
        server = new MediaHostServer(0, Paths.get("stubs/customize"));
    }

    @After
    public void stopHost() {
        server.close();
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, roughly 10 seconds in all, idling the main looper
     * each round. The final check is exact, so extra answers fail too.
     */
    private void awaitAnswers(int count) throws InterruptedException {
        for (int tries = 0; answers.size() < count && tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(count, answers.size());
    }

    private final REST.OnJSONObjectFetchedListener fetched = new REST.OnJSONObjectFetchedListener() {
        @Override
        public void onJsonFetched(JSONObject json) {
            answers.add(json);
        }

        @Override
        public void onJsonFetchFailed(AfApi.NoInternetDetectedMsg msg) {
            fail(msg.url);
        }
    };

    @Test
    public void brandingIsFetchedAndRead() throws Exception {
        // Two requests run at once. A known uid gets its branding file, and an unknown uid gets a
        // 404, which is expected as onJsonFetched(null) rather than a failure.
        REST.getJSONObjectAsync(server.url(String.format(ControllerBase.REST_CUSTOMIZE_URI, "sample-client", 320, 480)), fetched);
        REST.getJSONObjectAsync(server.url(String.format(ControllerBase.REST_CUSTOMIZE_URI, "unknown", 320, 480)), fetched);
        awaitAnswers(2);

        // The non-null answer is the branding, whichever request finished first.
        Customization branding = Customization.factory(answers.get(answers.get(0) != null ? 0 : 1));
        assertTrue(branding.hasCustomizations);
        // These values come from the sample-client branding file.
        assertEquals("FF1A2B3C", branding.primaryColor);
        assertEquals("FFaabbcc", branding.secondaryColor);
        assertTrue(branding.isDefaultBackground());
        assertNull(branding.logoImageUrl);
        assertEquals(1, branding.additionalMenuLinks.size());
        assertTrue("unknown uid gives null", answers.contains(null));

        // The ads URI is only formatted and parsed, not fetched, to check that the height lands in
        // "ht" and that "android" is "1".
        Uri ads = Uri.parse(String.format(ControllerBase.REST_ADS_URI, "uid", 320, 50));
        assertEquals("50", ads.getQueryParameter("ht"));
        assertEquals("1", ads.getQueryParameter("android"));
    }

    @Test
    public void metricsArePosted() throws Exception {
        Report report = new Report("serial", "127.0.0.10", 18, "1.5", "2.5", "uuid", "127.0.0.1", "aa:bb", "UTC",
            "device", "model", "android", "15", "bundle", "1.0", Report.ReportType.START);
        REST.OnHttpPostTaskCompleted posted = new REST.OnHttpPostTaskCompleted() {
            @Override
            public void onHttpPostTaskCompleted(JSONObject results) {
                answers.add(results);
            }

            @Override
            public void onHttpPostTaskFailed(AfApi.NoInternetDetectedMsg msg) {
                fail(msg.url);
            }
        };
        // The first post goes through REST's queue. stopQueue must then report true, and a second
        // post made after it must still complete.
        REST.postAsync(server.url(String.format(ControllerBase.REST_METRICS_URI, "sample-client")), report.getParams(), posted);
        awaitAnswers(1);
        assertTrue(REST.stopQueue());
        REST.postAsync(server.url(String.format(ControllerBase.REST_METRICS_URI, "sample-client")), report.getParams(), posted);
        awaitAnswers(2);

        // The server answers STATUS_VALUE only when the form body carried tracking_event.
        assertEquals(ControllerBase.STATUS_VALUE, answers.get(0).getString(ControllerBase.STATUS_KEY));
        // The server keeps the decoded form fields plus "uid" taken from the last path segment.
        // The START type is sent as "start" and the channel as the text "18".
        Map<String, String> kept = server.reports.get(0);
        assertEquals("start", kept.get("tracking_event"));
        assertEquals("18", kept.get("channel"));
        assertEquals("sample-client", kept.get("uid"));
    }
}
