/*
 * Tests CollectorImp's uploads against a MockWebServer. Each test gets a fresh collector that
 * setUp configures through the set_online_params task with try_time 3, try_delay 100,
 * upload_timeout 5000 and the server's collect URL; tearDown exits it and stops the server. Tests
 * feed events through collectOriginalData and read what arrives with take, or with retried, which
 * moves Robolectric's clock forward so that delayed retries fire. Together they cover cid
 * filtering, the JSON body, https URLs, validation of online params, retry counts, pooling while
 * uploads are pending, and the flush on exit.
 */
package com.alvilin.plugincenter.misc.statistic.collect;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CollectorImpTest {
    private MockWebServer server;
    private CollectorImp collector;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse());
        server.start();
        collector = new CollectorImp(RuntimeEnvironment.getApplication());
        // try_delay 100 matches the 100 ms clock steps that retried takes.
        params("{\"try_time\":3,\"try_delay\":100,\"upload_timeout\":5000,\"collect_domain\":\""
                + server.url("/collect") + "\"}");
    }

    @After
    public void tearDown() throws Exception {
        collector.exit();
        server.shutdown();
    }

    @Test
    public void uploadsEventWithStringCidAndDropsOthers() throws Exception {
        // The event map {cid:open, page:home, count:2} must arrive as one array element with cid
        // at the top and the other entries under data, with count still a number.
        collector.collectOriginalData(event("open", "page", "home", "count", 2));
        RecordedRequest request = take(server);
        assertEquals("application/json", request.getHeader("Content-Type"));
        assertBody("[{'cid':'open','data':{'page':'home','count':2}}]", request);

        // A missing, empty or non-string cid is dropped: only close reaches the server, and the
        // 300 ms wait shows that nothing else follows.
        collector.collectOriginalData(event(null, "page", "home"));
        collector.collectOriginalData(event("", "page", "home"));
        collector.collectOriginalData(event(7, "page", "home"));
        collector.collectOriginalData(event("close", "page", "list"));
        assertBody("[{'cid':'close','data':{'page':'list'}}]", take(server));
        assertNull(server.takeRequest(300, MILLISECONDS));
        assertTrue(ShadowLog.getLogsForTag("CollectorImp").stream().noneMatch(l -> l.msg.startsWith("run task")));
    }

    @Test
    public void uploadsToHttpsCollectUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // accept gives up after five seconds instead of hanging when no connection comes.
            socket.setSoTimeout(5000);
            // Port 0 lets the system pick a free port; the plain socket only reads the first byte
            // the client sends.
            params("{\"try_time\":1,\"collect_domain\":\"https://localhost:" + socket.getLocalPort() + "/collect\"}");
            collector.collectOriginalData(event("open", "page", "home"));
            try (Socket client = socket.accept()) {
                assertEquals(0x16, client.getInputStream().read()); // a TLS handshake record
            }
        }
    }

    @Test
    public void onlineParamsChangeOnlyWithValidValues() throws Exception {
        MockWebServer second = new MockWebServer();
        second.start();
        params("{\"try_time\":2,\"collect_domain\":\"" + second.url("/collect") + "\"}");
        // Empty text, text that is not JSON, and out-of-range values (zero tries, a negative
        // delay, a zero timeout, an empty domain) are sent after the valid change. The uploads
        // that follow still go to second with exactly two tries, so none of them changed
        // collect_domain or try_time.
        params("");
        params("not json");
        params("{\"try_time\":0,\"try_delay\":-1,\"upload_timeout\":0,\"collect_domain\":\"\"}");
        Map<String, Object> other = new HashMap<>();
        other.put("online_params", "{\"collect_domain\":\"" + server.url("/collect") + "\"}");
        // online_params under any task name but set_online_params is ignored, which the zero
        // request count on server confirms.
        collector.executeTask("other_task", other);

        // Both the first try and its single retry fail with 500; the retry after them that the
        // last check rules out would have received the default 200.
        second.enqueue(new MockResponse().setResponseCode(500));
        second.enqueue(new MockResponse().setResponseCode(500));
        collector.collectOriginalData(event("open", "page", "home"));
        assertBody("[{'cid':'open','data':{'page':'home'}}]", take(second));
        assertNotNull(retried(second));
        assertNull(retried(second));
        assertEquals(0, server.getRequestCount());
        second.shutdown();
    }

    @Test
    public void failedUploadIsRetriedUntilTryTime() throws Exception {
        // One 500, then the retry receives the default 200 and must carry the same body as the
        // first try.
        server.enqueue(new MockResponse().setResponseCode(500));
        collector.collectOriginalData(event("open", "page", "home"));
        String body = take(server).getBody().readUtf8();
        assertEquals(body, retried(server).getBody().readUtf8());

        // Params without collect_domain keep the current domain. With try_time 2, only two of the
        // three queued 500s are used: the first try and one retry.
        params("{\"try_time\":2}");
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        collector.collectOriginalData(event("close", "page", "home"));
        take(server);
        assertNotNull(retried(server));
        assertNull(retried(server));
    }

    @Test
    public void eventsWaitInPoolWhileMoreThanTwoUploadsArePending() throws Exception {
        // Three responses delayed by one second each keep the first three uploads pending.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setHeadersDelay(1, SECONDS));
        }
        for (int i = 1; i <= 15; i++) {
            collector.collectOriginalData(event("e" + i));
        }
        Set<List<String>> uploads = new HashSet<>();
        // Uploads are gathered into a set because the order in which they arrive is not checked.
        // The expected set shows e1, e2 and e3 going out alone, e4 to e13 (ten events) together,
        // and e14 and e15 in a later upload.
        for (int i = 0; i < 5; i++) {
            uploads.add(takeCids());
        }
        assertEquals(new HashSet<>(Arrays.asList(cids(1, 1), cids(2, 2), cids(3, 3), cids(4, 13), cids(14, 15))),
                uploads);
    }

    @Test
    public void exitSendsPoolAndStopsRetries() throws Exception {
        // Each of the four responses fails with 500 after half a second, so every upload that gets
        // one would be a candidate for a retry.
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setResponseCode(500).setHeadersDelay(500, MILLISECONDS));
        }
        for (int i = 1; i <= 5; i++) {
            collector.collectOriginalData(event("e" + i));
        }
        // Idling every looper except the main one runs the work queued on them, so all five events
        // are handled before exit.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        // After exit, e4 and e5 arrive together in one upload, and no retry follows even as the
        // clock moves on.
        collector.exit();
        Set<List<String>> uploads = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            uploads.add(takeCids());
        }
        assertEquals(new HashSet<>(Arrays.asList(cids(1, 1), cids(2, 2), cids(3, 3), cids(4, 5))), uploads);
        assertNull(retried(server));
    }

    /**
     * Wraps the JSON text as online_params and runs it through the set_online_params task.
     */
    private void params(String json) {
        Map<String, Object> context = new HashMap<>();
        context.put("online_params", json);
        collector.executeTask("set_online_params", context);
    }

    /**
     * A null cid leaves the cid key out. The remaining arguments are key and value pairs: an odd
     * count throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
     * ClassCastException.
     */
    private static Map<String, Object> event(Object cid, Object... entries) {
        Map<String, Object> event = new HashMap<>();
        if (cid != null) {
            event.put("cid", cid);
        }
        for (int i = 0; i < entries.length; i += 2) {
            event.put((String) entries[i], entries[i + 1]);
        }
        return event;
    }

    /**
     * Fails the test when no request arrives within five seconds.
     */
    private static RecordedRequest take(MockWebServer server) throws InterruptedException {
        RecordedRequest request = server.takeRequest(5, SECONDS);
        assertNotNull(request);
        return request;
    }

    /** Moves the clock on until a retry reaches the server, or returns null after about a second. */
    private static RecordedRequest retried(MockWebServer server) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            // Each of the 20 steps adds 100 ms of clock time, one try_delay, and then waits 50 ms
            // of real time. That comes to two seconds of clock time and about one second of real
            // waiting.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            RecordedRequest request = server.takeRequest(50, MILLISECONDS);
            if (request != null) {
                return request;
            }
        }
        return null;
    }

    private static void assertBody(String expected, RecordedRequest request) throws Exception {
        // Single quotes become double quotes so that the expected JSON can be written inline; both
        // sides go through canon before they are compared.
        assertEquals(canon(new JSONArray(expected.replace('\'', '"'))),
                canon(new JSONArray(request.getBody().readUtf8())));
    }

    /** The cids of the events that the next upload carries. */
    private List<String> takeCids() throws Exception {
        // take fails the test if no upload arrives within five seconds.
        JSONArray array = new JSONArray(take(server).getBody().readUtf8());
        List<String> cids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            cids.add(array.getJSONObject(i).getString("cid"));
        }
        return cids;
    }

    /** The cids e{from} to e{to}, as one upload carries them. */
    private static List<String> cids(int from, int to) {
        List<String> cids = new ArrayList<>();
        for (int n = from; n <= to; n++) {
            cids.add("e" + n);
        }
        return cids;
    }

    /** JSON as lists and sorted maps, so that key order does not count. */
    private static Object canon(Object json) throws Exception {
        // Arrays become lists in their own order and objects become TreeMaps, so {"b":1,"a":2} and
        // {"a":2,"b":1} both become {a=2, b=1}. Any other value is returned as it is.
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(canon(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new TreeMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, canon(((JSONObject) json).get(key)));
            }
            return map;
        }
        return json;
    }
}
