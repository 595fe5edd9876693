/*
 * Checks network reachability in two timed stages when run: an HTTP request to the maps XML URL,
 * then a socket connection to the map host on port 7777. Each stage schedules a DelayedTask on a
 * fresh Timer with a 30-second delay, and the task's done flag, checked under the object lock,
 * lets only the first of a result or a timeout be reported. Each reported outcome sets state and
 * calls the listener's onNetworkReply.
 */
package yandexmaps;

import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public final class ConnectionChecker implements Runnable {

    private StreamConnection socket = null;
    private HttpConnection httpConnection = null;

    private MapCanvas listener = null;

    /**
     * Volatile because other threads read it: 2 before the check and after a failed HTTP stage, 0
     * when the socket cannot open, and 1 when both stages pass.
     */
    public volatile int state;

    public static boolean aborted;
    public Timer timer;
    private DelayedTask timeoutTask;

    public ConnectionChecker(MapCanvas listener) {
        this.listener = listener;
        state = 2;
        aborted = false;
    }

    /**
     * Socket stage failed; the done check keeps a late timeout and the connection attempt from
     * both reporting.
     */
    public final synchronized void fail(DelayedTask task) {
        if (task.done) return;
        task.done = true;
        timer.cancel();
        state = 0;
        closeSocketConnection();
        listener.onNetworkReply(-1, false, null);
    }

    public final synchronized void reportNoInternet(DelayedTask task)  {
        if (task.done) return;
        timeoutTask.done = true;
        timer.cancel();
        state = 2;
        closeHttpConnection();
        listener.onNetworkReply(-1, false, null);
    }

    /**
     * Both stages passed; the socket is closed because it is only opened to prove the host is
     * reachable.
     */
    private synchronized void finish(DelayedTask task) {
        if (task.done) return;
        task.done = true;
        timer.cancel();
        state = 1;
        closeSocketConnection();
        listener.onNetworkReply(-1, false, null);
    }

    public final void run() {
        int responseCode;

        timeoutTask = new DelayedTask(this, 0);
        timer = new Timer();
        // Thirty seconds (30000 ms) for the HTTP stage.
        timer.schedule(timeoutTask, 30000);
        try {
            httpConnection = (HttpConnection) Connector.open(MapRequest.mapsXmlUrl);
            responseCode = httpConnection.getResponseCode();
        } catch (SecurityException se) {
            reportNoInternet(timeoutTask);
            return;
        } catch (Exception e) {
            reportNoInternet(timeoutTask);
            return;
        }
        // Locked so the response check and the done update cannot interleave with a timeout
        // report.
        synchronized(this) {
            if (httpConnection == null || responseCode != HttpConnection.HTTP_OK) {
                reportNoInternet(timeoutTask);
                return;
            } else {
                // We are able to access the Internet.
                closeHttpConnection();
                // The timeout has already reported this check.
                if (timeoutTask.done) return;
                // Stop the pending timeout.
                timeoutTask.done = true;
                timer.cancel();
            }
        }

        // Try to access the map service.
        timer = new Timer();
        timeoutTask = new DelayedTask(this, 1);
        // The socket stage gets its own 30-second limit, because the first timer was cancelled.
        timer.schedule(timeoutTask, 30000);
        try {
            socket = (SocketConnection) Connector.open("socket://" + MapRequest.host + ":7777", Connector.READ_WRITE);
        } catch (Exception e) {
            fail(timeoutTask);
            return;
        }
        // A static flag shared by all instances; when set, the result is dropped, the socket closed
        // and the flag cleared.
        if (!aborted) {
            finish(timeoutTask);
        } else {
           closeSocketConnection();
           aborted = false;
        }
    }

    private void closeHttpConnection() {
        try {
            httpConnection.close();
        } catch (Exception ex) { }
    }

    private void closeSocketConnection() {
        try {
            socket.close();
        } catch (Exception ex) { }
    }
}
