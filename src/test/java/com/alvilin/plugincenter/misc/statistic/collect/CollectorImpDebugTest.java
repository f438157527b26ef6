/*
 * Creates the Debug file in external storage, then checks that an upload to a MockWebServer is
 * logged at VERBOSE under the tag CollectorImp as "run task " followed by the exact request body.
 */
package com.alvilin.plugincenter.misc.statistic.collect;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Runs in a JVM of its own (surefire reuseForks=false): CollectorImp reads the Debug flag as it loads. */
@RunWith(RobolectricTestRunner.class)
public class CollectorImpDebugTest {
    @Test
    public void debugFileLogsEachPayload() throws Exception {
        // createNewFile returns false when the file already exists, so a Debug file left over from
        // an earlier run fails this assert.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Debug").createNewFile());
        MockWebServer server = new MockWebServer();
        server.start();
        CollectorImp collector = new CollectorImp(RuntimeEnvironment.getApplication());
        Map<String, Object> params = new HashMap<>();
        params.put("online_params", "{\"collect_domain\":\"" + server.url("/collect") + "\"}");
        collector.executeTask("set_online_params", params);
        Map<String, Object> event = new HashMap<>();
        event.put("cid", "open");
        collector.collectOriginalData(event);
        // Waits up to five seconds for the upload; a null here means none arrived.
        RecordedRequest request = server.takeRequest(5, SECONDS);
        assertNotNull(request);
        // The expected message is built from the body the server received, so the log must carry
        // that body character for character.
        String payload = "run task " + request.getBody().readUtf8();
        assertTrue(ShadowLog.getLogsForTag("CollectorImp").stream()
                .anyMatch(l -> l.type == Log.VERBOSE && l.msg.equals(payload)));
        collector.exit();
        server.shutdown();
    }
}
