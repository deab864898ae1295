/*
 * Sends analytics events to a back end as JSON over HTTP POST, off the caller's thread, and
 * reports each outcome on the main thread. createEvent queues a task on the single worker thread.
 * The task builds and posts the event through send, then posts the callback to the main looper's
 * Handler, so callbacks come back in the order the events were queued. send turns a 2xx answer
 * into null, and any other status, or an I/O or JSON failure, into a NotificareError.
 */
package re.notifica;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Notificare {

    /**
     * Joined directly to "/event", so a trailing slash here would give a double slash in the
     * request path.
     */
    private final String baseUrl;
    // One background thread sends the events in the order they were created.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Callbacks go through this Handler, so they run only when the main looper processes its
     * queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param baseUrl the push back end's address, such as http://127.0.0.1:8080; events go to its /event path
     */
    public Notificare(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void createEvent(String sessionId, String type, Map<String, Object> data, NotificareCallback<Boolean> callback) {
        // Same as the five-argument form with no notification id, so the posted JSON has no
        // notification key.
        createEvent(sessionId, type, null, data, callback);
    }

    public void createEvent(final String sessionId, final String type, final String notification, final Map<String, Object> data, final NotificareCallback<Boolean> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The blocking network call runs here on the worker thread.
                final NotificareError error = send(sessionId, type, notification, data);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null from send means success; onSuccess always receives true and never
                        // false.
                        if (error == null) {
                            callback.onSuccess(true);
                        } else {
                            callback.onError(error);
                        }
                    }
                });
            }
        });
    }

    // Posts the event and returns null on a 2xx answer, else what failed.
    private NotificareError send(String sessionId, String type, String notification, Map<String, Object> data) {
        HttpURLConnection connection = null;
        try {
            JSONObject event = new JSONObject();
            // A null value leaves its key out.
            event.put("type", type);
            event.put("sessionID", sessionId);
            event.put("notification", notification);
            event.put("data", data != null ? new JSONObject(data) : null);
            connection = (HttpURLConnection) new URL(baseUrl + "/event").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // Closing the stream ends the request body before getResponseCode waits for the
            // answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(event.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 201 gives 2 and returns null, while 500
            // gives 5 and returns an error naming the status.
            return status / 100 == 2 ? null : new NotificareError("event rejected with status " + status);
        } catch (IOException | JSONException e) {
            // A connection failure, including one raised by getResponseCode, ends up here, as does
            // a JSON failure while building the event.
            return new NotificareError("could not send event " + type, e);
        } finally {
            if (connection != null) {
                // Runs on every path, whether the send succeeded or failed.
                connection.disconnect();
            }
        }
    }
}
