package yandexmaps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import zenvofen.BluetoothScanner;
import zenvofen.TilePoint;
import zenvofen.UtmPoint;
import zenvofen.UtmProjector;

/**
 * MapController — central controller for the map display.
 * <p>
 * It manages map selection and caching, zoom levels, tile requests,
 * scrolling, point of interest markers and the GPS position marker.
 */
public final class MapController {

    /** Half width of the point marker hit area. */
    public int hitHalfWidth;
    /** Lower extent of the point marker hit area. */
    public int hitBottom;
    /** Half height of the point marker hit area. */
    public int hitHalfHeight;
    /**
     * Current x-coordinate of the viewport.
     */
    private int viewX = 0;
    /**
     * Current y-coordinate of the viewport.
     */
    private int viewY = 0;
    /**
     * Index of the currently selected zoom level.
     */
    private int selectedIndex = 0;
    /**
     * Currently selected map.
     */
    private TrackState currentMap;
    /**
     * The Canvas implementation that renders maps.
     */
    public MapCanvas screen;
    /** True while the overview is shown. */
    public volatile boolean overview = false;
    /** The overview (created when it opens). */
    private MapView mapView = null;
    /**
     * Scroll acceleration: initial step size in fast mode.
     */
    private int fastStart = 5;
    /**
     * Scroll acceleration: maximum step size for fast mode.
     */
    private int fastMax = 20;
    /**
     * Scroll acceleration: step increment.
     */
    private int rampStep = 1;
    /**
     * Scroll acceleration: initial step size in slow mode.
     */
    private int slowStart = 3;
    /**
     * Scroll acceleration: maximum step size for slow mode.
     */
    private int slowMax = 5;
    /**
     * Scroll acceleration: constant step for moving the zoom box.
     */
    private int flatStep = 3;
    /**
     * Cleared by {@linkplain #setOffline()}.
     */
    public boolean online = true;
    /**
     * Request object reused by {@linkplain #requestTile}.
     */
    private TileRequest pendingEvent;
    /**
     * Current scroll speed.
     */
    private int currentSpeed;
    /**
     * Placeholder image shown when a tile is not yet loaded.
     */
    public static Image emptyTile = null;
    /**
     * Raw bytes of the white placeholder tile image.
     */
    public static byte[] emptyTileBytes = null;
    /**
     * Viewport width in pixels.
     */
    public int viewWidth;
    /**
     * Horizontal center of the viewport in pixels.
     */
    public int halfViewWidth;
    /**
     * Viewport height in pixels.
     */
    public int viewHeight;
    /**
     * Vertical center of the viewport in pixels.
     */
    public int halfViewHeight;
    /**
     * Zoom levels of the selected map.
     */
    private SortKeyItem[] levels = null;
    /**
     * Asynchronous tile-loading engine.
     */
    private TileLoader loader = null;
    /**
     * Maximum x-scroll offset in pixels.
     */
    private int maxViewX;
    /**
     * Maximum y-scroll offset in pixels.
     */
    private int maxViewY;
    /**
     * First visible tile row index.
     */
    private int firstRow;
    /**
     * Last visible tile row index.
     */
    private int lastRow;
    /**
     * First visible tile column index.
     */
    private int firstColumn;
    /**
     * Last visible tile column index.
     */
    private int lastColumn;
    /**
     * Previously loaded first row (cached for change detection).
     */
    private int cachedFirstRow;
    /**
     * Previously loaded last row.
     */
    private int cachedLastRow;
    /**
     * Previously loaded first column.
     */
    private int cachedFirstColumn;
    /**
     * Previously loaded last column.
     */
    private int cachedLastColumn;
    /**
     * True when tile loading progress needs visual refresh.
     */
    private boolean progressDirty = true;
    /**
     * True while the overview loading progress is still reported.
     */
    public boolean reportOverviewProgress = true;
    /**
     * Collection of available maps.
     */
    private Vector maps = new Vector();
    /**
     * Singleton instance.
     */
    private static MapController instance = null;
    /**
     * Tile image cache for the displayed map area.
     */
    private ImageGrid tileGrid = null;
    /**
     * Overlay image cache for the traffic layer.
     */
    private ImageGrid overlayGrid = null;
    /**
     * True when the overlay layer is shown.
     */
    private boolean trafficVisible = false;
    /**
     * Selected layer flag of the current map.
     */
    private int mapMode = 0;
    /**
     * Delay in milliseconds before a zoom selection is applied.
     */
    public static int zoomDelay = 1000;
    /**
     * True while a zoom selection is in progress.
     */
    private boolean zooming = false;
    /**
     * Accumulated zoom levels during selection.
     */
    private int zoomSteps;
    /**
     * Width of the zoom rectangle.
     */
    private int zoomBoxWidth;
    /**
     * Height of the zoom rectangle.
     */
    private int zoomBoxHeight;
    /**
     * Zoom rectangle x-coordinate.
     */
    private int zoomBoxX;
    /**
     * Zoom rectangle y-coordinate.
     */
    private int zoomBoxY;
    /**
     * Timer for zoom scheduling.
     */
    private Timer timer = new Timer();
    /**
     * Current zoom timer task.
     */
    private ZoomTask zoomTask = null;
    /**
     * True after {@linkplain #applyMap} has been called.
     */
    private boolean mapLoaded = false;
    /**
     * Currently displayed POI markers.
     */
    private TileRecord[] points = new TileRecord[0];
    /**
     * Total tiles expected for the current load request.
     */
    private int tilesTotal;
    /**
     * Number of tiles received so far.
     */
    private int tilesLoaded;
    /**
     * Current loading progress percentage (0–100).
     */
    private int loadPercent;
    /**
     * Previous percentage (for change-only status bar updates).
     */
    private int prevPercent;
    /**
     * Bitmask of currently-held scroll keys.
     */
    private int pressedKeys;
    /**
     * Bitmask of recently-released scroll keys.
     */
    private int releasedKeys;
    /**
     * Snapshot of pressedKeys at last key-action time.
     */
    private int lastPressedKeys;
    /**
     * Snapshot of releasedKeys at last key-action time.
     */
    private int lastReleasedKeys;
    /**
     * Timestamp of the last key release event.
     */
    private long releaseTime;
    /**
     * Timestamp of the last key press event.
     */
    private long pressTime = 0L;
    /**
     * Snapshot of releaseTime.
     */
    private long lastReleaseTime;
    /**
     * Snapshot of pressTime.
     */
    private long lastPressTime = 0L;
    /**
     * Monitor for key state synchronization.
     */
    private Object scrollLock = new Object();
    /**
     * Search result point.
     */
    private TileRecord selectedPoint;
    /**
     * Normal POI marker icon.
     */
    private Image pointImage;
    /**
     * Search result marker icon.
     */
    private Image pointSearchImage;
    /**
     * Selected POI marker icon.
     */
    private Image pointSelImage;
    /**
     * Accumulated scroll distance.
     */
    private int scrollAccum;
    /**
     * Target scroll distance.
     */
    private int scrollTarget;
    /**
     * Timer for periodic tile reload.
     */
    private Timer reloadTimer;
    /**
     * Active task for periodic tile reload.
     */
    private TimeoutTask reloadTask;
    /**
     * Map coordinates of the location marker.
     */
    private long gpsX = -1L;
    /**
     * Both coordinates stay -1 while there is no position; paint and centerOnGps test for -1
     * before using them, and clearGpsFix and stopLocationTracking restore it. The values are
     * full-resolution map coordinates, shifted right by the level's shift before drawing.
     */
    private long gpsY = -1L;
    /**
     * True when auto-centering on location is enabled.
     */
    private boolean followGps = false;
    /**
     * Location marker colour; grey until a fix arrives.
     */
    public volatile int gpsColor = 14605275;
    /**
     * Direction arrow vertex coordinates (relative to marker center).
     */
    public int arrowTipX;
    /**
     * Offsets in screen pixels from the marker centre, set by updateArrow; paint fills the
     * triangle tip, left, right and then outlines its three edges.
     */
    public int arrowTipY;
    public int arrowLeftX;
    public int arrowLeftY;
    public int arrowRightX;
    public int arrowRightY;
    /**
     * Icon offset from marker center.
     */
    public int iconOffsetX;
    /**
     * Set by updateArrow to a point half an arrow length behind the marker centre, opposite the
     * tip.
     */
    public int iconOffsetY;
    /**
     * Length of the direction arrow.
     */
    public static int arrowLength = 20;
    /**
     * Location icon.
     */
    public Image gpsIcon;
    /**
     * Geographic projection engine for coordinate conversion.
     */
    private UtmProjector geo;
    /**
     * True after the tile loader has been started.
     */
    private boolean started = false;
    /**
     * TimerTask for periodic GPS event dispatch.
     */
    private TimerTask pollTask;
    /**
     * Timer instance for polling mode.
     */
    private Timer pollTimer;
    /**
     * Timestamp of the last user touch event.
     */
    private volatile long lastTouchTime;
    /**
     * Latitude at the time of the last GPS event dispatch.
     */
    private double lastLat;
    /**
     * Longitude at the time of the last GPS event dispatch.
     */
    private double lastLon;
    /**
     * GPS latitude from the latest fix.
     */
    private double gpsLat;
    /**
     * GPS longitude from the latest fix.
     */
    private double gpsLon;
    /**
     * GPS speed from the latest fix.
     */
    private double gpsSpeed;
    /**
     * GPS bearing from the latest fix.
     */
    private double gpsBearing;
    /**
     * Time since the key press, in 64 ms units.
     */
    private long scrollDelta;
    /**
     * Calculated step size for the current scroll frame.
     */
    private int scrollStep;
    /**
     * Reference time of the current scroll computation.
     */
    private long scrollNow;
    /**
     * Active Bluetooth location source.
     */
    private BluetoothScanner locationSource;
    /** Last received GPS latitude (decimal degrees). */
    double lat = 0.0;
    /** Last received GPS longitude (decimal degrees). */
    double lon = 0.0;

    /**
     * Creates the controller, loads bundled resources
     * and initializes the tile-loading engine.
     */
    public MapController() {
        // With bearing 90 the tip angle is 0, so the arrow starts pointing right: tip (20, 0),
        // back vertices at 150 and 210 degrees, (-17, 10) and (-17, -10) after truncation, and
        // icon offset (-10, 0).
        updateArrow(90.0);
        try {
            // A missing icon leaves gpsIcon unset; the exception is swallowed and construction
            // goes on.
            gpsIcon = Image.createImage("/gps.png");
        } catch (Exception e) {
        }
        // instance is published before the resources below are loaded, so getInstance already
        // returns this object while the constructor is still running.
        MapController.instance = this;
        try {
            MapController.emptyTile = Image.createImage("/emptyimg2.png");
            final InputStream whiteTile = this.getClass().getResourceAsStream("/emptyimg2_white.png");
            this.pointImage = Image.createImage("/point.png");
            this.pointSearchImage = Image.createImage("/point_search.png");
            this.pointSelImage = Image.createImage("/point_sel.png");
            // The array is one byte larger than available() reports and is filled by a single
            // read. onTileImageLoaded compares incoming data with this array by reference, not by
            // content, to recognise a blank overlay.
            MapController.emptyTileBytes = new byte[whiteTile.available() + 1];
            whiteTile.read(MapController.emptyTileBytes);
            whiteTile.close();
            Image.createImage(128, 128);
        } catch (IOException e) {
        }
        // The marker hit area comes from the point icon: for a 16 x 16 icon, hitHalfWidth and
        // hitHalfHeight are 8 and hitBottom is 24.
        this.hitHalfWidth = this.pointImage.getWidth() >>> 1;
        this.hitHalfHeight = this.pointImage.getHeight() >>> 1;
        this.hitBottom = 3 * this.hitHalfHeight;
        this.pointImage.getWidth();
        this.pointImage.getHeight();
        // The loader gets this controller as its callback target; relayout below reads
        // loader.cache, so the loader must exist before it runs.
        this.loader = new TileLoader(this);
        this.screen = MapCanvas.getInstance();
        // relayout sizes both tile grids for the screen; currentMap is still null here, so no map
        // is applied yet.
        this.relayout();
        this.pendingEvent = null;
    }

