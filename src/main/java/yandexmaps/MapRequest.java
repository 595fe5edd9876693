/*
 * Builds HTTP GET URLs for search, startup, banner, map list, traffic and house queries, and runs
 * each one as a MapRequest on its own RequestThread. The downloaded bytes go to a MapCanvas
 * callback through onNetworkReply. The static worker field and lock serialize requests:
 * startRequest waits while worker is set, a finishing run clears it and notifies, and
 * cancelCurrent marks the running request cancelled, closes its connection and clears the field.
 * fetchData reads the body in known-length or chunked mode while reporting progress and checking
 * for cancellation. fetchResource is a separate blocking download with no worker or callback.
 */
package yandexmaps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Each instance is one request: its type selects the reply handling in run, and its cancelled
 * flag, connection and stream belong to the thread fetching it.
 */
public final class MapRequest implements Runnable {
    /**
     * The request thread currently registered; guarded by lock, assigned in startRequest and
     * cleared by a finishing run or by cancelCurrent.
     */
    private static RequestThread worker = null;

    /**
     * The final URL constants below are computed once from this value when the class initializes,
     * so assigning host later does not change them.
     */
    public static String host = "mobile.maps.example";

    public static final String findUrl = "http://" + host + "/search/test.html?findstr=";
    public static final String streetUrl = "http://" + host + "/search/test.html?street=";
    public static final String startupUrl = "http://" + host + "/startup/?app_version=";
    public static final String tilesUrl = "http://" + host + "/tiles/";
    public static final String overlayTilesUrl = "http://" + host + "/tiles/";
    public static final String compositeTilesUrl = "http://" + host + "/tiles/";
    public static final String minimapUrl = "http://" + host + "/minimap/?size_x=";
    public static final String mapsXmlUrl = "http://" + host + "/maps.xml";
    public static final String bannerUrl = "http://" + host + "/banner/?screen_w=";
    public static final String bannerClickUrl = "http://" + host + "/banner/?action=click&app_platform=";

    public static long delayMs = 350; // delay before force-closing a cancelled worker

    public static final String trafficAutoUrl = "http://" + host + "/traffic_collect/?type=auto&latitude=";
    public static final String trafficManualUrl = "http://" + host + "/traffic_collect/?type=manual&map=";
    public static final String trafficFileUrl = "http://" + host + "/traff.";

    /**
     * Chosen by the factory methods below: 1 street search, 2 startup, 3 generic data and banners,
     * 4 houses, 5 map list, 6 traffic file, 8 traffic report, 9 banner click; run also accepts 7.
     */
    public int type;
    private String url;
    private MapCanvas callback = null;
    /**
     * Set by cancelCurrent from another thread and polled by run and by the read loops in
     * fetchData; once it is set, no reply is delivered.
     */
    private boolean cancelled = false;
    private HttpConnection connection = null;
    private InputStream inputStream = null;
    /**
     * Running total of body bytes read by both fetchData and fetchResource, summed over all
     * requests.
     */
    public static volatile int bytesRead;

    /**
     * Monitor for worker: startRequest waits on it, and run and cancelCurrent notify it after
     * clearing worker.
     */
    private static Object lock = new Object();

    /**
     * Watchdog created by fetchData only when deviceType is 4 and the type is 1 or 4; cancelTimer
     * stops it and nulls both fields.
     */
    public Timer timer;
    private TimerTask timerTask;
    /**
     * Recorded by search and requestHouses so the watchdog can resubmit the last street or house
     * query; isStreets picks type 1 over type 4 for that retry.
     */
    static String lastUrl = "";
    static boolean isStreets = false;

    /**
     * Assigned by each fetchResource call, which runs on the caller's thread rather than on the
     * worker.
     */
    public static volatile HttpConnection resourceConnection = null;
    public static InputStream resourceStream = null;
    /**
     * Counts fetchResource calls, successful or not, while downloading stays true until that
     * call's finally block runs.
     */
    public static volatile int downloadCount = 0;
    public static boolean downloading = false;

