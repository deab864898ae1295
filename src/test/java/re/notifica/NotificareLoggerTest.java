/*
 * Robolectric tests for NotificareLogger's event reporting, run against a MockWebServer playing
 * the back end. The server answers 201 to every request unless a test queues another response.
 * Each test drives the logger, then reads the requests in arrival order through nextEvent and
 * checks the JSON's type, sessionID, notification and data fields. The session tests rely on a
 * short session timeout, so passTimeout must advance both the real clock and the main looper
 * before a Close event can appear. The last test calls Notificare directly to check that callbacks
 * report failure and success in queue order.
 */
package re.notifica;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NotificareLoggerTest {

    /**
     * Set on the logger as the session timeout; passTimeout treats it as milliseconds and waits 50
     * beyond it.
     */
    private static final long TIMEOUT = 100;

    private MockWebServer server;
    private Notificare notificare;
    private NotificareLogger logger;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse().setResponseCode(201));
        server.start();
        notificare = new Notificare(server.url("/").toString().replaceAll("/$", ""));
        logger = new NotificareLogger(notificare);
        logger.setSessionTimeout(TIMEOUT);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    // The next event the back end got; fails when none came.
    private JSONObject nextEvent() throws Exception {
        // takeRequest returns null after two seconds, so a missing event fails on the next line
        // instead of hanging the test.
        RecordedRequest request = server.takeRequest(2, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/event", request.getPath());
        assertEquals("application/json", request.getHeader("Content-Type"));
        return new JSONObject(request.getBody().readUtf8());
    }

    // Lets the session timeout pass on the wall clock and on the main looper.
    private void passTimeout() throws InterruptedException {
        // The sleep lets real time pass for wall-clock values such as the session length; idleFor
        // then runs main-looper tasks due within the timeout.
        Thread.sleep(TIMEOUT + 50);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(TIMEOUT + 50));
    }

    @Test
    public void sessionOpensThenClosesAfterTimeout() throws Exception {
        logger.logCreateActivity();
        JSONObject open = nextEvent();
        assertEquals("re.notifica.event.application.Open", open.getString("type"));
        String sessionId = open.getString("sessionID");

        logger.logDestroyActivity();
        // Close is expected only once the timeout has passed with no new session start.
        passTimeout();
        JSONObject close = nextEvent();
        assertEquals("re.notifica.event.application.Close", close.getString("type"));
        assertEquals(sessionId, close.getString("sessionID"));
        double length = close.getJSONObject("data").getDouble("length");
        // The length is in seconds: a session of roughly 150 ms gives about 0.15.
        assertTrue(length >= 0 && length < 1);

        logger.logStartSession();
        JSONObject next = nextEvent();
        assertEquals("re.notifica.event.application.Open", next.getString("type"));
        // A start after the close opens a new session with a new id.
        assertNotEquals(sessionId, next.getString("sessionID"));
    }

    @Test
    public void sessionContinuesWhileOpenOrRestartedWithinTimeout() throws Exception {
        logger.logStartSession();
        // A second start while a session is open sends no second Open, so the first nextEvent gets
        // the only one.
        logger.logStartSession();
        String sessionId = nextEvent().getString("sessionID");

        logger.logEndSession();
        logger.logEndSession();
        // A restart before the timeout keeps the same session even after two ends; only the later
        // end followed by a full timeout closes it.
        logger.logStartSession();
        passTimeout();
        logger.logEndSession();
        passTimeout();

        // The next event is the one Close, spanning both timeouts.
        JSONObject close = nextEvent();
        assertEquals("re.notifica.event.application.Close", close.getString("type"));
        assertEquals(sessionId, close.getString("sessionID"));
        // The length is measured from the first start and spans at least one full timeout, so it
        // is at least 0.1 s.
        assertTrue(close.getJSONObject("data").getDouble("length") >= TIMEOUT / 1000.0);
    }

    @Test
    public void installCarriesSessionId() throws Exception {
        logger.logStartSession();
        // Install is sent after Open and reuses the session id that Open carried.
        logger.logInstallApplication();
        String sessionId = nextEvent().getString("sessionID");

        JSONObject install = nextEvent();
        assertEquals("re.notifica.event.application.Install", install.getString("type"));
        assertEquals(sessionId, install.getString("sessionID"));
    }

    @Test
    public void notificationEventsCarryNotificationId() throws Exception {
        logger.logReceiveNotification("n1");
        logger.logOpenNotification("n2");
        logger.logOpenNotificationInfluenced("n3");

        String[] types = {"Receive", "Open", "Influenced"};
        for (int i = 0; i < types.length; i++) {
            JSONObject event = nextEvent();
            assertEquals("re.notifica.event.notification." + types[i], event.getString("type"));
            assertEquals("n" + (i + 1), event.getString("notification"));
            // No session was started in this test, so notification events carry no session id.
            assertFalse(event.has("sessionID"));
        }
    }

    @Test
    public void callbackReportsStatus() throws Exception {
        // Only the first request gets 500; the second falls through to the 201 default.
        server.enqueue(new MockResponse().setResponseCode(500));
        final List<Object> results = new ArrayList<>();
        NotificareCallback<Boolean> callback = new NotificareCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                results.add(result);
            }

            @Override
            public void onError(NotificareError error) {
                results.add(error);
            }
        };
        notificare.createEvent(null, "a", null, callback);
        notificare.createEvent(null, "b", null, callback);

        // Polls for up to about five seconds, idling the main looper so posted callbacks can run,
        // until both results arrive.
        for (int i = 0; i < 500 && results.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // One worker thread and the main looper's queue keep callback order equal to call order,
        // so the 500 result comes first.
        assertTrue(((NotificareError) results.get(0)).getMessage().contains("500"));
        assertEquals(Boolean.TRUE, results.get(1));
    }
}
