/*
 * Tracks app usage sessions and reports lifecycle and notification events through the Notificare
 * instance's createEvent. logStartSession raises a counter and logEndSession lowers it. The first
 * start with no session creates a random session id and sends an open event. When the counter
 * falls to zero or below, the end time is stored and a Runnable is posted on a Handler after the
 * timeout. That Runnable sends a close event with the session length and clears the session, but
 * only if no new start arrived and the full timeout has passed since the last end. Install and
 * notification events carry the current session id, which is null when no session is open.
 */
package re.notifica;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;

public class NotificareLogger {

    protected final static String TAG = NotificareLogger.class.getSimpleName();

    private static final String EVENT_TYPE_APPLICATION_OPEN = "re.notifica.event.application.Open";
    private static final String EVENT_TYPE_APPLICATION_CLOSE = "re.notifica.event.application.Close";
    private static final String EVENT_TYPE_APPLICATION_INSTALL = "re.notifica.event.application.Install";
    private static final String EVENT_TYPE_NOTIFICATION_RECEIVE = "re.notifica.event.notification.Receive";
    private static final String EVENT_TYPE_NOTIFICATION_OPEN = "re.notifica.event.notification.Open";
    private static final String EVENT_TYPE_NOTIFICATION_INFLUENCED = "re.notifica.event.notification.Influenced";

    private static final long DEFAULT_SESSION_TIMEOUT = 10000; // milliseconds (waits 10 seconds to log the session)


    private Notificare notificareInstance;
    /**
     * Net count of starts minus ends; a session may close only when this is zero or below, and it
     * can go negative if ends outnumber starts.
     */
    private int sessionCounter = 0;
    /**
     * Used both as the post delay and as the minimum gap since sessionEnd that the Runnable
     * requires; changing it affects only later posts.
     */
    private long sessionTimeout = DEFAULT_SESSION_TIMEOUT;
    /**
     * Created without a Looper argument, so the constructor must run on a thread that has a
     * Looper, and logSession runs on that thread.
     */
    private Handler handler;
    private Runnable logSession;
    private String sessionId = null;
    private Date sessionDate = null;
    private Date sessionEnd = null;
    @SuppressLint("TrulyRandom") private SecureRandom random = new SecureRandom();

    public NotificareLogger(Notificare instance) {
        Log.d(TAG, "creating a new logger");
        this.notificareInstance = instance;
        this.handler = new Handler();

        this.logSession = new Runnable() {
            @Override
            public void run() {
                // Re-checks the counter because a start may have arrived during the delay; in that
                // case the session continues and this run does nothing.
                if (hasSession() && sessionCounter <= 0) {
                    Date now = new Date();
                    long timeSinceClose = (now.getTime() - sessionEnd.getTime());

                    // A later logEndSession moves sessionEnd and posts another run, so an earlier
                    // run sees less elapsed time and skips, leaving the close to the last run;
                    // e.g. end at 0 ms and again at 4000 ms with a 10000 ms timeout: the run at
                    // 10000 sees 6000 and skips, the run at 14000 sees 10000 and logs.
                    if (timeSinceClose >= sessionTimeout) {
                        Log.d(TAG, "logging session");

                        HashMap<String, Object> data = new HashMap<>();
                        // Length in seconds as a double, measured up to sessionEnd so the timeout
                        // wait is not counted; start at 1000 ms and end at 6500 ms gives 5.5.
                        data.put("length", ((sessionEnd.getTime() - sessionDate.getTime()) / 1000.0));

                        notificareInstance.createEvent(sessionId, EVENT_TYPE_APPLICATION_CLOSE, data, new NotificareCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean result) {
                                Log.d(TAG, "logged end session event");
                            }

                            @Override
                            public void onError(NotificareError error) {
                                Log.e(TAG, "error logging event", error);
                            }
                        });
                        // Cleared right after the request is made, without waiting for the
                        // callback, so the next start always creates a new id whatever the
                        // outcome.
                        resetSession();
                    } else {
                        Log.d(TAG, "not logging session");
                    }

                } else {
                    Log.d(TAG, "not logging session");
                }
            }
        };

    }

    public long getSessionTimeout() {
        return this.sessionTimeout;
    }

    public void setSessionTimeout(final long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    // Generates a new random session id
    private void generateSession() {
        // 80 random bits written in base 32 give at most 16 digits, fewer when leading bits are
        // zero.
        sessionId = new BigInteger(80, random).toString(32);
        sessionDate = new Date();
    }

    private void resetSession() {
        sessionId = null;
        sessionDate = null;
        sessionEnd = null;
    }

    protected Boolean hasSession() {
        return sessionId != null;
    }

    public void logStartSession() {
        // Raised even when a session already exists, so each start must be paired with an end for
        // the session to close.
        sessionCounter++;

        if (!hasSession()) {
            Log.d(TAG, "starting a new session");
            generateSession();
            notificareInstance.createEvent(sessionId, EVENT_TYPE_APPLICATION_OPEN, null, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Log.d(TAG, "logged start session event");
                }

                @Override
                public void onError(NotificareError error) {
                    Log.e(TAG, "error logging event", error);
                }
            });
        } else {
            Log.d(TAG, "continuing existing session");
        }
    }

    public void logEndSession() {
        sessionCounter--;

        if (hasSession() && sessionCounter <= 0) {
            Log.d(TAG, "logging end of session, waiting for timeout before doing the actual logging");
            sessionEnd = new Date();
            // Earlier posted runs are not removed; each one re-checks the elapsed time when it
            // fires.
            handler.postDelayed(logSession, sessionTimeout);
        }
    }

    public void logCreateActivity() {
        logStartSession();
    }

    public void logDestroyActivity() {
        logEndSession();
    }

    public void logInstallApplication() {
        // Sent with the current session id, which is null if no session has been started.
        notificareInstance.createEvent(sessionId, EVENT_TYPE_APPLICATION_INSTALL, null, new NotificareCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Log.d(TAG, "logged install application event");
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "error logging event", error);
            }
        });
    }

    public void logReceiveNotification(String notificationID) {
        // This overload also takes the notification id; the data argument is null.
        notificareInstance.createEvent(sessionId, EVENT_TYPE_NOTIFICATION_RECEIVE, notificationID, null, new NotificareCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Log.d(TAG, "logged receive notification event");
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "error logging event", error);
            }
        });
    }

    public void logOpenNotification(String notificationID) {
        notificareInstance.createEvent(sessionId, EVENT_TYPE_NOTIFICATION_OPEN, notificationID, null, new NotificareCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Log.d(TAG, "logged open notification event");
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "error logging event", error);
            }
        });
    }

    public void logOpenNotificationInfluenced(String notificationID) {
        notificareInstance.createEvent(sessionId, EVENT_TYPE_NOTIFICATION_INFLUENCED, notificationID, null, new NotificareCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Log.d(TAG, "logged influenced open notification event");
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "error logging event", error);
            }
        });
    }
}
