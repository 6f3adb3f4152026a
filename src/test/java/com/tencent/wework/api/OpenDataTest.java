/*
 * Runs WWAPIImpl's open-data flow against a local HTTP OpenDataService whose address goes in the
 * opendata.host system property. initOpenData trades the session key for a ticket, which the test
 * finds under "tk" in the wxwork_wwapi_store preferences. getOpenData then sends ids with that
 * ticket and gets names back. Results arrive through callbacks that the tests wait for by idling
 * the main looper. One test walks the success path and the other triggers each error code.
 */
package com.tencent.wework.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.tencent.wework.api.model.OpenData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opendata.OpenDataService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenDataTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the tests read the ticket from and forge it into.
     */
    private final SharedPreferences store = app.getSharedPreferences("wxwork_wwapi_store", Context.MODE_PRIVATE);
    private OpenDataService service;
    private WWAPIImpl api;

    @Before
    public void start() throws Exception {
        Map<String, String> directory = new HashMap<>();
        directory.put("u1/userName", "Ada");
        directory.put("d1/departmentName", "Sales");
        directory.put("u1/nickName", "ada_l");
        // The service accepts only "sk1", and directory keys are "id/typeName", so u1 has both a
        // user name and a custom nickName.
        service = new OpenDataService("sk1", directory);
        System.setProperty("opendata.host", service.host());
        api = new WWAPIImpl(app);
    }

    @After
    public void stop() {
        service.stop();
        System.clearProperty("opendata.host");
    }

    /**
     * Polls up to 500 times, 10 ms apart, for about 5 s, idling the main looper so posted
     * callbacks run. It stops as soon as result[0] is set, and leaves it null on timeout.
     */
    private static Object[] await(Object[] result) throws InterruptedException {
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result;
    }

    private Object[] init() throws InterruptedException {
        // Clears the static in-flight flag first, since with it set reportsEachErrorCode expects
        // an init to answer 100.
        WWAPIImpl.setRequesting(false);
        Object[] result = new Object[2];
        api.initOpenData((code, msg) -> { result[0] = code; result[1] = msg; });
        return await(result);
    }

    private Object[] get(OpenData... data) throws InterruptedException {
        WWAPIImpl.setRequesting(false);
        Object[] result = new Object[3];
        // Only the code and the list are kept, and the message is dropped.
        api.getOpenData(Arrays.asList(data), (code, msg, list) -> { result[0] = code; result[1] = list; });
        return await(result);
    }

    private static OpenData item(String id, int type, String typeStr) {
        OpenData d = new OpenData();
        d.id = id;
        d.type = type;
        d.typeStr = typeStr;
        return d;
    }

    @Test
    public void tradesSessionKeyForTicketThenIdsForNames() throws Exception {
        api.setSessionKey("sk1");
        assertEquals(0, init()[0]);
        assertNotEquals("", store.getString("tk", ""));

        // Types 1 and 2 are sent without typeStr and come back named userName and departmentName.
        // The fourth item, with an empty id, is absent from the expected result.
        Object[] result = get(item("u1", 1, null), item("d1", 2, null), item("u1", 100, "nickName"), item("", 1, null));
        assertEquals(0, result[0]);
        List<String> names = new ArrayList<>();
        for (OpenData d : (List<OpenData>) result[1]) {
            names.add(d.id + "/" + d.type + "/" + d.typeStr + "=" + d.name);
        }
        assertEquals(Arrays.asList("u1/1/userName=Ada", "d1/2/departmentName=Sales", "u1/100/nickName=ada_l"), names);
    }

    @Test
    public void reportsEachErrorCode() throws Exception {
        // With no session key set, init reports 630001, and get reports 630003 because no ticket
        // is stored.
        assertEquals(630001, init()[0]);
        assertEquals(630003, get(item("u1", 1, null))[0]);

        api.setSessionKey("refused");
        assertEquals(40082, init()[0]);
        // A ticket the service never issued gives 40083.
        store.edit().putString("tk", "forged").commit();
        assertEquals(40083, get(item("u1", 1, null))[0]);

        api.setSessionKey("sk1");
        Object[] second = new Object[2];
        // The flag is cleared once, so the second init, made while the first is pending, is
        // expected to report 100 straight away without awaiting.
        WWAPIImpl.setRequesting(false);
        api.initOpenData((code, msg) -> { });
        api.initOpenData((code, msg) -> second[0] = code);
        assertEquals(100, second[0]);

        // With the service stopped, both calls report 101.
        service.stop();
        assertEquals(101, init()[0]);
        assertEquals(101, get(item("u1", 1, null))[0]);
    }
}
