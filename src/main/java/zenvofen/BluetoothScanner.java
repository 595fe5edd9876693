/*
 * Finds a Bluetooth device, connects to its service and feeds position fixes to the map. start()
 * runs run() on a new thread. With a connection URL, run() starts a ConnectionReader at once.
 * Otherwise it starts an inquiry: deviceDiscovered keeps devices of the target major class and
 * names them through onDeviceFound, and inquiryCompleted asks the canvas to show the list.
 * selectDevice(index) then searches that device for services, servicesDiscovered gathers the
 * records, and serviceSearchCompleted hands them to a reader on its own thread. The reader calls
 * back handleResult, notifyResult and finish, while cancel() and close() set flags that make late
 * callbacks do nothing.
 */
package zenvofen;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import yandexmaps.MapCanvas;
import yandexmaps.MapController;

public final class BluetoothScanner implements DiscoveryListener, Runnable {

    /**
     * Set by the constructor. When unavailable is true, discoveryAgent may be null, which is why
     * start, cancel and close return early on that flag.
     */
    private LocalDevice localDevice;
    private DiscoveryAgent discoveryAgent;

    /**
     * Discovered devices in discovery order. selectDevice indexes into this list, and start and
     * startInquiry clear it.
     */
    private Vector devices = new Vector();
    /**
     * Service records of the selected device. The same Vector object is handed to the
     * ConnectionReader, which tries each record's URL in order.
     */
    private Vector serviceRecords = new Vector();

    /**
     * Transaction of the latest service search, kept so close() can cancel it.
     */
    private int searchTransactionId;

    /**
     * Only devices whose major device class equals this value are kept.
     */
    public static int targetDeviceClass = 0x1F00;

    private MapCanvas callback;
    public boolean unavailable = false;
    private ConnectionReader reader;

    /**
     * Once set by cancel(), it stays set, so this instance ignores later discovered devices and
     * does not show the list.
     */
    private boolean inquiryCancelled = false;
    /**
     * Set by close(). Afterwards service results, search completion and parsed sentences are
     * ignored.
     */
    private boolean discoveryStopped = false;

    private MapController mapHandler;
    /**
     * Static, so it affects all instances. When set, finish() and close() skip the map and canvas
     * callbacks.
     */
    private static boolean detached = false;

    private String connectionUrl;

    /**
     * Set once a connection is under way, either with a fixed URL in run or a device picked in
     * selectDevice; close() does nothing until then.
     */
    public volatile boolean started = false;

    public RemoteDevice selectedDevice;

    /**
     * A missing local device marks the scanner unavailable and leaves discoveryAgent null. A
     * failure to become discoverable is ignored.
     */
    public BluetoothScanner(MapController mapHandler, MapCanvas callback, String connectionUrl) {
        this.connectionUrl = connectionUrl;
        this.mapHandler = mapHandler;
        this.callback = callback;
        try {
            localDevice = LocalDevice.getLocalDevice();
        } catch (BluetoothStateException e) {
            unavailable = true;
            return;
        }
        try {
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        } catch (BluetoothStateException ex) {
        }
        discoveryAgent = localDevice.getDiscoveryAgent();
        if (discoveryAgent == null) unavailable = true;
    }

    public void run() {
        // A null URL means the user must choose a device, so discovery starts; a failure to start
        // it is reported as a connect error with no message.
        if (connectionUrl == null) {
            try {
                startInquiry();
            } catch (BluetoothStateException e) {
                callback.onGpsConnect(true, null);
            }
        } else {
            started = true;
            reader = new ConnectionReader(connectionUrl, BluetoothScanner.this);
            new Thread(reader).start();
        }
    }

    /**
     * Clears earlier results so list indexes start at 0 for the new run. Returns false without
     * starting a thread when Bluetooth is unavailable.
     */
    public synchronized boolean start() {
        if (unavailable) return false;
        devices.removeAllElements();
        new Thread(this).start();
        return true;
    }

    public synchronized void cancel() {
        if (unavailable) return;
        inquiryCancelled = true;
        discoveryAgent.cancelInquiry(this);
    }

    public static void detach() {
        detached = true;
    }

    /**
     * Cancels any pending service search and stops reading. With a reader, shutdown closes the
     * link, and the reader calls finish() if it was connected. Without a reader, the canvas is
     * told directly that GPS is off, unless detach() was called.
     */
    public synchronized void close() {
        if (unavailable) return;
        if (!started) return;
        discoveryAgent.cancelServiceSearch(searchTransactionId);
        discoveryStopped = true;
        if (reader != null) reader.shutdown();
        else if (!detached) callback.onGpsOff();
        reader = null;
    }

