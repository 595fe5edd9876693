/*
 * Holds one stream connection to the GPS source and turns its bytes into parsed sentences. run()
 * calls connectAndRead, which opens either the fixed URL or the first service record URL that
 * opens, then reports the outcome to the scanner. It then reads in a loop, cuts the pending bytes
 * into frames from '$' to CRLF, and passes each ParseResult to handleResult. When reading throws
 * and shutdown was not called, the link is closed and a timer retries every 10 seconds on new
 * threads. The volatile flags are shared by the reader thread, the timer thread and the scanner
 * that calls shutdown.
 */
package zenvofen;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ConnectionReader implements Runnable {

    /**
     * Lets the anonymous timer task start a new thread on this reader; inside the task, this would
     * name the task.
     */
    private ConnectionReader self;
    private Vector services;

    private String url;

    private InputStream input;
    private StreamConnection connection;

    /**
     * pending holds received bytes not yet cut into frames. readBuffer takes each read of up to
     * 2048 bytes.
     */
    public byte[] pending;
    public byte[] readBuffer;

    /**
     * cancelled is set only by shutdown and stops reconnects. open starts true and is cleared by
     * every closeConnection, after which failed connects are no longer reported. reconnecting
     * marks an attempt in progress so the timer does not start a second one.
     */
    public volatile boolean cancelled = false;
    public volatile boolean open = true;
    public volatile boolean connected = false;
    public volatile boolean reconnecting = false;

    private BluetoothScanner listener;

    /**
     * The Vector is the scanner's list of service records, read when connect runs.
     */
    public ConnectionReader(Vector services, BluetoothScanner listener) {
        self = this;
        this.services = services;
        readBuffer = new byte[2048];
        pending = new byte[0];
        this.listener = listener;
    }

    public ConnectionReader(String url, BluetoothScanner listener) {
        self = this;
        this.url = url;
        readBuffer = new byte[2048];
        pending = new byte[0];
        this.listener = listener;
    }

    /**
     * Returns true only when both the connection and its input stream were obtained. On any
     * failure it closes whatever was opened and ignores errors, including those from a null
     * connection.
     */
    private boolean open(String url) {
        try {
            connection = (StreamConnection) Connector.open(url);
            input = connection.openInputStream();
        } catch (Exception e) {
            try {
                connection.close();
            } catch (Exception ignored) {
            }
            return false;
        }
        if (connection != null && input != null) return true;
        else return false;
    }

    /**
     * With no URL yet, tries each service record's URL, without authentication or encryption and
     * without requiring the master role, until one opens. url keeps the last URL tried, so later
     * reconnects reuse only the URL that worked, or the last one that failed.
     */
    private boolean connect() {
        if (url == null) {
            ServiceRecord service;
            for (int index = 0, servicesCount = services.size(); index < servicesCount; ++index) {
                service = (ServiceRecord) services.elementAt(index);
                url = service.getConnectionURL(0, false);
                if (open(url)) return true;
            }
        } else if (open(url)) return true;
        return false;
    }

    /**
     * cancelled is set before closing, so the exception the close causes in the read loop does not
     * schedule a reconnect.
     */
    public final void shutdown() {
        cancelled = true;
        closeConnection();
    }

    private void closeConnection() {
        open = false;
        try {
            connection.close();
        } catch (Exception ignored) {
        }
        try {
            input.close();
        } catch (Exception ignored) {
        }
        // finish() runs at most once per established connection, because connected is cleared
        // right after.
        if (connected) {
            listener.finish();
            connected = false;
        }
    }

    private boolean processFrames() {
        int startIndex = -1;
        // Takes the first frame and returns true, or false when no whole frame is left. Bytes
        // before the first '$' are dropped along with the frame.
        for (int i = 0; i < pending.length; i++) {
            if (pending[i] == '$') {
                startIndex = i;
                break;
            }
        }
        if (startIndex == -1) return false;

        int endIndex = -1;
        // The end search stops one byte early because a CRLF needs two bytes. For pending
        // "ab$GPX*1A\r\n$GP", the frame is "$GPX*1A\r\n" and pending becomes "$GP".
        for (int i = startIndex + 1; i < pending.length - 1; i++) {
            if (pending[i] == '\r' && pending[i + 1] == '\n') {
                endIndex = i + 2;
                break;
            }
        }
        if (endIndex <= startIndex) return false;

        byte[] frame = new byte[endIndex - startIndex];
        System.arraycopy(pending, startIndex, frame, 0, endIndex - startIndex);

        byte[] remaining = new byte[pending.length - endIndex];
        System.arraycopy(pending, endIndex, remaining, 0, pending.length - endIndex);
        pending = remaining;

        // Parse errors are dropped, and the result is still passed on in whatever state the parser
        // left it.
        ParseResult result = new ParseResult();
        try {
            SentenceParser.parse(new String(frame, 0, frame.length), result);
        } catch (ValidationFailure ignored) {
        } catch (ParseFailure ignored) {
        } catch (Exception ignored) {
        }
        listener.handleResult(result);
        return true;
    }

    /**
     * Bounds memory when no frame end arrives by keeping only the newest 4096 bytes. For example,
     * 5000 pending bytes lose their first 904.
     */
    private void trimBuffer() {
        if (pending.length > 4096) {
            byte[] trimmed = new byte[4096];
            System.arraycopy(pending, pending.length - 4096, trimmed, 0, 4096);
            pending = null;
            pending = trimmed;
        }
    }

    /**
     * Blocks until data arrives, then takes out every whole frame before trimming what is left.
     */
    private void readChunk() throws IOException {
        int bytesRead = input.read(readBuffer);
        pending = appendBytes(pending, readBuffer, bytesRead);
        while (processFrames()) ;
        trimBuffer();
    }

    private static byte[] appendBytes(byte[] existing, byte[] newData, int newLen) {
        byte[] result = new byte[existing.length + newLen];
        System.arraycopy(existing, 0, result, 0, existing.length);
        System.arraycopy(newData, 0, result, existing.length, newLen);
        return result;
    }

    /**
     * Synchronized, so only one thread at a time connects and reads. Reconnect threads that start
     * meanwhile wait here, then return early if connected or cancelled by then.
     */
    private synchronized void connectAndRead() {
        reconnecting = true;
        if (cancelled) return;
        try {
            if (connected) return;
            // A failed connect is reported only while open is true. A timer-driven retry that
            // fails just ends and waits for the next tick.
            if (!connect()) {
                if (open) listener.notifyResult(true, null);
                return;
            }
            connected = true;
            listener.notifyResult(false, url);
            try {
                // Reads until an exception, either a read failure or the close done by shutdown.
                for (;;)
                    readChunk();
            } catch (Exception ex) {
                if (!cancelled) {
                    closeConnection();
                    scheduleReconnect();
                }
            }
        } finally {
            reconnecting = false;
        }
    }

    private void scheduleReconnect() {
        final Timer timer = new Timer();
        TimerTask reconnectTask = new TimerTask() {
            public final void run() {
                if (!connected && !cancelled) {
                    // reconnecting is set here, before the thread starts, so the next tick cannot
                    // start another thread first.
                    if (!reconnecting) {
                        reconnecting = true;
                        new Thread(self).start();
                    }
                } else timer.cancel();
            }
        };

        // Runs at once, then every 10 s. The timer, with its thread, ends once connected or
        // cancelled, and reconnecting keeps two reader threads from overlapping.
        timer.schedule(reconnectTask, 0, 10000);
    }

    public void run() {
        connectAndRead();
    }

}
