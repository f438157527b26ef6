/*
 * Sets a local collect_domain through the set_online_params task, then sends two page_view events
 * for the pages home and detail through CollectorImp. It asserts nothing, so what it does shows
 * only on the receiving side.
 */
package com.alvilin.plugincenter.misc.statistic.collect;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Uploads two events to the stand-in started by java stubs/CollectServer.java (see README). */
@RunWith(RobolectricTestRunner.class)
public class CollectorExample {
    @Test
    public void uploadTwoEvents() throws InterruptedException {
        CollectorImp collector = new CollectorImp(RuntimeEnvironment.getApplication());
        Map<String, Object> params = new HashMap<>();
        params.put("online_params", "{\"collect_domain\":\"http://localhost:8080/collect\"}");
        collector.executeTask("set_online_params", params);
        for (String page : new String[] {"home", "detail"}) {
            Map<String, Object> event = new HashMap<>();
            event.put("cid", "page_view");
            event.put("page", page);
            collector.collectOriginalData(event);
        }
        // The two-second sleep gives the uploads time to reach the server before exit is called.
        Thread.sleep(2000);
        collector.exit();
    }
}