    /**
     * Rebuilds the view geometry after a screen size change.
     */
    public final void relayout() {
        synchronized (this) {
            // Cache limits are refreshed and the grids rebuilt under the controller lock, so paint
            // and the tile callbacks, which take the same lock, do not see half-built grids.
            this.loader.cache.updateLimits();
            this.viewWidth = MapCanvas.screenWidth;
            this.halfViewWidth = MapCanvas.screenWidth >>> 1;
            this.viewHeight = MapCanvas.screenHeight;
            this.halfViewHeight = this.viewHeight >>> 1;
            final int extraColumn = this.viewWidth % 128 > 0 ? 1 : 0;
            final int extraRow = this.viewHeight % 128 > 0 ? 1 : 0;
            // Example for a 240x320 screen: columns 240 >>> 7 = 1, plus 1 because 240 % 128 =
            // 112, plus 1, giving 3. Rows 2 + 1 + 1 = 4.
            this.tileGrid = new ImageGrid((this.viewWidth >>> 7) + extraColumn + 1, (this.viewHeight >>> 7) + extraRow + 1);
            // Both grids are replaced, dropping every tile image they held; when a map is set,
            // applyMap below requests them again through refreshView.
            this.overlayGrid = new ImageGrid((this.viewWidth >>> 7) + extraColumn + 1, (this.viewHeight >>> 7) + extraRow + 1);
            if (this.currentMap != null) {
                // applyMap resets the level and recentres the view, so the current centre and
                // level are captured first and restored afterwards. moveTo takes the
                // level's shift, not its index.
                final TileRecord center = this.getCenter();
                final int index = this.selectedIndex;
                this.applyMap(this.currentMap);
                this.moveTo(this.levels[index].shift, (long) center.x, (long) center.y);
            }
        }
        this.screen.repaint();
    }

    /**
     * levels stays null until the first applyMap, so this needs a map to have been applied.
     */
    public final int getLevelCount() {
        return this.levels.length;
    }

    public final void setOffline() {
        this.online = false;
    }

    public static MapController getInstance() {
        return MapController.instance;
    }

    /**
     * This and the six zoom getters that follow return one stored zoom value of the current map,
     * or 0 when no map is selected.
     */
    public final int getRegionZoom() {
        if (this.currentMap == null) {
            return 0;
        }
        return this.currentMap.mapLevelA;
    }

    public final int getHouseZoom() {
        if (this.currentMap == null) {
            return 0;
        }
        return this.currentMap.mapLevelB;
    }

    public final int getDistrictZoom() {
        if (this.currentMap == null) {
            return 0;
        }
        return this.currentMap.mapLevelC;
    }

    public final int getStationZoom() {
        if (this.currentMap == null) {
            return 0;
        }
        return this.currentMap.mapLevelD;
    }

    public final int getStreetZoom() {
        if (this.currentMap == null) {
            return 0;
        }
        return this.currentMap.mapLevelE;
    }

    public final int getCityZoom() {
        if (this.currentMap == null) {
            return 0;
        }
        return this.currentMap.mapLevelF;
    }

    public final int getDefaultZoom() {
        if (this.currentMap == null) {
            return 0;
        }
        return this.currentMap.mapLevelG;
    }

    /**
     * An index into levels, not a shift; getZoomShift turns it into the shift.
     */
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * A level pixel is a full-resolution map coordinate shifted right by this value: with shift 2,
     * map x 4096 is level x 1024. Returns -1 without a map.
     */
    public final int getZoomShift() {
        if (this.currentMap == null) {
            return -1;
        }
        return this.levels[this.selectedIndex].shift;
    }

    /**
     * Shift of the first element of the map's sorted level list; -1 without a map.
     */
    public final int getOverviewZoom() {
        if (this.currentMap == null) {
            return -1;
        }
        return ((SortKeyItem) this.currentMap.levels.firstElement()).shift;
    }

    /**
     * No bounds check: index must lie in 0 to levels.length - 1.
     */
    public final int getZoomShiftAt(final int index) {
        if (this.currentMap == null) {
            return -1;
        }
        return this.levels[index].shift;
    }

    /**
     * Linear search of the map's level list for a shift; returns the first matching index, or -1
     * when no level has it or no map is set. applyMap copies this same list into levels, so the
     * indexes agree.
     */
    public final int indexOfZoomShift(final int zoom) {
        synchronized (this) {
            if (this.currentMap == null) {
                return -1;
            }
            final int size = this.currentMap.levels.size();
            for (int index = 0; index < size; ++index) {
                final SortKeyItem level = (SortKeyItem) this.currentMap.levels.elementAt(index);
                if (level.shift == zoom) {
                    return index;
                }
            }
            return -1;
        }
    }

    /**
     * -1 doubles as the no-map value; paintPoints compares each point's mapId with this result.
     */
    public final int getMapId() {
        if (this.currentMap == null) {
            return -1;
        }
        return this.currentMap.id;
    }

    /**
     * Returns the map object itself, or null before any map is applied.
     */
    public final TrackState getCity() {
        return this.currentMap;
    }

    /**
     * Guarded by started, so repeated calls start the loader only once.
     */
    public final void init() {
        if (!this.started) {
            this.started = true;
            this.loader.start();
        }
    }

    /**
     * paint draws this point with the search icon and applies the same crosshair hit test as for
     * POI markers; null hides it.
     */
    public final void setLabel(final TileRecord point) {
        this.selectedPoint = point;
    }

    /**
     * Entering needs a map. View mode 1 frees the overlay grid. View mode 2 drops loaded tiles
     * when TileCache.isImageLimitExceeded(); otherwise the view starts with progress reporting off.
     */
    public final int setOverview(final boolean overview) {
        // Leaving returns at once when the overview is not open; otherwise it disposes the view
        // and rebuilds the visible tile range, because entering may have cleared the grids.
        if (!overview) {
            if (!this.overview) {
                return 0;
            }
            synchronized (this) {
                this.overview = false;
                if (this.mapView != null) {
                    this.mapView.dispose();
                }
                this.mapView = null;
                this.refreshView();
            }
            MapCanvas.needsRedraw = true;
            this.screen.repaint();
            return 0;
        }
        // Entering without a map does nothing and still returns 0.
        if (this.currentMap == null) {
            return 0;
        }
        boolean loadImages = true;
        if (TileCache.reserveMode == 1) {
            synchronized (this) {
                this.overlayGrid.clear();
            }
        } else if (TileCache.reserveMode == 2) {
            if (TileCache.isImageLimitExceeded()) {
                this.loader.cancelPending();
                this.loader.cache.trimImages();
                synchronized (this) {
                    this.tileGrid.clear();
                }
            } else {
                loadImages = false;
            }
        }
        // With loadImages false, paint never reports overview progress for this view.
        this.reportOverviewProgress = loadImages;
        synchronized (this) {
            this.overview = true;
            MapView.initLayout();
            // The view is built over the map's mini-map markers; setTileData later hands it their
            // image bytes.
            this.mapView = new MapView(this.currentMap.miniMapTiles, loadImages);
        }
        this.screen.repaint();
        return 0;
    }

    /**
     * Type 1 request. row and column carry the map area size (screen height minus both bars);
     * mapId carries the map id and zoom carries the mini-map tile id.
     */
    public final void requestMiniMap(final int mapId, final int tileId) {
        // A new request object on each call. tileY carries the viewport width and tileX the height
        // left between the bars: a 240 x 320 screen with 20-pixel bars gives 240 and 280.
        final TileRequest request = new TileRequest();
        request.kind = 1;
        request.tileY = this.viewWidth;
        request.tileX = this.viewHeight - MapCanvas.topBarHeight - MapCanvas.bottomBarHeight;
        request.mapId = mapId;
        request.zoom = tileId;
        this.loader.post(request);
    }

    /**
     * Reads the bundled map.xml fully in 1024-byte chunks, growing data with each chunk, and
     * returns the timestamp MapXmlParser finds in it; -1 when the resource is absent or reading
     * fails.
     */
    private long readResourceTimestamp() {
        InputStream stream;
        if ((stream = this.getClass().getResourceAsStream("/map.xml")) == null) {
            return -1L;
        }
        byte[] data = new byte[0];
        final byte[] buffer = new byte[1024];
        try {
            for (int read = stream.read(buffer); read != -1; read = stream.read(buffer)) {
                data = MapRequest.appendBytes(data, buffer, read);
            }
            stream.close();
        } catch (Exception e) {
            return -1L;
        }
        return MapXmlParser.parseTimestamp(data);
    }