    public MapRequest(int type, MapCanvas callback) {
        this.type = type;
        this.callback = callback;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    final public void run() {
        byte[] data;

        // The two groups differ only in that types 5 and 8 also pass the reply to
        // MapController.loadMapsFromBytes; any other type value skips both branches and leaves
        // worker set until cancelCurrent clears it.
        switch (type) {

            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 9:
                // fetch data
                data = fetchData(url);

                // Checked once without the lock to avoid waiting, and again inside it because
                // cancelCurrent holds the lock through its delay and may set the flag meanwhile.
                if (cancelled) {
                    return;
                }

                // Every failure in fetchData, including a non-200 status or a swallowed exception,
                // arrives as null and is reported with the error flag true and no data.
                synchronized (lock) {
                    if (cancelled) {
                        return;
                    }

                    // worker is cleared before the callback so that a callback which starts
                    // another request on this thread re-enters the lock, finds worker null and
                    // does not wait on itself; the notified thread proceeds only after this block
                    // exits.
                    worker = null;
                    lock.notify();

                    // pass received data
                    if (data == null)
                        callback.onNetworkReply(type, true, null);
                    else
                        callback.onNetworkReply(type, false, data);
                }
                break;
            case 5:
            case 8:
                // fetch data
                data = fetchData(url);

                if (cancelled) {
                    return;
                }

                synchronized (lock) {
                    if (cancelled) {
                        return;
                    }

                    worker = null;
                    lock.notify();

                    // pass received data
                    if (data == null)
                        callback.onNetworkReply(type, true, null);
                    else {
                        // Runs before the callback, so the parsed maps are in place when it sees
                        // the reply.
                        MapController.loadMapsFromBytes(data);
                        callback.onNetworkReply(type, false, data);
                    }
                }
                break;
        }
    }

    /**
     * Used by cancelCurrent on another thread while this request may still be blocked reading.
     */
    private void closeStreams() {
        closeQuietly(connection, inputStream);
    }

    private static void closeStream(InputStream stream) throws IOException {
        if (stream != null) {
            stream.close();
        }
    }

    private static void closeConnection(HttpConnection connection) throws IOException {
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Closes the stream, then the connection, skipping nulls; a close that throws is tried once
     * more, and any second failure is ignored, so no Exception leaves this method.
     */
    public static void closeQuietly(HttpConnection connection, InputStream stream) {
        try {
            closeStream(stream);
        } catch (Exception ignore) {
            try {
                closeStream(stream);
            } catch (Exception ignore2) {
            }
        }

        try {
            closeConnection(connection);
        } catch (Exception ignore) {
            try {
                closeConnection(connection);
            } catch (Exception ignore2) {
            }
        }
    }

    /**
     * Marks the running request cancelled, gives it delayMs to finish, then closes its connection
     * to unblock a read and drops it so the next startRequest can begin, also when its thread
     * ended during the wait. The old thread may still run afterwards, but its cancelled flag keeps
     * it from replying.
     */
    public static void cancelCurrent() {
        // The lock is held through the sleep, so a worker that finishes fetching during the delay
        // blocks at run's synchronized block and then sees cancelled.
        synchronized (lock) {
            if (worker != null && worker.isAlive()) {
                worker.request.cancelled = true;

                // wait before force-closing the worker's streams
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException ex) {
                }

                if (worker != null) {
                    worker.request.closeStreams();

                    try {
                        worker = null;
                    } catch (Exception ignore) {
                    }
                }
            }

            // Notifies even when no worker was running, waking one startRequest caller that waits
            // for the slot.
            lock.notify();
        }
    }

    /**
     * Blocks the caller until worker is null, then registers and starts the new thread, all under
     * lock so two callers cannot both take a free slot.
     */
    private static void startRequest(MapRequest request) {
        synchronized (lock) {
            try {
                while (worker != null) {
                    lock.wait();
                }
            } catch (InterruptedException ignore) {
            }

            worker = new RequestThread(request);
            worker.start();
        }
    }

    /**
     * Fetches url unchanged as type 3 and returns false without starting anything when callback is
     * null; like the other request methods it may block until the previous request ends or is
     * cancelled.
     */
    public static boolean requestData(String url, MapCanvas callback) {
        if (callback == null)
            return false;

        MapRequest request = new MapRequest(3, callback);
        request.setUrl(url);
        startRequest(request);

        return true;
    }

    /**
     * Values are appended as given, without encodeUrl. Example: version 5 on a 240x320 screen
     * gives startupUrl + "5&app_platform=" + platform + "&screen_w=240&screen_h=320&uuid=" + uuid.
     */
    public static boolean requestStart(int appVersion, String appPlatform,
                                         int screenW, int screenH, String uuid, MapCanvas callback) {
        if (callback == null) {
            return false;
        }

        MapRequest request = new MapRequest(2, callback);

        StringBuffer str = new StringBuffer();
        str.append(startupUrl);
        str.append(appVersion);
        str.append("&app_platform=");
        str.append(appPlatform);
        str.append("&screen_w=");
        str.append(screenW);
        str.append("&screen_h=");
        str.append(screenH);
        str.append("&uuid=");
        str.append(uuid);

        request.setUrl(str.toString());
        startRequest(request);

        return true;
    }

    /**
     * Same pattern as requestStart but with type 3; the first value fills the screen_w parameter
     * that bannerUrl ends with.
     */
    public static boolean requestBanner(String appPlatform, int screenW, int screenH, String uuid, MapCanvas callback) {
        if (callback == null) {
            return false;
        }

        MapRequest request = new MapRequest(3, callback);

        StringBuffer str = new StringBuffer();
        str.append(bannerUrl);
        str.append(screenW);
        str.append("&screen_h=");
        str.append(screenH);
        str.append("&app_platform=");
        str.append(appPlatform);
        str.append("&uuid=");
        str.append(uuid);

        request.setUrl(str.toString());
        startRequest(request);

        return true;
    }

    /**
     * The target url is appended last and without encoding, after the platform and uuid.
     */
    public static boolean requestBannerClick(String appPlatform, String uuid, String url, MapCanvas callback) {
        if (callback == null) {
            return false;
        }

        MapRequest request = new MapRequest(9, callback);

        StringBuffer str = new StringBuffer();
        str.append(bannerClickUrl);
        str.append(appPlatform);
        str.append("&uuid=");
        str.append(uuid);
        str.append("&url=");
        str.append(url);

        request.setUrl(str.toString());
        startRequest(request);

        return true;
    }

    /**
     * Type 5, so run also loads a successful reply through MapController.loadMapsFromBytes before
     * the callback.
     */
    public static boolean requestMap(MapCanvas callback) {
        if (callback == null) {
            return false;
        }

        MapRequest request = new MapRequest(5, callback);
        request.setUrl(mapsXmlUrl);
        startRequest(request);

        return true;
    }

    /**
     * Free-text fields pass through encodeUrl, while mapId and uuid are appended raw. Type 8
     * shares run's loadMapsFromBytes path and gets no progress callbacks in fetchData. There is no
     * null-callback check here.
     */
    public static void sendTrafficReport(int mapId, String street, String direction, String speed, String time, String begin, String uuid, String length, MapCanvas callback) {
        StringBuffer str = new StringBuffer();
        str.append(trafficManualUrl);
        str.append(mapId);
        str.append("&street=");
        str.append(encodeUrl(street));
        str.append("&direction=");
        str.append(encodeUrl(direction));
        str.append("&speed=");
        str.append(encodeUrl(speed));
        str.append("&time=");
        str.append(encodeUrl(time));
        str.append("&begin=");
        str.append(encodeUrl(begin));
        str.append("&uuid=");
        str.append(uuid);
        str.append("&length=");
        str.append(encodeUrl(length));

        MapRequest request = new MapRequest(8, callback);
        request.setUrl(str.toString());
        startRequest(request);

    }

    /**
     * Records the URL and sets isStreets false before starting, so a watchdog retry repeats this
     * house query as type 4.
     */
    public static void requestHouses(int mapId, int street, MapCanvas callback) {
        StringBuffer str = new StringBuffer();
        str.append(streetUrl);
        str.append(street);
        str.append("&action=gethouses&map=");
        str.append(mapId);

        MapRequest request = new MapRequest(4, callback);

        lastUrl = str.toString();
        isStreets = false;
        request.setUrl(str.toString());

        startRequest(request);
    }

    /**
     * Type 6 request for one map's traffic file, built from the map id alone.
     */
    public static void requestTraffic(int mapId, MapCanvas callback) {
        StringBuffer str = new StringBuffer();
        str.append(trafficFileUrl);
        // Example: mapId 1234 gives trafficFileUrl + "1234.xml".
        str.append(mapId);
        str.append(".xml");

        MapRequest request = new MapRequest(6, callback);
        request.setUrl(str.toString());

        startRequest(request);
    }

    /**
     * searchTerm has its Cyrillic capitals lowercased and every character percent-encoded;
     * isStreets true makes a watchdog retry use type 1.
     */
    public static void search(String searchTerm, int mapId, MapCanvas callback) {
        StringBuffer str = new StringBuffer();
        str.append(findUrl);
        str.append(encodeUrl(searchTerm));
        str.append("&action=getstreets&map=");
        str.append(mapId);

        MapRequest request = new MapRequest(1, callback);

        lastUrl = str.toString();
        isStreets = true;
        request.setUrl(str.toString());

        startRequest(request);
    }

    /**
     * Any HTTP status counts as reachable, since getResponseCode only forces the exchange; a
     * SecurityException returns false without closing, and other exceptions close quietly first.
     */
    public static boolean isReachable(String url) {
        HttpConnection conn = null;
        try {
            conn = (HttpConnection) Connector.open(url);

            if (conn == null) {
                return false;
            }

            conn.getResponseCode();
            conn.close();

            return true;
        } catch (SecurityException sec) {
            return false;
        } catch (Exception e) {
            closeQuietly(conn, null);
            return false;
        }
    }

    /**
     * Uses the same condition as the watchdog setup in fetchData, so it only touches fields that
     * were created; afterwards timer is null, which keeps the finally block from cancelling again.
     */
    private void cancelTimer() {
        if (MapCanvas.deviceType == 4) {
            if (type == 4 || type == 1) {
                timerTask.cancel();
                timerTask = null;
                timer.cancel();
                timer = null;
            }
        }
    }


    // fetches data at given url and returns it in byte array
    private byte[] fetchData(String url) {
        ContentConnection contentConnection;

        try {
            // watchdog: restart the request if no response arrives within 5 seconds
            if (MapCanvas.deviceType == 4) {
                if (type == 4 || type == 1) {
                    // The retry is built from the static lastUrl and isStreets, not from this
                    // request's url, and its replies go to MapCanvas.instance rather than to
                    // callback.
                    timerTask = new TimerTask() {
                        public final void run() {
                            MapRequest.cancelCurrent();

                            int retryType = 4;

                            if (isStreets) {
                                retryType = 1;
                            }

                            MapRequest retry = new MapRequest(retryType, MapCanvas.instance);
                            retry.setUrl(lastUrl);
                            MapRequest.submit(retry);
                        }
                    };

                    timer = new Timer();
                    timer.schedule(timerTask, 5000);
                }
            }

            // open connection at given url
            connection = (HttpConnection) Connector.open(url);

            if (connection == null) {
                cancelTimer();
                return null;
            }

            // Any status other than 200, redirects included, yields null, which run reports as an
            // error.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                cancelTimer();
                return null;
            }

            // The watchdog covers only connecting and the status line; no timeout here guards the
            // body read.
            cancelTimer();

            Thread.yield();

            inputStream = connection.openInputStream();


            if (inputStream != null && !cancelled) {
                // get length of data

                Thread.yield();

                contentConnection = connection;
                // getLength returns -1 when the length is unknown; that value and a length of 0
                // both take the chunked branch below.
                final int totalSize = (int) contentConnection.getLength();

                if (totalSize > 0) // length is known
                {
                    if (type != 8) {
                        callback.onLoadProgress(0, totalSize);
                    }

                    // byte array grows with the received data up to the announced length
                    byte[] buffer = new byte[Math.min(totalSize, 1024)];

                    int received = 0;
                    int count = 0;

                    // buffer never exceeds totalSize, so reads stop exactly at the announced length or
                    // earlier at end of stream. Example: 5000 bytes grows 1024, 2048, 4096, 5000.
                    while (received != totalSize && count != -1) {
                        if (received == buffer.length) {
                            buffer = growBuffer(buffer, received, totalSize);
                        }

                        // A read that returns 0 keeps the loop going; only -1 or reaching
                        // totalSize stops it, and progress is reported after every read, including
                        // the final -1.
                        count = inputStream.read(buffer, received, buffer.length - received);

                        if (count > 0) {
                            received += count;
                            bytesRead += count;
                        }

                        if (type != 8) {
                            callback.onLoadProgress(received, totalSize);
                        }
                        // A cancelled request returns null here; finally still closes the stream,
                        // and run sees cancelled and drops the result.
                        if (cancelled) {
                            return null;
                        }
                    }

                    // A stream that ends early leaves unused capacity, so the received bytes are
                    // copied into an exact-size array. Example: totalSize 5000 with a stream that
                    // stops at 3000 grows to 4096, then returns a 3000-byte copy.
                    if (received != buffer.length) {
                        buffer = appendBytes(new byte[0], buffer, received);
                    }

                    return buffer;
                } else // contentLength is undefined; use a different method
                {
                    if (type != 8) {
                        callback.onLoadProgress(0, -1);
                    }

                    // Each chunk is appended by allocating a new array of the combined length, so
                    // the result is always exact-size.
                    byte[] buffer = new byte[0];
                    int count = 0;

                    // read into temporary buffer
                    byte[] chunk = new byte[1024];

                    count = inputStream.read(chunk);

                    while (count != -1) {
                        // resize buffer
                        buffer = appendBytes(buffer, chunk, count);
                        bytesRead += count;
                        count = inputStream.read(chunk);

                        // Reports the bytes appended so far, with -1 standing for the unknown
                        // total.
                        if (type != 8) {
                            callback.onLoadProgress(buffer.length, -1);
                        }
                        if (cancelled) {
                            return null;
                        }
                    }

                    return buffer;
                }
            }
        } catch (IOException e) {
        } catch (SecurityException sec) {
        } catch (Exception e) {
        } finally {
            // Runs on every exit, including returns from inside the read loops. A watchdog still
            // set here (a failed or closed connection) is stopped, so it resubmits nothing.
            if (timer != null) cancelTimer();
            // Also closes a connection that cancelCurrent already closed; closeQuietly absorbs any
            // exception this raises.
            closeQuietly(connection, inputStream);
        }

        // Reached after a swallowed exception, or when the stream is null or the request was
        // cancelled before reading.
        return null;
    }


