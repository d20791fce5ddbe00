package com.obbelia.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private PaymentServer server;

    @After
    public void tearDown() {
        server.close();
    }

    private static void session(Context ctx, String event) {
        Statistics.startSession(ctx);
        Statistics.logEvent(event);
        Statistics.endSession(ctx);
    }

    @Test
    public void sessionKeptWhilePostFailsIsSentWithTheNext() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        final File saved = new File(ctx.getCacheDir(), Statistics.sessionFileName);
        server = TestSupport.startServer();
        server.close();
        session(ctx, "offline event");
        TestSupport.waitFor(() -> Statistics.loadSavedStatistics(saved).length() == 1);

        server = TestSupport.startServer();
        session(ctx, "online event");
        TestSupport.waitFor(() -> !server.statistics().isEmpty() && !saved.exists());

        List<String> posts = server.statistics();
        assertEquals(1, posts.size());
        JSONArray sessions = new JSONArray(posts.get(0));
        assertEquals(2, sessions.length());
        assertEquals("offline event", sessions.getJSONObject(0).getJSONArray("l").getJSONObject(0).getString("e"));
        assertEquals("online event", sessions.getJSONObject(1).getJSONArray("l").getJSONObject(0).getString("e"));
        assertEquals("9.0", sessions.getJSONObject(1).getJSONObject("i").getString("v"));
    }
}