    /**
     * Looks for the header record that saveMapCache writes, one whose first int is -1 followed by
     * a long, and returns that long. When the store cannot be opened, has no such record or a
     * record cannot be read, it closes the store and falls back to the timestamp of the bundled
     * map.xml.
     */
    public final long readCacheTimestamp() {
        RecordStore store;
        try {
            // create is true here, so a missing store is created empty, the search finds no header
            // and the resource timestamp is used.
            store = RecordStore.openRecordStore("rmsCshMapYndMaps", true);
        } catch (RecordStoreException e) {
            return this.readResourceTimestamp();
        }
        noHeader: {
            try {
                final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                ByteArrayInputStream byteStream;
                DataInputStream stream;
                // Each record is wrapped in a stream and its first int tested; map records begin
                // with their id, so the loop passes over them until it meets -1.
                do {
                    if (!enumeration.hasNextElement()) {
                        break noHeader;
                    }
                    final byte[] record = enumeration.nextRecord();
                    byteStream = new ByteArrayInputStream(record);
                } while ((stream = new DataInputStream(byteStream)).readInt() != -1);
                store.closeRecordStore();
                // The loop test left the stream just after the -1, so readLong yields the
                // timestamp; it reads from the record bytes already fetched, not from the closed
                // store.
                return stream.readLong();
            } catch (Exception e) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException closeError) {
                }
                return this.readResourceTimestamp();
            }
        }
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return this.readResourceTimestamp();
    }

    /**
     * Replaces the map list with the maps parsed from map.xml and returns true only if at least
     * one was parsed. A missing or unreadable resource, or a null parse, leaves the list untouched
     * and returns false.
     */
    private boolean loadMapsFromResource() {
        boolean loaded = false;
        InputStream stream;
        if ((stream = this.getClass().getResourceAsStream("/map.xml")) == null) {
            return false;
        }
        byte[] data = new byte[0];
        final byte[] buffer = new byte[1024];
        try {
            for (int read = stream.read(buffer); read != -1; read = stream.read(buffer)) {
                data = MapRequest.appendBytes(data, buffer, read);
            }
            stream.close();
        } catch (Exception e) {
            return false;
        }
        Vector parsed;
        if ((parsed = MapXmlParser.parseMaps(data)) == null) {
            return false;
        }
        // The list is cleared and refilled under the controller lock, so code synchronizing on the
        // controller does not see it half filled.
        synchronized (this) {
            this.maps.removeAllElements();
            final Enumeration enumeration = parsed.elements();
            while (enumeration.hasMoreElements()) {
                this.maps.addElement(enumeration.nextElement());
                loaded = true;
            }
        }
        return loaded;
    }

    /**
     * Rebuilds maps from the record store written by saveMapCache, appending to the current list.
     * The store is opened without create, so a missing store goes straight to map.xml. Each record
     * must be read in exactly the order saveMapCache writes it, and the fields after the flags
     * appear only for set flag bits.
     */
    public final boolean loadMapsFromCache() {
        RecordStore store;
        boolean loaded;
        try {
            store = RecordStore.openRecordStore("rmsCshMapYndMaps", false);
            loaded = false;
        } catch (RecordStoreException e) {
            return this.loadMapsFromResource();
        }
        try {
            final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                final byte[] record = enumeration.nextRecord();
                final TrackState map = new TrackState();
                final ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                final DataInputStream stream = new DataInputStream(byteStream);
                map.id = stream.readInt();
                // The header record carries -1 in place of an id and is skipped.
                if (map.id == -1) {
                    continue;
                }
                map.version = stream.readInt();
                map.flags = stream.readInt();
                // Each of bits 1, 2, 4 and 8 in flags announces one extra int: with flags 9,
                // flag1Value and flag8Value are read and the other two are not present in the
                // record.
                if ((map.flags & 1) != 0) {
                    map.flag1Value = stream.readInt();
                }
                if ((map.flags & 2) != 0) {
                    map.flag2Value = stream.readInt();
                }
                if ((map.flags & 4) != 0) {
                    map.flag4Value = stream.readInt();
                }
                if ((map.flags & 8) != 0) {
                    map.flag8Value = stream.readInt();
                }
                map.initialLevel = stream.readInt();
                map.initialX = stream.readInt();
                map.initialY = stream.readInt();
                map.mapLevelA = stream.readInt();
                map.mapLevelB = stream.readInt();
                map.mapLevelC = stream.readInt();
                map.mapLevelD = stream.readInt();
                map.mapLevelE = stream.readInt();
                map.mapLevelF = stream.readInt();
                map.mapLevelG = stream.readInt();
                map.width = stream.readLong();
                map.height = stream.readLong();
                map.offsetX = stream.readLong();
                map.offsetY = stream.readLong();
                map.pixelX1 = stream.readLong();
                map.geoX1 = stream.readDouble();
                map.pixelY1 = stream.readLong();
                map.geoY1 = stream.readDouble();
                map.pixelX2 = stream.readLong();
                map.geoX2 = stream.readDouble();
                map.pixelY2 = stream.readLong();
                map.geoY2 = stream.readDouble();
                map.pixelX3 = stream.readLong();
                map.geoX3 = stream.readDouble();
                map.pixelY3 = stream.readLong();
                map.geoY3 = stream.readDouble();
                map.trackAreaX = stream.readLong();
                map.trackAreaY = stream.readLong();
                map.trackAreaWidth = stream.readLong();
                map.trackAreaHeight = stream.readLong();
                // Only shifts are stored and each level's size is derived from the map size: a map
                // 8192 wide with shift 3 gives a level 1024 wide.
                final int levelCount = stream.readInt();
                for (int index = 0; index < levelCount; index++) {
                    final SortKeyItem level = new SortKeyItem();
                    level.shift = stream.readInt();
                    level.width = (int) (map.width >> level.shift);
                    level.height = (int) (map.height >> level.shift);
                    map.levels.addElement(level);
                }
                // Levels and mini-map markers are sorted with SortKeyItem.sort after reading,
                // whatever order they were stored in.
                SortKeyItem.sort(map.levels);
                final int markerCount = stream.readInt();
                for (int index = 0; index < markerCount; index++) {
                    final MapMarker marker = new MapMarker();
                    marker.id = stream.readInt();
                    marker.x = stream.readLong();
                    marker.y = stream.readLong();
                    marker.width = stream.readLong();
                    marker.height = stream.readLong();
                    map.miniMapTiles.addElement(marker);
                }
                SortKeyItem.sort(map.miniMapTiles);
                // The name is a char count followed by that many chars, matching writeChars in
                // saveMapCache.
                final int nameLength = stream.readInt();
                final char[] name = new char[nameLength];
                for (int index = 0; index < nameLength; index++) {
                    name[index] = stream.readChar();
                }
                map.name = new String(name);
                this.maps.addElement(map);
                loaded = true;
            }
        } catch (Exception ex) {
            // A read error ends the loop. If no map has been collected the resource is tried
            // instead; otherwise the maps read so far are kept.
            if (this.maps.size() == 0) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
                return this.loadMapsFromResource();
            }
        }
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        // A store holding only the header, or no records at all, also falls back to map.xml.
        if (!loaded) {
            return this.loadMapsFromResource();
        }
        return loaded;
    }

    /**
     * Called for the periodic reload. A cancelled task or no map returns at once; otherwise stale
     * cached tiles and images are evicted and refreshView re-examines every visible cell,
     * requesting those whose images were evicted.
     */
    public final void onReloadTimeout(final TimeoutTask task) {
        synchronized (this) {
            if (this.currentMap == null || task.cancelled) {
                return;
            }
            this.loader.cache.evictStaleRaw();
            this.loader.cache.evictStaleImages();
            this.refreshView();
        }
        MapCanvas.needsRedraw = true;
        this.screen.repaint();
    }

    /**
     * Linear search of the mini-map markers by id; null when none matches.
     */
    private static MapMarker findMarker(final TrackState map, final int tileId) {
        final int size = map.miniMapTiles.size();
        for (int index = 0; index < size; ++index) {
            final MapMarker marker = (MapMarker) map.miniMapTiles.elementAt(index);
            if (marker.id == tileId) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Restores mini-map image bytes from the single record saveMiniMapCache writes: map id,
     * version, entry count, then id, length and bytes for each entry. The record is ignored when
     * it belongs to another map or to an older version, and errors are swallowed, leaving markers
     * without data.
     */
    private void loadMiniMapCache(final TrackState map) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("rmsCshMiniMapYndMaps", true);
            final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (!enumeration.hasNextElement()) {
                return;
            }
            final byte[] record = enumeration.nextRecord();
            final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            if (stream.readInt() != map.id) {
                return;
            }
            if (stream.readInt() < map.version) {
                return;
            }
            final int count = stream.readInt();
            for (int index = 0; index < count; ++index) {
                MapMarker marker;
                // An entry whose id is not among the markers is read into a throwaway marker, so
                // the stream stays aligned for the next entry.
                if ((marker = findMarker(map, stream.readInt())) == null) {
                    marker = new MapMarker();
                }
                marker.imageData = new byte[stream.readInt()];
                stream.read(marker.imageData, 0, marker.imageData.length);
            }
        } catch (Exception ex) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Writes one record with the image bytes of the map's mini-map markers that have data.
     * Deleting the store first leaves this record as its only one, the one loadMiniMapCache reads.
     * A map without markers writes nothing and keeps the old store.
     */
    private static void saveMiniMapCache(final TrackState map) {
        if (map.miniMapTiles.size() == 0) {
            return;
        }
        try {
            RecordStore.deleteRecordStore("rmsCshMiniMapYndMaps");
        } catch (RecordStoreException e) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("rmsCshMiniMapYndMaps", true);
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            final DataOutputStream stream = new DataOutputStream(byteStream);
            stream.writeInt(map.id);
            stream.writeInt(map.version);
            final int size = map.miniMapTiles.size();
            // The count written must equal the entries that follow, so markers without bytes are
            // counted in a first pass and skipped in both passes.
            int loadedCount = 0;
            for (int index = 0; index < size; ++index) {
                final MapMarker marker = (MapMarker) map.miniMapTiles.elementAt(index);
                if (marker.imageData != null) {
                    ++loadedCount;
                }
            }
            stream.writeInt(loadedCount);
            for (int index = 0; index < size; ++index) {
                final MapMarker marker = (MapMarker) map.miniMapTiles.elementAt(index);
                if (marker.imageData != null) {
                    stream.writeInt(marker.id);
                    stream.writeInt(marker.imageData.length);
                    stream.write(marker.imageData, 0, marker.imageData.length);
                }
            }
            store.addRecord(byteStream.toByteArray(), 0, byteStream.size());
            byteStream.reset();
        } catch (Exception ex) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
    }

    /**
     * Deletes and rewrites the map store: first the header record (-1 and the timestamp), then one
     * record per map in the layout loadMapsFromCache reads. Failures are swallowed; after the
     * store is closed the current map's mini-map bytes are saved separately.
     */
    private void saveMapCache(final long timestamp) {
        try {
            RecordStore store = null;
            try {
                RecordStore.deleteRecordStore("rmsCshMapYndMaps");
            } catch (RecordStoreException e) {
            }
            try {
                store = RecordStore.openRecordStore("rmsCshMapYndMaps", true);
                final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                final DataOutputStream stream = new DataOutputStream(byteStream);
                stream.writeInt(-1);
                stream.writeLong(timestamp);
                store.addRecord(byteStream.toByteArray(), 0, byteStream.size());
                // reset empties the buffer after each addRecord, so every record holds exactly one
                // map.
                byteStream.reset();
                // Maps are written from last to first; loadMapsFromCache appends them in the order
                // the enumeration returns them.
                for (int index = this.maps.size() - 1; index >= 0; --index) {
                    final TrackState map = (TrackState) this.maps.elementAt(index);
                    stream.writeInt(map.id);
                    stream.writeInt(map.version);
                    stream.writeInt(map.flags);
                    if ((map.flags & 1) != 0) {
                        stream.writeInt(map.flag1Value);
                    }
                    if ((map.flags & 2) != 0) {
                        stream.writeInt(map.flag2Value);
                    }
                    if ((map.flags & 4) != 0) {
                        stream.writeInt(map.flag4Value);
                    }
                    if ((map.flags & 8) != 0) {
                        stream.writeInt(map.flag8Value);
                    }
                    // initialX and initialY are written as ints, matching the readInt calls on
                    // load.
                    stream.writeInt(map.initialLevel);
                    stream.writeInt((int) map.initialX);
                    stream.writeInt((int) map.initialY);
                    stream.writeInt(map.mapLevelA);
                    stream.writeInt(map.mapLevelB);
                    stream.writeInt(map.mapLevelC);
                    stream.writeInt(map.mapLevelD);
                    stream.writeInt(map.mapLevelE);
                    stream.writeInt(map.mapLevelF);
                    stream.writeInt(map.mapLevelG);
                    stream.writeLong(map.width);
                    stream.writeLong(map.height);
                    stream.writeLong(map.offsetX);
                    stream.writeLong(map.offsetY);
                    stream.writeLong(map.pixelX1);
                    stream.writeDouble(map.geoX1);
                    stream.writeLong(map.pixelY1);
                    stream.writeDouble(map.geoY1);
                    stream.writeLong(map.pixelX2);
                    stream.writeDouble(map.geoX2);
                    stream.writeLong(map.pixelY2);
                    stream.writeDouble(map.geoY2);
                    stream.writeLong(map.pixelX3);
                    stream.writeDouble(map.geoX3);
                    stream.writeLong(map.pixelY3);
                    stream.writeDouble(map.geoY3);
                    stream.writeLong(map.trackAreaX);
                    stream.writeLong(map.trackAreaY);
                    stream.writeLong(map.trackAreaWidth);
                    stream.writeLong(map.trackAreaHeight);
                    // Only shifts are written; loadMapsFromCache recomputes each level's size from
                    // the map size.
                    stream.writeInt(map.levels.size());
                    for (Enumeration levels = map.levels.elements(); levels.hasMoreElements();) {
                        final SortKeyItem level = (SortKeyItem) levels.nextElement();
                        stream.writeInt(level.shift);
                    }
                    stream.writeInt(map.miniMapTiles.size());
                    for (Enumeration markers = map.miniMapTiles.elements(); markers.hasMoreElements();) {
                        final MapMarker marker = (MapMarker) markers.nextElement();
                        stream.writeInt(marker.id);
                        stream.writeLong(marker.x);
                        stream.writeLong(marker.y);
                        stream.writeLong(marker.width);
                        stream.writeLong(marker.height);
                    }
                    stream.writeInt(map.name.length());
                    stream.writeChars(map.name);
                    store.addRecord(byteStream.toByteArray(), 0, byteStream.size());
                    byteStream.reset();
                }
            } catch (Exception e) {
            } finally {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            if (this.currentMap != null) {
                saveMiniMapCache(this.currentMap);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the controller's map list with the maps parsed from the given bytes, under its
     * lock; a null parse leaves the list as it was, and an empty result clears it.
     */
    public static void loadMapsFromBytes(final byte[] data) {
        final MapController controller = getInstance();
        final Vector parsed;
        if ((parsed = MapXmlParser.parseMaps(data)) == null) {
            return;
        }
        synchronized (controller) {
            controller.maps.removeAllElements();
            final Enumeration enumeration = parsed.elements();
            while (enumeration.hasMoreElements()) {
                controller.maps.addElement(enumeration.nextElement());
            }
        }
    }

    /**
     * Names come in list order, so a position here is a valid argument for selectMapByIndex.
     */
    public final String[] getMapNames() {
        final String[] names = new String[this.maps.size()];
        final Enumeration enumeration = this.maps.elements();
        int index = 0;
        while (enumeration.hasMoreElements()) {
            final TrackState map = (TrackState) enumeration.nextElement();
            names[index++] = map.name;
        }
        return names;
    }

    /**
     * Applies the first map with the given id; false when none matches or applyMap rejects it.
     */
    public final boolean selectMap(final int mapId) {
        for (Enumeration enumeration = this.maps.elements(); enumeration.hasMoreElements();) {
            TrackState map;
            if ((map = (TrackState) enumeration.nextElement()).id == mapId) {
                return this.applyMap(map);
            }
        }
        return false;
    }

    /**
     * Only the upper bound is tested, so index must not be negative.
     */
    public final boolean selectMapByIndex(final int index) {
        if (index < this.maps.size()
                && this.applyMap((TrackState) this.maps.elementAt(index))) {
            return true;
        }
        return false;
    }

    public final boolean isTrafficVisible() {
        return this.trafficVisible;
    }

    /**
     * Flag bit 8 marks a map with a traffic layer; toggleTraffic, applyMap and isJamReportDue test
     * the same bit.
     */
    public final boolean hasTraffic() {
        if (this.currentMap == null) {
            return false;
        }
        if ((this.currentMap.flags & 8) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Replaces both references; the task first runs after 300000 ms and then every 300000 ms.
     */
    private void startReloadTimer() {
        this.reloadTimer = new Timer();
        this.reloadTask = new TimeoutTask();
        this.reloadTimer.schedule(this.reloadTask, 300000L, 300000L);
    }

    /**
     * Sets the task's cancelled flag as well as cancelling it, so onReloadTimeout ignores a run
     * already under way. It then blocks the calling thread for 300 ms.
     */
    private void stopReloadTimer() {
        if (this.reloadTask != null) {
            this.reloadTask.cancelled = true;
            this.reloadTask.cancel();
        }
        if (this.reloadTimer != null) {
            this.reloadTimer.cancel();
        }
        this.reloadTask = null;
        this.reloadTimer = null;
        try {
            Thread.sleep(300L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * The layer bit chosen with setMapType; applyMap resets it to 1 when it is 0 or not among the
     * new map's flags.
     */
    public final int getMode() {
        return this.mapMode;
    }

    /**
     * Returns the value stored for flag bit 1, 2, 4 or 8 of the current map; 0 for another map id,
     * no map or any other flag.
     */
    public final synchronized int getMapFlagValue(final int mapId, final int flag) {
        if (this.currentMap != null && this.currentMap.id == mapId) {
            switch (flag) {
                case 1:
                    return this.currentMap.flag1Value;
                case 2:
                    return this.currentMap.flag2Value;
                case 4:
                    return this.currentMap.flag4Value;
                case 8:
                    return this.currentMap.flag8Value;
                default:
                    return 0;
            }
        }
        return 0;
    }

    /**
     * mode is a layer bit that must be among the map's flags. A change cancels pending requests,
     * flushes cached tiles and clears the tile grid, since its cells hold images of the old layer;
     * refreshView then requests the new layer. Without a map the mode is only stored.
     */
    public final void setMapType(final int mode) {
        synchronized (this) {
            if (this.currentMap != null) {
                if (this.mapMode == mode) {
                    return;
                }
                if ((mode & this.currentMap.flags) == 0) {
                    return;
                }
                this.mapMode = mode;
                this.loader.cancelPending();
                this.loader.cache.flushTiles(this.currentMap.id, false);
                this.tileGrid.clear();
                this.refreshView();
            } else {
                this.mapMode = mode;
            }
        }
        this.screen.repaint();
    }

    /**
     * Only maps with flag bit 8 can show traffic; others return without a change or repaint.
     */
    public final void toggleTraffic() {
        synchronized (this) {
            if (this.currentMap == null) {
                return;
            }
            if ((this.currentMap.flags & 8) == 0) {
                return;
            }
            this.trafficVisible = !this.trafficVisible;
            // In overlay mode 1 the traffic layer replaces the base tiles, so those are flushed
            // and refreshed periodically. In mode 0 it is a separate layer and only the range is
            // refreshed.
            if (TileCache.optimalMemory == 1) {
                this.loader.cancelPending();
                this.loader.cache.flushTiles(this.currentMap.id, false);
                this.tileGrid.clear();
                if (this.trafficVisible) {
                    this.startReloadTimer();
                } else {
                    this.stopReloadTimer();
                }
            }
            this.refreshView();
        }
        this.screen.repaint();
    }

    /**
     * True only when the current map has a marker with that id and it has no image bytes yet;
     * false for other maps or unknown ids.
     */
    public final synchronized boolean isTileMissing(final int mapId, final int tileId) {
        if (this.currentMap == null || this.currentMap.id != mapId) {
            return false;
        }
        final MapMarker marker;
        if ((marker = findMarker(this.currentMap, tileId)) == null) {
            return false;
        }
        if (marker.imageData == null) {
            return true;
        }
        return false;
    }

    /**
     * Stores the bytes only for the current map and a known marker id; with the overview open, the
     * view is told to load the image at once.
     */
    public final void setTileData(final int mapId, final int tileId, final byte[] data) {
        synchronized (this) {
            if (this.currentMap.id != mapId) {
                return;
            }
            MapMarker marker;
            if ((marker = findMarker(this.currentMap, tileId)) == null) {
                return;
            }
            marker.imageData = data;
            if (this.overview) {
                this.mapView.loadTileImage();
            }
        }
        this.screen.repaint();
    }

    /**
     * Counts toward tilesTotal and posts a request with kind 2, which requestTile does not set;
     * zoom carries the level index and variant the layer bit.
     */
    private void requestTileOverlay(final int row, final int col) {
        ++this.tilesTotal;
        final TileRequest request = new TileRequest();
        request.tileY = row;
        request.tileX = col;
        request.offsetX = this.currentMap.offsetX;
        request.offsetY = this.currentMap.offsetY;
        request.mapId = this.currentMap.id;
        request.kind = 2;
        request.zoom = this.selectedIndex;
        request.variant = this.mapMode;
        this.loader.post(request);
    }

    /**
     * Counts toward tilesTotal and posts a request for the base tile. zoom carries the level
     * index, not the shift, and variant the layer bit.
     */
    private void requestTile(final int row, final int col) {
        ++this.tilesTotal;
        this.pendingEvent = new TileRequest();
        this.pendingEvent.tileY = row;
        this.pendingEvent.tileX = col;
        this.pendingEvent.offsetX = this.currentMap.offsetX;
        this.pendingEvent.offsetY = this.currentMap.offsetY;
        this.pendingEvent.mapId = this.currentMap.id;
        this.pendingEvent.zoom = this.selectedIndex;
        this.pendingEvent.variant = this.mapMode;
        this.loader.post(this.pendingEvent);
        this.pendingEvent = null;
    }

    /**
     * Fills the grids for the visible range and restarts the progress counters. Cells outside the
     * previous range get their image from the cache, or a request and the placeholder emptyTile;
     * cells inside it keep what they hold. The range is then recorded, and the tile callbacks
     * accept results only inside it.
     */
    private void loadTiles() {
        this.tilesTotal = 0;
        this.tilesLoaded = 0;
        // -1 makes the first percentage differ from prevPercent, so paint reports it.
        this.loadPercent = -1;
        for (int row = this.firstRow; row <= this.lastRow; ++row) {
            for (int column = this.firstColumn; column <= this.lastColumn; ++column) {
                // Cells that were inside the previous range keep their image and are not requested
                // again. They count toward the total only while they still show the placeholder,
                // or, with traffic shown in overlay mode 0, while their overlay cell is still null.
                if (column >= this.cachedFirstColumn && column <= this.cachedLastColumn
                        && row >= this.cachedFirstRow
                        && row <= this.cachedLastRow) {
                    // In overlay mode 1 a traffic overlay tile replaces the base tile in
                    // tileGrid, so only one request is posted per cell.
                    if (TileCache.optimalMemory == 1) {
                        if (this.tileGrid.get(row, column) == MapController.emptyTile) {
                            ++this.tilesTotal;
                        }
                    } else {
                        if (this.tileGrid.get(row, column) == MapController.emptyTile) {
                            ++this.tilesTotal;
                        }
                        if (this.trafficVisible
                                && this.overlayGrid.get(row, column) == null) {
                            ++this.tilesTotal;
                        }
                    }
                } else if (TileCache.optimalMemory == 1) {
                    Image image;
                    // On a cache miss the cell gets the placeholder; with traffic shown, the
                    // overlay tile is requested in place of the base tile.
                    if ((image = this.loader.cache.getTile(this.selectedIndex, row, column,
                            this.mapMode)) == null) {
                        if (this.trafficVisible) {
                            this.requestTileOverlay(row, column);
                            image = MapController.emptyTile;
                        } else {
                            this.requestTile(row, column);
                            image = MapController.emptyTile;
                        }
                    }
                    this.tileGrid.set(row, column, image);
                } else {
                    // In overlay mode 0 the base tile goes into tileGrid. With traffic shown, a
                    // separate overlay request is posted and its cell is set to null until
                    // onTileImageLoaded fills it.
                    Image image;
                    if ((image = this.loader.cache.getTile(this.selectedIndex, row, column,
                            this.mapMode)) == null) {
                        this.requestTile(row, column);
                        image = MapController.emptyTile;
                    }
                    this.tileGrid.set(row, column, image);
                    if (this.trafficVisible) {
                        this.requestTileOverlay(row, column);
                        this.overlayGrid.set(row, column, null);
                    }
                }
            }
        }
        // tilesLoaded is 0 after the reset, so this gives 0 when anything is awaited and 100 when
        // nothing is.
        this.prevPercent = this.loadPercent;
        this.loadPercent = (this.tilesTotal > 0 ? (this.tilesLoaded << 6)
                / this.tilesTotal * 100 >>> 6 : 100);
        if (this.loadPercent > 100) {
            this.loadPercent = 100;
        }
        // Recorded only after the loop, so the in-range test above compares with the previous
        // call's range; computeScrollLimits sets these to -1 to make every cell count as new.
        this.cachedFirstRow = this.firstRow;
        this.cachedLastRow = this.lastRow;
        this.cachedFirstColumn = this.firstColumn;
        this.cachedLastColumn = this.lastColumn;
    }

    /**
     * Shuts down in this order: stops the reload timer in overlay mode 1, saves the map cache with
     * the given timestamp, cancels pending requests, flushes the current map's tiles and stops the
     * loader, then detaches and stops the location source.
     */
    public final void saveAndStop(final long timestamp) {
        synchronized (this) {
            if (TileCache.optimalMemory == 1) {
                this.stopReloadTimer();
            }
            this.saveMapCache(timestamp);
            this.loader.cancelPending();
            if (this.currentMap != null) {
                // flushTiles gets false only with traffic shown in overlay mode 1, as when traffic
                // is toggled there.
                if (this.trafficVisible && TileCache.optimalMemory == 1) {
                    this.loader.cache.flushTiles(this.currentMap.id, false);
                } else {
                    this.loader.cache.flushTiles(this.currentMap.id, true);
                }
            }
            this.loader.stop();
        }
        // detach is a static call on BluetoothScanner, made only when a source exists.
        if (this.locationSource != null) {
            BluetoothScanner.detach();
        }
        this.stopLocationTracking();
    }

    public final synchronized int getMapFlags() {
        if (this.currentMap == null) {
            return 0;
        }
        return this.currentMap.flags;
    }

    /**
     * Makes the map current and leaves the overview. Maps that are null or have no levels are
     * rejected, so a current map always has at least one level.
     */
    private boolean applyMap(final TrackState map) {
        synchronized (this) {
            if (map == null) {
                return false;
            }
            if (map.levels.size() == 0) {
                return false;
            }
            // Switching to a different id or version drops the old map's mini-map bytes, pending
            // requests, cached tiles, both grids, the overview and, in overlay mode 1, the reload
            // timer.
            if (this.currentMap != null
                    && (this.currentMap.id != map.id || this.currentMap.version != map.version)) {
                final int size = this.currentMap.miniMapTiles.size();
                for (int index = 0; index < size; ++index) {
                    ((MapMarker) this.currentMap.miniMapTiles.elementAt(index)).imageData = null;
                }
                this.loader.cancelPending();
                this.loader.cache.flushTiles(this.currentMap.id, false);
                this.tileGrid.clear();
                this.overlayGrid.clear();
                if (this.mapView != null) {
                    this.mapView.dispose();
                }
                this.mapView = null;
                if (TileCache.optimalMemory == 1) {
                    this.stopReloadTimer();
                }
            }
            if (this.mapView != null) {
                this.mapView.dispose();
            }
            this.overview = false;
            // Layer bit 1 is the fallback when no layer is chosen or the new map lacks the chosen
            // one.
            if (this.mapMode == 0 || (map.flags & this.mapMode) == 0) {
                this.mapMode = 1;
            }
            // Traffic stays shown only if the new map supports it (flag 8).
            if (!this.trafficVisible || (map.flags & 8) == 0) {
                this.trafficVisible = false;
            }
            // Mini-map bytes are restored from the store only for the first map applied.
            if (this.currentMap == null) {
                this.loadMiniMapCache(map);
            }
            this.levels = new SortKeyItem[map.levels.size()];
            for (int index = 0; index < this.levels.length; ++index) {
                this.levels[index] = (SortKeyItem) map.levels.elementAt(index);
            }
            // The tile cache loads the map's stored records only when the map identity changes.
            if (this.currentMap == null || this.currentMap.id != map.id
                    || this.currentMap.version != map.version) {
                this.currentMap = map;
                this.loader.cache.loadRecords(this.currentMap.id);
            }
            // currentMap must be set before indexOfZoomShift and centerViewOn, which read it. levels
            // must exist before centerViewOn, which reads the level's shift.
            this.currentMap = map;
            this.loadPercent = -1;
            this.selectedIndex = 0;
            // initialLevel is a shift; if no level has it, index 0 is used but the view is still
            // centred on the stored initial point. -1 means centre on the middle of the map.
            if (map.initialLevel != -1) {
                this.selectedIndex = this.indexOfZoomShift(map.initialLevel);
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
                this.centerViewOn(map.initialX, map.initialY);
            } else {
                this.centerViewOn(this.currentMap.width >>> 1, this.currentMap.height >>> 1);
            }
            // Recalibrates geo from this map's reference points, so later GPS readings project
            // into its coordinates.
            this.initProjection(null);
            this.refreshView();
            this.mapLoaded = true;
        }
        this.screen.repaint();
        return true;
    }

    /**
     * Tiles are 128 pixels, so >>> 7 turns level pixels into tile indexes. With viewX 300 and
     * width 240, columns run from 300 >>> 7 = 2 to 540 >>> 7 = 4, three columns, which is what
     * relayout sized the grid for on a 240-pixel screen.
     */
    private void computeTileRange() {
        this.firstColumn = this.viewX >>> 7;
        this.lastColumn = this.viewX + this.viewWidth >>> 7;
        this.firstRow = this.viewY >>> 7;
        this.lastRow = this.viewY + this.viewHeight >>> 7;
    }

    /**
     * With a level 1024 wide and a view 240 wide, maxViewX is 1024 - 240 - 1 = 783; a level
     * narrower than the view gives 0, pinning the view at the left edge. The cached range is reset
     * to -1 so the next loadTiles treats every cell as new, which any level change needs.
     */
    private void computeScrollLimits() {
        final int levelWidth = this.levels[this.selectedIndex].width;
        final int levelHeight = this.levels[this.selectedIndex].height;
        this.maxViewX = levelWidth < this.viewWidth ? 0 : levelWidth - this.viewWidth - 1;
        this.maxViewY = levelHeight < this.viewHeight ? 0 : levelHeight - this.viewHeight - 1;
        this.cachedFirstRow = -1;
        this.cachedLastRow = -1;
        this.cachedFirstColumn = -1;
        this.cachedLastColumn = -1;
    }

    /**
     * A jam report is due only when at least 120000 ms have passed since the last touch, the map
     * has flag bit 8, the position lies inside the map's track area, and it is at least 50 away,
     * by UtmProjector.distance, from the last sent position.
     */
    private synchronized boolean isJamReportDue() {
        long now;
        if ((now = System.currentTimeMillis()) - this.lastTouchTime < 120000L) {
            return false;
        }
        if (this.currentMap != null && (this.currentMap.flags & 8) != 0
                && this.gpsX >= this.currentMap.trackAreaX
                && this.gpsX <= this.currentMap.trackAreaX + this.currentMap.trackAreaWidth
                && this.gpsY >= this.currentMap.trackAreaY
                && this.gpsY <= this.currentMap.trackAreaY + this.currentMap.trackAreaHeight
                && UtmProjector.distance(this.lastLat, this.lastLon, this.gpsLat, this.gpsLon) >= 50.0) {
            return true;
        }
        return false;
    }

    /**
     * A touch postpones jam reports by 120000 ms; see isJamReportDue.
     */
    public final synchronized void markTouch() {
        this.lastTouchTime = System.currentTimeMillis();
    }

    /**
     * Posts a kind 3 request with the latest position, speed and bearing, then remembers the sent
     * position, from which isJamReportDue and onGpsFixReceived measure distance.
     */
    private synchronized void sendGpsEvent() {
        final TileRequest request = new TileRequest();
        request.stamp = System.currentTimeMillis();
        request.latitude = this.gpsLat;
        request.longitude = this.gpsLon;
        request.avgSpeed = this.gpsSpeed;
        request.direction = this.gpsBearing;
        request.kind = 3;
        this.loader.post(request);
        this.lastLat = this.gpsLat;
        this.lastLon = this.gpsLon;
    }

    /**
     * Replaces any earlier poll timer; the task runs at once and then every 125000 ms, posting a
     * report only when one is due.
     */
    public final void startJamReports() {
        this.stopPolling();
        this.pollTimer = new Timer();
        this.pollTask = new TimerTask() {
            public final void run() {
                if (!isJamReportDue()) {
                    return;
                }
                sendGpsEvent();
            }
        };
        this.pollTimer.schedule(this.pollTask, 0L, 125000L);
    }

    /**
     * Cancels whichever of task and timer exists and clears both references.
     */
    public final void stopPolling() {
        if (this.pollTask != null) {
            this.pollTask.cancel();
            this.pollTask = null;
        }
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer = null;
        }
    }

    /**
     * Appends by building a new array, so paint, which reads points under the same lock, sees
     * either the old or the new array. With 2 existing and 3 new points the result holds 5, old
     * ones first.
     */
    public final void addPoints(final TileRecord[] pts) {
        synchronized (this) {
            final TileRecord[] previous = this.points;
            this.points = new TileRecord[previous.length + pts.length];
            System.arraycopy(previous, 0, this.points, 0, previous.length);
            System.arraycopy(pts, 0, this.points, previous.length, pts.length);
        }
        this.screen.repaint();
    }

    /**
     * Replaces the array rather than emptying it, under the lock.
     */
    public final void clearMarkers() {
        synchronized (this) {
            this.points = new TileRecord[0];
        }
        this.screen.repaint();
    }

    /**
     * Until a map has been applied it fills the view with white and returns false. Otherwise it
     * draws either the overview or, in order, tiles, traffic overlay, location arrow, zoom box,
     * markers and crosshair, then updates progress. Holding the lock for the whole frame keeps
     * tile callbacks and scrolling from changing the grids mid-draw.
     */
    public final boolean paint(final Graphics graphics) {
        synchronized (this) {
            if (this.mapLoaded) {
                if (this.overview) {
                    this.mapView.paint(graphics);
                    // In the overview, progress reads 0 until the view has loaded, then 100 once.
                    // Clearing reportOverviewProgress stops further reports.
                    if (this.reportOverviewProgress) {
                        if (!this.mapView.hasTileData()) {
                            this.screen.setProgress(0);
                        } else {
                            this.screen.setProgress(100);
                            this.reportOverviewProgress = false;
                        }
                    }
                    return true;
                }
                // Screen position of the first tile: with viewY 300 and firstRow 2 the row starts
                // at 256 - 300 = -44, partly above the screen.
                int tileY = (this.firstRow << 7) - this.viewY;
                final int startX = (this.firstColumn << 7) - this.viewX;
                for (int row = this.firstRow; row <= this.lastRow; row++) {
                    int tileX = startX;
                    for (int column = this.firstColumn; column <= this.lastColumn; column++) {
                        graphics.drawImage(this.tileGrid.get(row, column), tileX, tileY, 0);
                        Image overlay;
                        // Overlay tiles are drawn on top only in overlay mode 0; in mode 1 they
                        // already took the base tile's place. A null cell is still awaited and
                        // emptyTile marks a blank overlay, so neither is drawn.
                        if (this.trafficVisible && TileCache.optimalMemory == 0
                                && (overlay = this.overlayGrid.get(row, column)) != null
                                && overlay != MapController.emptyTile) {
                            graphics.drawImage(overlay, tileX, tileY, 0);
                        }
                        tileX += 128;
                    }
                    tileY += 128;
                }
                // The cast happens before the shift, so the full map coordinate must fit in an
                // int. The marker is drawn only when it lies strictly inside the viewport.
                if (this.gpsX != -1L && this.gpsY != -1L) {
                    final int markerX = (int) this.gpsX >> this.getZoomShift();
                    final int markerY = (int) this.gpsY >> this.getZoomShift();
                    if (markerX > this.viewX
                            && markerX < this.viewX + this.viewWidth
                            && markerY > this.viewY
                            && markerY < this.viewY + this.viewHeight) {
                        final int screenX = markerX - this.viewX;
                        final int screenY = markerY - this.viewY;
                        graphics.setColor(this.gpsColor);
                        graphics.fillTriangle(screenX + this.arrowTipX, screenY + this.arrowTipY,
                                screenX + this.arrowLeftX, screenY + this.arrowLeftY,
                                screenX + this.arrowRightX, screenY + this.arrowRightY);
                        // The HCENTER | VCENTER anchor centres the icon on its offset point, which
                        // lies half an arrow length behind the tip.
                        graphics.drawImage(this.gpsIcon, screenX + this.iconOffsetX, screenY
                                + this.iconOffsetY, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.setColor(255, 255, 255);
                        graphics.drawLine(screenX + this.arrowTipX, screenY + this.arrowTipY,
                                screenX + this.arrowLeftX, screenY + this.arrowLeftY);
                        graphics.drawLine(screenX + this.arrowRightX, screenY + this.arrowRightY,
                                screenX + this.arrowLeftX, screenY + this.arrowLeftY);
                        graphics.drawLine(screenX + this.arrowRightX, screenY + this.arrowRightY,
                                screenX + this.arrowTipX, screenY + this.arrowTipY);
                    }
                }
                // The zoom box is in screen pixels, not level pixels.
                if (this.zooming) {
                    graphics.setColor(0, 0, 0);
                    graphics.drawRect(this.zoomBoxX, this.zoomBoxY, this.zoomBoxWidth, this.zoomBoxHeight);
                }
                // When the search point is under the crosshair, paintPoints is told a match
                // already exists so no POI gets selected, and the point's info is shown once; when
                // it leaves, the info is cleared unless a POI took the selection.
                if (this.selectedPoint != null) {
                    final int pointX = this.selectedPoint.x >> this.getZoomShift();
                    final int pointY = this.selectedPoint.y >> this.getZoomShift();
                    if (pointX > this.viewX && pointX < this.viewX + this.viewWidth
                            && pointY > this.viewY
                            && pointY < this.viewY + this.viewHeight) {
                        final int centerX = this.viewX + this.halfViewWidth;
                        final int centerY = this.viewY + this.halfViewHeight;
                        if (pointX > centerX - this.hitHalfWidth
                                && pointX < centerX + 3 * this.hitHalfWidth
                                && pointY > centerY - this.hitHalfHeight
                                && pointY < centerY + this.hitBottom) {
                            this.paintPoints(true, graphics);
                            graphics.drawImage(this.pointSearchImage, pointX
                                    - this.viewX, pointY - this.viewY, Graphics.BOTTOM | Graphics.RIGHT);
                            if (!this.selectedPoint.highlighted) {
                                this.selectedPoint.highlighted = true;
                                this.screen.showPointInfo(this.selectedPoint);
                            }
                        } else {
                            final boolean highlighted = this.paintPoints(false, graphics);
                            graphics.drawImage(this.pointSearchImage, pointX
                                    - this.viewX, pointY - this.viewY, Graphics.BOTTOM | Graphics.RIGHT);
                            if (this.selectedPoint.highlighted) {
                                this.selectedPoint.highlighted = false;
                                if (!highlighted) {
                                    this.screen.showPointInfo(null);
                                }
                            }
                        }
                    } else {
                        this.paintPoints(false, graphics);
                    }
                } else {
                    this.paintPoints(false, graphics);
                }
                // A 7-pixel cross marks the viewport centre, the point the hit tests measure from.
                graphics.setColor(0);
                graphics.drawLine(this.halfViewWidth - 3, this.halfViewHeight, this.halfViewWidth + 3, this.halfViewHeight);
                graphics.drawLine(this.halfViewWidth, this.halfViewHeight - 3, this.halfViewWidth, this.halfViewHeight + 3);
                // While loading, progress is pushed only when the percentage changed;
                // progressDirty then pushes 100 once after loading completes.
                if (this.loadPercent != 100) {
                    if (this.prevPercent != this.loadPercent) {
                        this.screen.setProgress(this.loadPercent);
                    }
                    this.progressDirty = true;
                } else if (this.progressDirty) {
                    this.progressDirty = false;
                    this.screen.setProgress(this.loadPercent);
                }
                return true;
            }
        }
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
        return false;
    }

    /**
     * Draws the POI markers; returns true when one of them lies under the cursor.
     */
    private boolean paintPoints(boolean found, final Graphics graphics) {
        if (this.points.length != 0) {
            final int centerX = this.viewX + this.halfViewWidth;
            final int centerY = this.viewY + this.halfViewHeight;
            for (int index = 0; index < this.points.length; ++index) {
                final int pointX = this.points[index].x >> this.getZoomShift();
                final int pointY = this.points[index].y >> this.getZoomShift();
                // Points of other maps are skipped; coordinates are full-resolution and shifted to
                // the current level.
                if (this.points[index].mapId == this.getMapId()) {
                    if (pointX > this.viewX
                            && pointX < this.viewX + this.viewWidth
                            && pointY > this.viewY
                            && pointY < this.viewY + this.viewHeight) {
                        // Markers are drawn with anchor BOTTOM | RIGHT, so the icon lies up
                        // and to the left of its point. The hit test accepts points from half an
                        // icon before the crosshair to one and a half icons after it. For a 16x16
                        // icon, pointX must lie in (centerX - 8, centerX + 24). Only the first
                        // marker found is selected.
                        if (pointX > centerX - this.hitHalfWidth
                                && pointX < centerX + 3 * this.hitHalfWidth
                                && pointY > centerY - this.hitHalfHeight
                                && pointY < centerY + this.hitBottom && !found) {
                            graphics.drawImage(this.pointSelImage, pointX
                                    - this.viewX, pointY - this.viewY, Graphics.BOTTOM | Graphics.RIGHT);
                            found = true;
                            if (!this.points[index].highlighted) {
                                this.points[index].highlighted = true;
                                this.screen.showPointInfo(this.points[index]);
                            }
                        } else {
                            graphics.drawImage(this.pointImage, pointX - this.viewX, pointY - this.viewY, Graphics.BOTTOM | Graphics.RIGHT);
                            if (this.points[index].highlighted) {
                                this.points[index].highlighted = false;
                                // The info is cleared only when no point earlier in this pass took
                                // the selection.
                                if (!found) {
                                    this.screen.showPointInfo(null);
                                }
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Keeps viewX in 0 to maxViewX and viewY in 0 to maxViewY, so computeScrollLimits must have
     * set the limits for the current level first.
     */
    private void clampView() {
        if (this.viewX < 0) {
            this.viewX = 0;
        } else if (this.viewX > this.maxViewX) {
            this.viewX = this.maxViewX;
        }
        if (this.viewY < 0) {
            this.viewY = 0;
        } else if (this.viewY > this.maxViewY) {
            this.viewY = this.maxViewY;
        }
    }

    /**
     * Keeps the zoom box inside the screen horizontally and between the top and bottom bars: with
     * height 320, bottom bar 20 and box height 160, zoomBoxY is capped at 320 - 20 - 160 - 1 =
     * 139.
     */
    private void clampZoomBox() {
        if (this.zoomBoxX < 0) {
            this.zoomBoxX = 0;
        } else if (this.zoomBoxX + this.zoomBoxWidth > this.viewWidth - 1) {
            this.zoomBoxX = this.viewWidth - this.zoomBoxWidth - 1;
        }
        if (this.zoomBoxY < MapCanvas.topBarHeight) {
            this.zoomBoxY = MapCanvas.topBarHeight;
        } else if (this.zoomBoxY + this.zoomBoxHeight > this.viewHeight
                - MapCanvas.bottomBarHeight - 1) {
            this.zoomBoxY = this.viewHeight - MapCanvas.bottomBarHeight - this.zoomBoxHeight - 1;
        }
    }

    /**
     * Sets scrollStep, the distance to move this frame. Time since the press is counted in 64 ms
     * units; during the first 5 units only the first frame after a press moves, by fastStart,
     * since scrollTarget equals scrollAccum after that. Later the total distance becomes units
     * times speed, the speed rising by rampStep per unit up to fastMax.
     */
    private void stepScrollWithAcceleration() {
        this.scrollNow = this.lastReleasedKeys != 0 ? this.lastReleaseTime
                : this.lastPressedKeys != 0 ? System.currentTimeMillis() : 0L;
        // Example: a key held 640 ms gives 10 units, minus 4 is 6; speed 5 + 6 = 11; target 66, so
        // after the first 5-pixel step this frame moves 61.
        this.scrollDelta = this.scrollNow - this.lastPressTime >>> 6;
        if (this.scrollDelta < 5L) {
            if (this.scrollTarget == 0) {
                this.scrollTarget = this.fastStart;
            }
        } else {
            this.scrollDelta -= 4L;
            this.currentSpeed = (int) (this.fastStart + this.scrollDelta
                    * this.rampStep);
            if (this.currentSpeed > this.fastMax) {
                this.currentSpeed = this.fastMax;
            }
            this.scrollTarget = (int) this.scrollDelta * this.currentSpeed;
        }
        this.scrollStep = this.scrollTarget - this.scrollAccum;
        // The step is added to the running total only while a key is held or a release has arrived
        // since the snapshot, and the next frame's target is measured from that total.
        synchronized (this.scrollLock) {
            if (this.pressedKeys != 0 || this.releasedKeys != 0) {
                this.scrollAccum += this.scrollStep;
            }
        }
    }

    /**
     * Same curve using slowStart and slowMax. Used in the overview, where the step is handed to the
     * view.
     */
    private void stepScrollWithLimit() {
        this.scrollNow = this.lastReleasedKeys != 0 ? this.lastReleaseTime
                : this.lastPressedKeys != 0 ? System.currentTimeMillis() : 0L;
        // Example: held 640 ms gives 6 units after the offset; speed 3 + 6 = 9 is capped at
        // slowMax 5, so the target is 30.
        this.scrollDelta = this.scrollNow - this.lastPressTime >>> 6;
        if (this.scrollDelta < 5L) {
            if (this.scrollTarget == 0) {
                this.scrollTarget = this.slowStart;
            }
        } else {
            this.scrollDelta -= 4L;
            this.currentSpeed = (int) (this.slowStart + this.scrollDelta
                    * this.rampStep);
            if (this.currentSpeed > this.slowMax) {
                this.currentSpeed = this.slowMax;
            }
            this.scrollTarget = (int) this.scrollDelta * this.currentSpeed;
        }
        this.scrollStep = this.scrollTarget - this.scrollAccum;
        synchronized (this.scrollLock) {
            if (this.pressedKeys != 0 || this.releasedKeys != 0) {
                this.scrollAccum += this.scrollStep;
            }
        }
    }

    /**
     * Moves the zoom box with no acceleration: after the first 320 ms the target grows by flatStep
     * per 64 ms unit, so held 640 ms gives 6 * 3 = 18. It also flags a redraw.
     */
    private void stepScrollLinear() {
        this.scrollNow = this.lastReleasedKeys != 0 ? this.lastReleaseTime
                : this.lastPressedKeys != 0 ? System.currentTimeMillis() : 0L;
        this.scrollDelta = this.scrollNow - this.lastPressTime >>> 6;
        if (this.scrollDelta < 5L) {
            if (this.scrollTarget == 0) {
                this.scrollTarget = this.flatStep;
            }
        } else {
            this.scrollDelta -= 4L;
            this.scrollTarget = (int) this.scrollDelta * this.flatStep;
            if (this.scrollTarget < 0) {
                this.scrollTarget = 0;
            }
        }
        this.scrollStep = this.scrollTarget - this.scrollAccum;
        MapCanvas.needsRedraw = true;
        synchronized (this.scrollLock) {
            if (this.pressedKeys != 0 || this.releasedKeys != 0) {
                this.scrollAccum += this.scrollStep;
            }
        }
    }

    /**
     * True while a scroll key is held or a release has not yet been consumed by applyScrollKeys.
     */
    public final boolean isScrolling() {
        synchronized (this.scrollLock) {
            return this.pressedKeys != 0 || this.releasedKeys != 0;
        }
    }

    /**
     * Called per frame. It snapshots the key state under scrollLock and clears the release bits,
     * then moves the overview cursor, the zoom box or the view, depending on mode. Bits are 1
     * left, 2 right, 4 up and 8 down; left wins over right and up over down when both are set.
     */
    public final void applyScrollKeys() {
        synchronized (this.scrollLock) {
            if (this.pressedKeys == 0 && this.releasedKeys == 0) {
                return;
            }
            this.lastPressedKeys = this.pressedKeys;
            this.lastReleasedKeys = this.releasedKeys;
            // Starting from the running total makes scrollStep the difference between the new
            // target and the distance already moved.
            this.scrollTarget = this.scrollAccum;
            this.lastPressTime = this.pressTime;
            this.lastReleaseTime = this.releaseTime;
            this.releasedKeys = 0;
        }
        if (this.overview) {
            this.stepScrollWithLimit();
            this.mapView.moveCursor(this.scrollStep, this.lastPressedKeys, this.lastReleasedKeys);
        } else if (this.zooming) {
            this.stepScrollLinear();
            synchronized (this) {
                boolean moved = false;
                if ((this.lastPressedKeys & 1) != 0
                        || (this.lastReleasedKeys & 1) != 0) {
                    this.zoomBoxX -= this.scrollStep;
                    MapCanvas.needsRedraw = true;
                    moved = true;
                } else if ((this.lastPressedKeys & 2) != 0
                        || (this.lastReleasedKeys & 2) != 0) {
                    this.zoomBoxX += this.scrollStep;
                    MapCanvas.needsRedraw = true;
                    moved = true;
                }
                if ((this.lastPressedKeys & 4) != 0
                        || (this.lastReleasedKeys & 4) != 0) {
                    this.zoomBoxY -= this.scrollStep;
                    MapCanvas.needsRedraw = true;
                    moved = true;
                } else if ((this.lastPressedKeys & 8) != 0
                        || (this.lastReleasedKeys & 8) != 0) {
                    this.zoomBoxY += this.scrollStep;
                    MapCanvas.needsRedraw = true;
                    moved = true;
                }
                // zooming is checked again under the lock, since onZoomAnimationEnd may have ended
                // zoom selection after the check above.
                if (!this.zooming) {
                    return;
                }
                this.clampZoomBox();
                // Moving the box restarts the delay, so the zoom applies only once the box has
                // rested for zoomDelay ms.
                if (moved) {
                    this.cancelZoomTask();
                    this.scheduleZoomTask();
                }
            }
        } else {
            this.stepScrollWithAcceleration();
            synchronized (this) {
                if ((this.lastPressedKeys & 1) != 0
                        || (this.lastReleasedKeys & 1) != 0) {
                    this.viewX -= this.scrollStep;
                    MapCanvas.needsRedraw = true;
                } else if ((this.lastPressedKeys & 2) != 0
                        || (this.lastReleasedKeys & 2) != 0) {
                    this.viewX += this.scrollStep;
                    MapCanvas.needsRedraw = true;
                }
                if ((this.lastPressedKeys & 4) != 0
                        || (this.lastReleasedKeys & 4) != 0) {
                    this.viewY -= this.scrollStep;
                    MapCanvas.needsRedraw = true;
                } else if ((this.lastPressedKeys & 8) != 0
                        || (this.lastReleasedKeys & 8) != 0) {
                    this.viewY += this.scrollStep;
                    MapCanvas.needsRedraw = true;
                }
                // Each scroll clamps, recomputes the visible range and loads newly exposed cells;
                // cells still in range keep their images.
                this.clampView();
                this.computeTileRange();
                this.loadTiles();
            }
        }
    }

    /**
     * zoom is a shift; on success only the index changes, and limits and tile range are not
     * recomputed here.
     */
    private boolean selectLevel(final int zoom) {
        final int index;
        if ((index = this.indexOfZoomShift(zoom)) == -1) {
            return false;
        }
        this.selectedIndex = index;
        return true;
    }

    /**
     * Sets the index directly, with no bounds check and no view refresh.
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * Order matters: the limits depend on the level, clamping on the limits, the range on the
     * clamped view and loadTiles on the range. computeScrollLimits also resets the cached range,
     * so every visible cell is re-examined.
     */
    private void refreshView() {
        this.computeScrollLimits();
        this.clampView();
        this.computeTileRange();
        this.loadTiles();
    }

    /**
     * zoom is a level shift. An unknown shift returns false and changes nothing.
     */
    public final boolean moveTo(final int zoom, final long x, final long y) {
        synchronized (this) {
            if (!this.selectLevel(zoom)) {
                return false;
            }
            this.centerViewOn(x, y);
            this.refreshView();
        }
        this.screen.repaint();
        return true;
    }

    /**
     * Turns the viewport centre back into full-resolution map coordinates: viewX 904, width 240
     * and shift 2 give (904 + 120) << 2 = 4096.
     */
    public final TileRecord getCenter() {
        final TileRecord point;
        synchronized (this) {
            point = new TileRecord();
            final int shift = this.getZoomShift();
            point.x = this.viewX + (this.viewWidth >> 1) << shift;
            point.y = this.viewY + (this.viewHeight >> 1) << shift;
        }
        return point;
    }

    /**
     * Top-left corner in full-resolution map coordinates; it reads levels, so a map must have been
     * applied.
     */
    public final TileRecord getViewOriginOnMap() {
        final TileRecord point = new TileRecord();
        point.x = this.viewX << this.levels[this.selectedIndex].shift;
        point.y = this.viewY << this.levels[this.selectedIndex].shift;
        return point;
    }

    /**
     * Top-left corner in level pixels.
     */
    public final TileRecord getViewOrigin() {
        final TileRecord point = new TileRecord();
        point.x = this.viewX;
        point.y = this.viewY;
        return point;
    }

    /**
     * Like centerViewOn, but puts the point at the top-left corner; a coordinate more than 100
     * past the map's size falls back to the map's middle. Nothing is clamped or reloaded here.
     */
    public final void setViewPosition(final long x, final long y) {
        long targetX = x;
        long targetY = y;
        final int shift = this.getZoomShift();
        if (x > this.currentMap.width + 100L) {
            targetX = (int) (this.currentMap.width >>> 1);
        }
        if (y > this.currentMap.height + 100L) {
            targetY = (int) (this.currentMap.height >>> 1);
        }
        this.viewX = (int) (targetX >> shift);
        this.viewY = (int) (targetY >> shift);
    }

    /**
     * Puts the given full-resolution point at the viewport centre: x 4096, shift 2 and width 240
     * give viewX 1024 - 120 = 904. A coordinate more than 100 past the map's size is replaced by
     * the map's middle. The result may lie outside the scroll limits until clampView runs.
     */
    private void centerViewOn(final long x, final long y) {
        long targetX = x;
        long targetY = y;
        final int shift = this.getZoomShift();
        if (x > this.currentMap.width + 100L) {
            targetX = (int) (this.currentMap.width >>> 1);
        }
        if (y > this.currentMap.height + 100L) {
            targetY = (int) (this.currentMap.height >>> 1);
        }
        this.viewX = (int) ((targetX >> shift) - (this.viewWidth >> 1));
        this.viewY = (int) ((targetY >> shift) - (this.viewHeight >> 1));
    }

    /**
     * Tiles are reloaded only when the view actually moved.
     */
    private void scrollTo(final int x, final int y) {
        synchronized (this) {
            final int previousX = this.viewX;
            final int previousY = this.viewY;
            this.centerViewOn((long) x, (long) y);
            if (previousX != this.viewX || previousY != this.viewY) {
                this.clampView();
                this.computeTileRange();
                this.loadTiles();
            }
        }
        this.screen.repaint();
    }

    /**
     * When on, each GPS reading centres the view, switching maps if needed.
     */
    public final void setTracking(final boolean follow) {
        this.followGps = follow;
    }

    public final boolean isFollowGps() {
        return this.followGps;
    }

    /**
     * Removes the marker; the last latitude and longitude stay stored.
     */
    public final void clearGpsFix() {
        synchronized (this) {
            this.gpsX = -1L;
            this.gpsY = -1L;
        }
        MapCanvas.needsRedraw = true;
        this.screen.repaint();
    }

    /**
     * Any running source is stopped first; the scanner is created without a device address.
     */
    public final void searchDevices(final MapCanvas canvas) {
        this.stopLocationTracking();
        this.locationSource = new BluetoothScanner(this, canvas, null);
        this.locationSource.start();
    }

    /**
     * Same as searchDevices, but the scanner gets the given device address.
     */
    public final void connectGps(final String deviceAddress, final MapCanvas canvas) {
        this.stopLocationTracking();
        this.locationSource = new BluetoothScanner(this, canvas, deviceAddress);
        this.locationSource.start();
    }

    /**
     * Cancels and closes the source and clears the position; locationSource ends null in every
     * case.
     */
    public final void stopLocationTracking() {
        if (this.locationSource != null) {
            this.locationSource.cancel();
            this.locationSource.close();
            synchronized (this) {
                this.gpsX = -1L;
                this.gpsY = -1L;
            }
        }
        this.locationSource = null;
    }

    /**
     * Does nothing without a source.
     */
    public final void selectDevice(final int deviceIndex) {
        if (this.locationSource != null) {
            this.locationSource.cancel();
            this.locationSource.selectDevice(deviceIndex);
        }
    }

    /**
     * Returns early when already at the initial colour, so onLocationLost is signalled once per
     * loss; a later reading sets another colour and signals onLocationFound.
     */
    public final void resetGpsColor() {
        if (this.gpsColor == 14605275) {
            return;
        }
        synchronized (this) {
            this.gpsColor = 14605275;
        }
        MapCanvas.needsRedraw = true;
        this.screen.repaint();
        this.screen.onLocationLost();
    }

    /**
     * Recomputes the direction arrow vertices for the given bearing in degrees.
     */
    private void updateArrow(final double bearing) {
        // bearing - 90 turns a bearing measured clockwise from up into a screen angle from the x
        // axis with y pointing down: bearing 0 gives -90 degrees and tip (0, -20), straight up.
        // The back vertices sit 30 degrees either side of the opposite direction, here (10, 17)
        // and (-10, 17).
        final double tipAngle = bearing - 90.0;
        final double leftAngle = 180.0 + tipAngle - 30.0;
        final double rightAngle = 180.0 + tipAngle + 30.0;
        this.arrowTipX = (int) (MapController.arrowLength * Math.cos(Math
                .toRadians(tipAngle)));
        this.arrowTipY = (int) (MapController.arrowLength * Math.sin(Math
                .toRadians(tipAngle)));
        this.arrowLeftX = (int) (MapController.arrowLength * Math.cos(Math
                .toRadians(leftAngle)));
        this.arrowLeftY = (int) (MapController.arrowLength * Math.sin(Math
                .toRadians(leftAngle)));
        this.arrowRightX = (int) (MapController.arrowLength * Math.cos(Math
                .toRadians(rightAngle)));
        this.arrowRightY = (int) (MapController.arrowLength * Math.sin(Math
                .toRadians(rightAngle)));
        // arrowLength / 2 is integer division, 10 for length 20.
        this.iconOffsetX = (int) (MapController.arrowLength / 2 * Math
                .cos(Math.toRadians(tipAngle + 180.0)));
        this.iconOffsetY = (int) (MapController.arrowLength / 2 * Math
                .sin(Math.toRadians(tipAngle + 180.0)));
    }

    /**
     * Calibrates the projection from the three reference points of a map
     * (the current map when null).
     */
    private void initProjection(final TrackState map) {
        // A given map overrides the current one; centerOnGps uses this to test other maps, and geo
        // is replaced on every call.
        TrackState source;
        if (map != null) {
            source = map;
        } else {
            source = this.currentMap;
        }
        this.geo = new UtmProjector();
        final UtmPoint first = new UtmPoint();
        this.geo.toUtm(source.geoX1, source.geoY1, first);
        final UtmPoint second = new UtmPoint();
        this.geo.toUtm(source.geoX2, source.geoY2, second);
        final UtmPoint third = new UtmPoint();
        this.geo.toUtm(source.geoX3, source.geoY3, third);
        final long[] pixelX = new long[3];
        pixelX[0] = source.pixelX1;
        pixelX[1] = source.pixelX2;
        pixelX[2] = source.pixelX3;
        final long[] pixelY = new long[3];
        pixelY[0] = source.pixelY1;
        pixelY[1] = source.pixelY2;
        pixelY[2] = source.pixelY3;
        final double[] utmX = new double[3];
        final double[] utmY = new double[3];
        utmX[0] = first.easting;
        utmY[0] = first.northing;
        utmX[1] = second.easting;
        utmY[1] = second.northing;
        utmX[2] = third.easting;
        utmY[2] = third.northing;
        // The three pixel and UTM pairs calibrate the mapping that project applies to later
        // readings.
        this.geo.calibrate(pixelX, pixelY, utmX, utmY);
    }

    /**
     * Position strings are fixed-width degrees and minutes: latitude has two degree digits, two
     * minute digits, one separator and four fraction digits; longitude has three degree digits.
     * Any parse error drops the reading.
     */
    public final void onGpsFixReceived(final String latitude, final String longitude, final String bearing, final String speed) {
        int latDegrees;
        int latMinutes;
        int latFraction;
        int lonDegrees;
        int lonMinutes;
        int lonFraction;
        try {
            latDegrees = Integer.parseInt(latitude.substring(0, 2));
            latMinutes = Integer.parseInt(latitude.substring(2, 4));
            latFraction = Integer.parseInt(latitude.substring(5, 9));
            lonDegrees = Integer.parseInt(longitude.substring(0, 3));
            lonMinutes = Integer.parseInt(longitude.substring(3, 5));
            lonFraction = Integer.parseInt(longitude.substring(6, 10));
        } catch (Exception e) {
            return;
        }
        double bearingValue;
        double speedValue;
        try {
            bearingValue = Double.parseDouble(bearing);
            speedValue = Double.parseDouble(speed);
        } catch (Exception e) {
            return;
        }
        // The fraction digits are ten-thousandths of a minute, hence 600000: 55 degrees, 45
        // minutes and fraction 1234 give 55 + 0.75 + 0.0020567 = 55.7520567.
        this.lat = latDegrees + latMinutes / 60.0 + latFraction / 600000.0;
        this.lon = lonDegrees + lonMinutes / 60.0 + lonFraction / 600000.0;
        TilePoint point;
        // A null projection leaves the reading ignored.
        if ((point = this.geo.project(this.lon, this.lat)) != null) {
            final long previousX = this.gpsX;
            final long previousY = this.gpsY;
            // The previous values are read before the lock, to decide afterwards whether the
            // location was just found.
            final int previousColor = this.gpsColor;
            synchronized (this) {
                this.gpsX = point.x;
                this.gpsLat = this.lat;
                this.gpsY = point.y;
                this.gpsLon = this.lon;
                this.gpsColor = 0xFF0000;
                // Speed and bearing are kept only above 3; at lower speeds the arrow keeps its
                // last direction.
                if (speedValue > 3.0) {
                    this.gpsSpeed = speedValue;
                    this.gpsBearing = bearingValue;
                    this.updateArrow(bearingValue);
                }
                // Moving more than 500, by UtmProjector.distance, from the last sent position
                // posts a report at once, without the touch or track-area checks.
                if (UtmProjector.distance(this.lastLat, this.lastLon, this.gpsLat,
                        this.gpsLon) > 500.0) {
                    this.sendGpsEvent();
                }
            }
            // onLocationFound fires when there was no position before or the marker still had the
            // initial colour.
            if (previousX == -1L || previousY == -1L
                    || previousColor == 14605275) {
                this.screen.onLocationFound();
            }
            if (this.followGps) {
                this.centerOnGps();
            }
            MapCanvas.needsRedraw = true;
            this.screen.repaint();
        }
    }

    /**
     * Switches to a map containing the position if needed and centers the view on it.
     */
    public final boolean centerOnGps() {
        // When the position lies outside the current map, each map is tried in list order and the
        // first containing it is selected. initProjection replaces geo on every attempt, so the
        // current map's projection is set again after the search.
        if (this.followGps && (this.gpsX < 0L || this.gpsY < 0L
                || this.gpsX > this.currentMap.width
                || this.gpsY > this.currentMap.height)) {
            for (int index = 0; index < this.maps.size(); ++index) {
                final TrackState map = (TrackState) this.maps.elementAt(index);
                this.initProjection(map);
                final TilePoint point;
                if ((point = this.geo.project(this.lon, this.lat)) != null && point.x >= 0L
                        && point.y >= 0L && point.x <= map.width && point.y <= map.height) {
                    // selectMap runs applyMap, which recalibrates geo for the chosen map before
                    // initProjection(null) below sets it once more.
                    if (this.getMapId() != map.id) {
                        this.selectMap(map.id);
                    }
                    break;
                }
            }
            this.initProjection(null);
        }
        // Centres on the position, in map coordinates as scrollTo takes them. Returns false when
        // there is no fix or it lies outside the current map.
        if (this.gpsX != -1L && this.gpsY != -1L
                && this.gpsX < this.currentMap.width && this.gpsY < this.currentMap.height) {
            this.scrollTo((int) this.gpsX, (int) this.gpsY);
            return true;
        }
        return false;
    }

    /**
     * Tests against the current visible range, not the recorded range the tile callbacks use.
     */
    public final boolean isTileCurrent(final int level, final long row, final long column) {
        synchronized (this) {
            if (level != this.selectedIndex) {
                return false;
            }
            if (row < this.firstRow || row > this.lastRow || column < this.firstColumn || column > this.lastColumn) {
                return false;
            }
            return true;
        }
    }

    /**
     * Sets direction bits under scrollLock. A game action that came from the numeric key of the
     * same direction is ignored. Each press resets the running distance and pressTime, so
     * acceleration starts over.
     */
    public final void onKeyPressed(final int action, final int keyCode) {
        if (this.currentMap == null) {
            return;
        }
        synchronized (this.scrollLock) {
            switch (action) {
                case Canvas.UP: {
                    if (keyCode != Canvas.KEY_NUM2) {
                        this.pressedKeys |= 0x4;
                        this.scrollAccum = 0;
                    }
                    break;
                }
                case Canvas.LEFT: {
                    if (keyCode != Canvas.KEY_NUM4) {
                        this.pressedKeys |= 0x1;
                        this.scrollAccum = 0;
                    }
                    break;
                }
                case Canvas.RIGHT: {
                    if (keyCode != Canvas.KEY_NUM6) {
                        this.pressedKeys |= 0x2;
                        this.scrollAccum = 0;
                    }
                    break;
                }
                case Canvas.DOWN: {
                    if (keyCode != Canvas.KEY_NUM8) {
                        this.pressedKeys |= 0x8;
                        this.scrollAccum = 0;
                    }
                    break;
                }
                default: {
                    return;
                }
            }
            if (this.pressedKeys != 0) {
                this.pressTime = System.currentTimeMillis();
            }
        }
    }

    public final void onKeyReleased(final int action, final int keyCode) {
        if (this.currentMap == null) {
            return;
        }
        synchronized (this.scrollLock) {
            // A release with no key held is ignored.
            if (this.pressedKeys == 0) {
                return;
            }
            switch (action) {
                case Canvas.UP: {
                    if (keyCode != Canvas.KEY_NUM2) {
                        this.releasedKeys |= 0x4;
                        // -5, -2, -3 and -9 are the complements of bits 4, 1, 2 and 8.
                        this.pressedKeys &= -5;
                    }
                    break;
                }
                case Canvas.LEFT: {
                    if (keyCode != Canvas.KEY_NUM4) {
                        this.releasedKeys |= 0x1;
                        this.pressedKeys &= -2;
                    }
                    break;
                }
                case Canvas.RIGHT: {
                    if (keyCode != Canvas.KEY_NUM6) {
                        this.releasedKeys |= 0x2;
                        this.pressedKeys &= -3;
                    }
                    break;
                }
                case Canvas.DOWN: {
                    if (keyCode != Canvas.KEY_NUM8) {
                        this.releasedKeys |= 0x8;
                        this.pressedKeys &= -9;
                    }
                    break;
                }
                default: {
                    return;
                }
            }
            if (this.releasedKeys != 0) {
                this.releaseTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * -128 zooms out and, at the first level with no pending zoom, opens the overview; 16 selects
     * in the overview and zooms in otherwise; 64 zooms in either way; 65 selects only in the
     * overview; 66 leaves the overview or otherwise acts like -128.
     */
    public final void onKeyAction(final int action) {
        if (this.currentMap == null) {
            return;
        }
        switch (action) {
            case -128: {
                if (!this.overview) {
                    if (!this.zoomOut()) {
                        this.setOverview(true);
                    }
                } else {
                    this.mapView.zoomOut();
                }
                return;
            }
            case 16: {
                if (this.overview) {
                    this.mapView.select();
                    return;
                }
                this.zoomIn();
                return;
            }
            case 64: {
                if (!this.overview) {
                    this.zoomIn();
                    return;
                }
                this.mapView.zoomIn();
                return;
            }
            case 65: {
                if (this.overview) {
                    this.mapView.select();
                }
                return;
            }
            case 66: {
                if (this.overview) {
                    // In reserve modes 1 and 2, entering the overview may have cleared grids, so
                    // the range is rebuilt before leaving.
                    if (TileCache.reserveMode == 2 || TileCache.reserveMode == 1) {
                        synchronized (this) {
                            this.computeScrollLimits();
                            this.refreshView();
                        }
                    }
                    this.setOverview(false);
                    return;
                }
                // Outside the overview this behaves like -128: zoom out, or open the view at index 0.
                if (!this.zoomOut()) {
                    this.setOverview(true);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Applies the zoom selected with the zoom box once its delay has passed.
     */
    public final void onZoomAnimationEnd(final ZoomTask task) {
        synchronized (this) {
            // A task cancelled after it fired returns here without effect.
            if (task.cancelled) {
                return;
            }
            if (this.zoomSteps != 0) {
                final SortKeyItem current = (SortKeyItem) this.currentMap.levels
                        .elementAt(this.selectedIndex);
                final SortKeyItem target = (SortKeyItem) this.currentMap.levels
                        .elementAt(this.selectedIndex + this.zoomSteps);
                this.selectedIndex += this.zoomSteps;
                // Centres the new view on the box centre scaled by the shift difference: viewX
                // 100, box at x 60 and 120 wide, difference 1 gives (100 + 60 + 60) << 1 = 440,
                // minus 120 = 320.
                this.viewX = (this.viewX + this.zoomBoxX + (this.zoomBoxWidth >>> 1)
                        << current.shift - target.shift)
                        - (this.viewWidth >>> 1);
                this.viewY = (this.viewY + this.zoomBoxY + (this.zoomBoxHeight >>> 1)
                        << current.shift - target.shift)
                        - (this.viewHeight >>> 1);
                this.refreshView();
                this.screen.onZoomChanged();
            }
            // Zoom state is cleared whether or not any steps were pending.
            this.zoomTask.cancel();
            this.zoomTask = null;
            this.zooming = false;
            this.zoomSteps = 0;
            this.zoomBoxX = 0;
            this.zoomBoxY = 0;
        }
        this.screen.repaint();
    }

    /**
     * Box size is the view shifted right by the shift difference between the current and target
     * levels: 240 x 320 with difference 1 gives 120 x 160, with 2 gives 60 x 80. Without shrink
     * the origin moves forward by half the new size; with it, back by half the current size before
     * resizing. On a 240-wide view this keeps the box centred: x goes 0, 60, 90 and back to 60.
     */
    private void updateZoomBox(final boolean shrink) {
        final SortKeyItem current = (SortKeyItem) this.currentMap.levels
                .elementAt(this.selectedIndex);
        final SortKeyItem target = (SortKeyItem) this.currentMap.levels
                .elementAt(this.selectedIndex + this.zoomSteps);
        if (shrink) {
            this.zoomBoxX -= this.zoomBoxWidth >>> 1;
            this.zoomBoxY -= this.zoomBoxHeight >>> 1;
        }
        this.zoomBoxHeight = this.viewHeight >> current.shift - target.shift;
        this.zoomBoxWidth = this.viewWidth >> current.shift - target.shift;
        if (!shrink) {
            this.zoomBoxX += this.zoomBoxWidth >>> 1;
            this.zoomBoxY += this.zoomBoxHeight >>> 1;
        }
        this.screen.repaint();
    }

    /**
     * Returns false only at the first level with no pending zoom steps, which callers take as the
     * cue to open the overview. During zoom selection it removes one pending step; otherwise it
     * drops one level at once, keeping the view centre.
     */
    private boolean zoomOut() {
        if (this.zoomSteps + this.selectedIndex > 0) {
            synchronized (this) {
                if (this.zooming) {
                    --this.zoomSteps;
                    if (this.zoomSteps > 0) {
                        this.updateZoomBox(true);
                        this.cancelZoomTask();
                        this.scheduleZoomTask();
                    } else {
                        // Removing the last pending step ends zoom selection without changing the
                        // level.
                        this.cancelZoomTask();
                        this.zoomSteps = 0;
                        this.zooming = false;
                        this.zoomBoxX = 0;
                        this.zoomBoxY = 0;
                    }
                } else {
                    final SortKeyItem current = (SortKeyItem) this.currentMap.levels
                            .elementAt(this.selectedIndex);
                    --this.selectedIndex;
                    final SortKeyItem target = (SortKeyItem) this.currentMap.levels
                            .elementAt(this.selectedIndex);
                    // Example: viewX 400, half width 120 and shift difference 1 give (520 >> 1) -
                    // 120 = 140; refreshView then clamps it.
                    this.viewX = (this.viewX + (this.viewWidth >>> 1) >> target.shift - current.shift)
                            - (this.viewWidth >>> 1);
                    this.viewY = (this.viewY + (this.viewHeight >>> 1) >> target.shift - current.shift)
                            - (this.viewHeight >>> 1);
                    this.refreshView();
                    this.screen.onZoomChanged();
                }
            }
            this.screen.repaint();
            return true;
        }
        return false;
    }

    /**
     * The cancelled flag also stops a task that already fired, since onZoomAnimationEnd checks it.
     */
    private void cancelZoomTask() {
        if (this.zoomTask != null) {
            this.zoomTask.cancelled = true;
            this.zoomTask.cancel();
            this.zoomTask = null;
        }
    }

    /**
     * Runs once, after zoomDelay ms, on the shared timer.
     */
    private void scheduleZoomTask() {
        this.zoomTask = new ZoomTask(this);
        this.timer.schedule(this.zoomTask, MapController.zoomDelay);
    }

    /**
     * While another level exists beyond the pending ones, adds a pending step, resizes the box and
     * restarts the delay; the level itself changes later in onZoomAnimationEnd. Returns false at
     * the last level.
     */
    private boolean zoomIn() {
        boolean changed = false;
        synchronized (this) {
            if (this.zoomSteps + this.selectedIndex < this.levels.length - 1) {
                this.zooming = true;
                ++this.zoomSteps;
                this.updateZoomBox(false);
                this.cancelZoomTask();
                this.scheduleZoomTask();
                changed = true;
            }
        }
        this.screen.repaint();
        return changed;
    }

    /**
     * Accepts only tiles of the current level inside the range loadTiles last recorded; stale ones
     * return false. The image is taken from the cache rather than passed in, and progress is
     * recomputed in 6-bit fixed point: 3 loaded of 12 gives 192 / 12 = 16, times 100 = 1600,
     * shifted right by 6 = 25.
     */
    public final boolean onTileLoaded(final int level, final int row, final int column) {
        synchronized (this) {
            if (level != this.selectedIndex
                    || this.cachedFirstRow > row
                    || row > this.cachedLastRow
                    || column < this.cachedFirstColumn
                    || column > this.cachedLastColumn) {
                return false;
            }
            if (this.cachedFirstRow <= row && row <= this.cachedLastRow
                    && column >= this.cachedFirstColumn && column <= this.cachedLastColumn) {
                ++this.tilesLoaded;
                final Image image;
                if ((image = this.loader.cache.getTile(level, row, column, this.mapMode)) != null) {
                    this.tileGrid.set(row, column, image);
                }
                this.prevPercent = this.loadPercent;
                this.loadPercent = (this.tilesTotal > 0 ? (this.tilesLoaded << 6)
                        / this.tilesTotal * 100 >>> 6 : 100);
                if (this.loadPercent > 100) {
                    this.loadPercent = 100;
                }
            }
        }
        this.screen.repaint();
        return true;
    }

    /**
     * Delivers an overlay tile's bytes. The range is checked before and after decoding, with the
     * lock released while the image is built, so a view change in between discards the result.
     */
    public final boolean onTileImageLoaded(final int level, final int row, final int column, final byte[] data) {
        synchronized (this) {
            if (level != this.selectedIndex || this.cachedFirstRow > row
                    || row > this.cachedLastRow || column < this.cachedFirstColumn
                    || column > this.cachedLastColumn) {
                return false;
            }
        }
        Image image = null;
        // Data that is the placeholder array itself, compared by reference, is not decoded; the
        // cell gets emptyTile, which paint skips. A decode failure returns false without counting
        // the tile.
        if (MapController.emptyTileBytes != data) {
            try {
                image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                return false;
            }
        }
        synchronized (this) {
            if (level == this.selectedIndex
                    && this.cachedFirstRow <= row
                    && row <= this.cachedLastRow
                    && column >= this.cachedFirstColumn
                    && column <= this.cachedLastColumn) {
                ++this.tilesLoaded;
                if (image != null) {
                    this.overlayGrid.set(row, column, image);
                } else {
                    this.overlayGrid.set(row, column, MapController.emptyTile);
                }
                this.prevPercent = this.loadPercent;
                this.loadPercent = (this.tilesTotal > 0 ? (this.tilesLoaded << 6)
                        / this.tilesTotal * 100 >>> 6 : 100);
                if (this.loadPercent > 100) {
                    this.loadPercent = 100;
                }
            }
        }
        this.screen.repaint();
        return true;
    }
}