    /**
     * Synchronous download on the caller's thread with no cancellation or callback. A 404 returns
     * MapController.emptyTileBytes; other non-200 statuses, IOException, SecurityException and
     * OutOfMemoryError give null. It starts with 4096-byte buffers instead of the 1024 used by
     * fetchData.
     */
    public static byte[] fetchResource(String url) {
        downloading = true;
        downloadCount++;

        try {
            resourceConnection = (HttpConnection) Connector.open(url);

            if (resourceConnection == null) {
                return null;
            }

            int responseCode = resourceConnection.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {

                if (responseCode == HttpConnection.HTTP_NOT_FOUND)
                    return MapController.emptyTileBytes;

                return null;
            }

            Thread.yield();

            resourceStream = resourceConnection.openInputStream();


            if (resourceStream != null) {
                // get length of data
                Thread.yield();

                final ContentConnection contentConnection = resourceConnection;

                int totalSize = (int) contentConnection.getLength();

                if (totalSize > 0) // length is known
                {
                    // byte array grows with the received data up to the announced length
                    byte[] buffer = new byte[Math.min(totalSize, 4096)];

                    int received = 0;
                    int count = 0;

                    // Same growth scheme as fetchData, without progress reports or cancellation
                    // checks.
                    while (received != totalSize && count != -1) {
                        if (received == buffer.length) {
                            buffer = growBuffer(buffer, received, totalSize);
                        }

                        count = resourceStream.read(buffer, received, buffer.length - received);

                        if (count > 0) {
                            bytesRead += count;
                            received += count;
                        }

                        Thread.yield();
                    }

                    if (received != buffer.length) {
                        buffer = appendBytes(new byte[0], buffer, received);
                    }

                    return buffer;
                } else // contentLength is undefined; use a different method
                {
                    byte[] buffer = new byte[0];
                    int count = 0;

                    // read into temporary buffer
                    byte[] chunk = new byte[4096];

                    count = resourceStream.read(chunk);

                    while (count != -1) {
                        bytesRead += count;
                        // resize buffer
                        buffer = appendBytes(buffer, chunk, count);
                        count = resourceStream.read(chunk);

                        Thread.yield();
                    }

                    return buffer;
                }
            }
        } catch (IOException e) {
        } catch (OutOfMemoryError e) {
        } catch (SecurityException sec) {
        } finally {
            // Runs on every return, the 404 path included, and only then clears downloading.
            closeQuietly(resourceConnection, resourceStream);
            downloading = false;
        }

        return null;
    }