    /**
     * Called from the reader thread for each frame. A result of sentence type 0 with a fix moves
     * the map position, and one with noFix resets the GPS colour; type 1 and any other type change
     * nothing.
     */
    public synchronized void handleResult(ParseResult result) {
        if (discoveryStopped) return;

        if (result.sentenceType == 1) return;

        if (result.sentenceType == 0) {
            if (!result.noFix) {
                mapHandler.onGpsFixReceived(result.latitude, result.longitude, result.course, result.speed);
            } else mapHandler.resetGpsColor();
        }
    }

    private synchronized void startInquiry() throws BluetoothStateException {
        devices.removeAllElements();
        discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
    }

    /**
     * Asks for services matching the single UUID 0x1101. If the call throws, it retries up to 10
     * times with 300 ms pauses, holding this object's lock meanwhile. attempt reaches 10 only when
     * every try failed, since success breaks out earlier, and then a connect error is reported.
     */
    private synchronized void searchServices(RemoteDevice remoteDevice) {
        UUID[] uuids = new UUID[1];
        uuids[0] = new UUID(0x1101);
        int attempt;
        for (attempt = 0; attempt < 10; ++attempt) {
            try {
                searchTransactionId = discoveryAgent.searchServices(null, uuids, remoteDevice, this);
                break;
            } catch (Exception e) {
                try {
                    Thread.sleep(300);
                } catch (Exception ignored) {}
            }
        }
        if (attempt == 10) callback.onGpsConnect(true, null);
    }

    /**
     * An index past the end of the list reports a connect error instead of searching. started is
     * set first, so close() will act even if the search fails.
     */
    public synchronized void selectDevice(int deviceIndex) {
        started = true;
        if (deviceIndex >= devices.size()) {
            callback.onGpsConnect(true, null);
            return;
        }
        serviceRecords.removeAllElements();
        selectedDevice = (RemoteDevice) devices.elementAt(deviceIndex);
        searchServices(selectedDevice);
    }

    public synchronized void servicesDiscovered(int transactionId, ServiceRecord[] services) {
        if (discoveryStopped) return;
        for (int i = 0; i < services.length; i++)
            serviceRecords.addElement(services[i]);
    }

    public synchronized void deviceDiscovered(RemoteDevice device, DeviceClass devClass) {
        // Devices are appended in discovery order, so setState indexes match the order of
        // onDeviceFound calls.
        if (inquiryCancelled) return;
        if (devClass.getMajorDeviceClass() != targetDeviceClass) return;
        devices.addElement(device);
        String deviceName = "";
        boolean usedCachedName = false;
        // Tries a fresh name query first, then the cached name if that throws. If the fresh query
        // returned empty, the cached name is tried once more, and a still-empty name falls back to
        // the Bluetooth address.
        try {
            deviceName = device.getFriendlyName(false);
        } catch (IOException e) {
            try {
                usedCachedName = true;
                deviceName = device.getFriendlyName(true);
            } catch (IOException ignored) {}
        }
        if (deviceName == null) deviceName = "";
        if (deviceName.equals("") && !usedCachedName) try {
            deviceName = device.getFriendlyName(true);
        } catch (IOException ignored) {}
        if (deviceName == null) deviceName = "";
        if (deviceName.equals("")) deviceName = device.getBluetoothAddress();
        callback.onDeviceFound(deviceName);
    }

    /**
     * Forwards the reader's outcome: true with null on a failed connect, or false with the URL
     * used on success.
     */
    public void notifyResult(boolean error, String message) {
        callback.onGpsConnect(error, message);
    }

    /**
     * Called by the reader when a connected link closes. Clears the shown fix and reports GPS off,
     * unless detach() was called.
     */
    public void finish() {
        if (!detached) {
            mapHandler.clearGpsFix();
            callback.onGpsOff();
        }
    }

    /**
     * Starts a reader over whatever records were gathered, whatever the response code. With no
     * records, the reader's connect fails and reports an error.
     */
    public synchronized void serviceSearchCompleted(int transactionId, int responseCode) {
        if (discoveryStopped) return;
        reader = new ConnectionReader(serviceRecords, BluetoothScanner.this);
        new Thread(reader).start();
    }

    public synchronized void inquiryCompleted(int discType) {
        if (inquiryCancelled) return;
        // The list is shown when the inquiry completes, and not after cancel() was called here.
        if (discType == DiscoveryListener.INQUIRY_COMPLETED) callback.showDeviceList();
    }
}
