/*
 * Drives MainActivity under Robolectric while MockWebServer plays the ECU, checking what the rate
 * button and heartbeat toggle send over HTTP and what appears in the reply views. setUp starts the
 * server and publishes its address through the ecu.url system property before building the
 * activity, and tearDown shuts the server down and removes the property. Replies arrive on OkHttp
 * threads and are posted to the main looper, so awaitText polls and idles that looper. The
 * heartbeat tests advance the looper's clock with idleMainLooper instead of waiting in real time.
 */
package com.i4m.vaderstad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity against MockWebServer, which stands in for the ECU on loopback through ecu.url. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MockWebServer ecu = new MockWebServer();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        ecu.start();
        // The property must be set before buildActivity so the activity already sees the server
        // address while it is being created.
        System.setProperty("ecu.url", ecu.url("/").toString());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        ecu.shutdown();
        System.clearProperty("ecu.url");
    }

    @Test
    public void sendRatePostsRateMessageAndShowsReply() throws Exception {
        ecu.enqueue(new MockResponse().setBody("rate ok"));
        ((TextView) activity.findViewById(R.id.rateEditText)).setText("150");
        activity.findViewById(R.id.rateButton).performClick();

        RecordedRequest request = ecu.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("text/plain; charset=utf-8", request.getHeader("Content-Type"));
        // Compares the exact body, prefix included, so any change to the message encoding fails
        // here.
        assertEquals("37{\"messageType\":2001,\"targetRate\":200.0}", request.getBody().readUtf8());
        awaitText(R.id.rateResponseTextView, "rate ok");
    }

    @Test
    public void sendRateWithNoEcuShowsFailure() throws Exception {
        // Stopping the server before the click makes the connection fail, which the activity must
        // report with the Request failed: prefix.
        ecu.shutdown();
        activity.findViewById(R.id.rateButton).performClick();
        awaitText(R.id.rateResponseTextView, "Request failed:");
    }

    @Test
    public void clearRateReplyEmptiesIt() {
        // Gives the activity's stored reply a value, so the clear starts from a non-empty reply
        // and not only from a non-empty view.
        activity.rateResponseStr = "old reply";
        assertClearEmpties(R.id.rateResponseClearButton, R.id.rateResponseTextView);
    }

    @Test
    public void heartbeatSendsEverySecondWhileOn() throws Exception {
        ecu.enqueue(new MockResponse().setBody("beat 1"));
        ecu.enqueue(new MockResponse().setBody("beat 2"));
        activity.findViewById(R.id.heartbeatToggleButton).performClick();
        assertEquals("18{\"messageType\":2000}", ecu.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        awaitText(R.id.heartbeatResponseTextView, "beat 1");

        // Advances the main looper's virtual clock by one second, running the next posted
        // heartbeat without a real delay.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("18{\"messageType\":2000}", ecu.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        awaitText(R.id.heartbeatResponseTextView, "beat 2");

        activity.findViewById(R.id.heartbeatToggleButton).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // takeRequest returns null when nothing arrives within the timeout, so this shows that
        // toggling off stopped the heartbeat.
        assertNull(ecu.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void heartbeatToggledOffAndOnKeepsOneLoopThatEndsAtDestroy() throws Exception {
        for (int i = 0; i < 4; i++) {
            ecu.enqueue(new MockResponse().setBody("beat"));
        }
        View toggle = activity.findViewById(R.id.heartbeatToggleButton);
        toggle.performClick();
        toggle.performClick();
        toggle.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < 3; i++) {
            assertNotNull(ecu.takeRequest(5, TimeUnit.SECONDS));
        }
        // After the on, off, on clicks and one second, the test expects exactly three requests; a
        // fourth would mean a second loop was still running.
        assertNull(ecu.takeRequest(500, TimeUnit.MILLISECONDS));

        // Runs the lifecycle down to destroy, after which three more seconds of looper time must
        // produce no heartbeat.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(ecu.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void clearHeartbeatReplyEmptiesIt() {
        activity.heartbeatResponseStr = "old reply";
        assertClearEmpties(R.id.heartbeatResponseClearButton, R.id.heartbeatResponseTextView);
    }

    /** Clicks a clear button over an old reply and checks that the reply view is left empty. */
    private void assertClearEmpties(int buttonId, int viewId) {
        TextView reply = activity.findViewById(viewId);
        reply.setText("old reply");
        activity.findViewById(buttonId).performClick();
        // Runs the tasks pending on the main looper so any update the click posted is applied
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", reply.getText().toString());
    }

    /** Runs what OkHttp's threads post to the main looper until the view's text starts with the expected one. */
    private void awaitText(int id, String expected) throws InterruptedException {
        TextView view = activity.findViewById(id);
        // 500 rounds of 10 ms give a limit of about 5 seconds, and each sleep lets OkHttp threads
        // post their result before idle runs it.
        for (int i = 0; i < 500 && !view.getText().toString().startsWith(expected); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The view's actual text is used as the failure message, so a timeout shows what the view
        // held.
        assertTrue(view.getText().toString(), view.getText().toString().startsWith(expected));
    }
}