    /**
     * Doubles the capacity but caps it at maxSize, and newSize <= 0 catches a zero-length buffer
     * or int overflow. Example: 4096 with maxSize 5000 doubles to 8192, which is capped to 5000;
     * only the first used bytes are copied.
     */
    private static byte[] growBuffer(byte[] buffer, int used, int maxSize) {
        int newSize = buffer.length * 2;
        if (newSize <= 0 || newSize > maxSize) {
            newSize = maxSize;
        }
        byte[] temp = new byte[newSize];
        System.arraycopy(buffer, 0, temp, 0, used);
        return temp;
    }

    /**
     * Returns a new array holding all of array1 followed by the first length bytes of array2; with
     * an empty array1 this trims array2 to length.
     */
    public static byte[] appendBytes(byte[] array1, byte[] array2, int length) {
        byte[] temp = new byte[array1.length + length];
        System.arraycopy(array1, 0, temp, 0, array1.length);
        System.arraycopy(array2, 0, temp, array1.length, length);
        return temp;
    }

    /**
     * Changes the array in place: U+0410 to U+042F, the Cyrillic capitals without U+0401, gain 32
     * and become U+0430 to U+044F.
     */
    private static char[] toLowerCaseCyrillic(char[] array) {
        int i;
        for (i = 0; i < array.length; i++) {
            if (array[i] >= '\u0410' && array[i] < '\u0430')
                array[i] += 32;
        }

        return array;
    }

    private static String encodeUrl(String s) {
        // percent-encode every character, mapping Cyrillic to single-byte codes
        StringBuffer sb = new StringBuffer();
        char[] chars;

        chars = toLowerCaseCyrillic(s.toCharArray());

        for (int i = 0, len = chars.length; i < len; i++) {
            switch (chars[i]) {
                case ' ':
                    sb.append("%20");
                    break;
                case '#':
                    sb.append("%23");
                    break;
                case '+':
                    sb.append("%2b");
                    break;
                case '%':
                    sb.append("%25");
                    break;
                case '\'':
                    sb.append("%27");
                    break;
                case '~':
                    sb.append("%7e");
                    break;
                case '{':
                    sb.append("%7b");
                    break;
                case '}':
                    sb.append("%7d");
                    break;
                case '^':
                    sb.append("%5e");
                    break;
                case '<':
                    sb.append("%3c");
                    break;
                case '>':
                    sb.append("%3e");
                    break;
                case '\\':
                    sb.append("%5c");
                    break;
                case ']':
                    sb.append("%5d");
                    break;
                case '[':
                    sb.append("%5b");
                    break;
                // U+0401 and U+0451 fall outside the lowercasing range and the shift below, and
                // both get %b8.
                case '\u0401':
                case '\u0451':
                    sb.append("%b8");
                    break;
                // Every other character is escaped too, ASCII letters and digits included. Codes
                // above 848 are shifted down by 848: U+0430 (1072) becomes 224 and gives %e0,
                // while 'a' (97) gives %61. Hex digits are lowercase and not zero-padded.
                default: {
                    int c = chars[i];
                    if (c > 848) {
                        c -= 848;
                    }
                    sb.append("%").append(Integer.toHexString(c));
                    break;
                }
            }
        }

        return sb.toString();
    }


    /**
     * Entry point for the watchdog's TimerTask, which queues its retry through startRequest.
     */
    static void submit(MapRequest request) {
        startRequest(request);
    }

}
