/*
 * Keeps map tiles in two in-memory lists sized from the heap and the screen: tileBytes holds every
 * tile's encoded bytes, and tileImages holds a subset of the same Tile objects whose decoded Image
 * is cached. updateLimits derives byte budgets from the screen's 128-pixel tile grid and total
 * memory, and computeCapacities turns them into list capacities and eviction batch sizes. putTile
 * adds raw tiles, evicting a batch when full, while getTile serves a cached image or decodes the
 * raw bytes, falling back to ImageDecoder when the platform decoder rejects them. Tiles can be
 * saved to and reloaded from a record store tagged with an int key, and time-based evictors drop
 * stale entries. Whenever both locks are held, bytesLock is taken before imageLock.
 */
package yandexmaps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TileCache {
    /**
     * Most tiles tileBytes may hold; computeCapacities adds one slot per decoded image too, since
     * those tiles also live in tileBytes.
     */
    public static int primaryCapacity;
    /**
     * Entries evictRawTiles removes at once: a third of primaryCapacity, at least one.
     */
    public static int primaryEvictBatch;
    /**
     * Half of primaryCapacity, set with the other limits in computeCapacities.
     */
    public static int trimTarget;
    /**
     * Most tiles tileImages may hold, each budgeted at 39000 bytes of decoded image.
     */
    public static int secondaryCapacity;
    /**
     * Entries evictOldestImages removes at once: a third of secondaryCapacity, at least one.
     */
    public static int secondaryEvictBatch;
    /**
     * Every cached tile with its encoded bytes; tileImages holds a subset of these same Tile
     * objects with a decoded image attached.
     */
    private TileList tileBytes = null;
    private TileList tileImages = null;
    /**
     * Whenever both locks are held, bytesLock is taken first and imageLock second; new code must
     * keep this order or two threads can deadlock.
     */
    private Object imageLock = new Object();
    private Object bytesLock = new Object();
    /**
     * Heap size read once by the constructor; updateLimits budgets against it.
     */
    public static long totalMemory;
    /**
     * Fixed byte budget kept apart from tiles; on platform 0 updateLimits raises it by two bytes
     * per screen pixel.
     */
    public static int baseMemory = 400480;
    /**
     * 1 when the map-pixel budget is left out of the free-memory formula, 0 otherwise.
     */
    public static int optimalMemory;
    /**
     * 0 when the budgets fit, 1 or 2 when updateLimits had to drop the surface budget.
     */
    public static int reserveMode;
    /**
     * Screen area between the top and bottom bars, in 33000-byte units rounded up.
     */
    public static int imageLimit;
    public static int platform;
    /**
     * Cleared for good once a fallback decode runs out of memory even after its retry;
     * loadImageBytes then stops using the fallback.
     */
    public static boolean fallbackEnabled = true;
    /**
     * Counts evictRawTiles calls over the life of the process.
     */
    public static int evictionCount = 0;

    static {
        // Runs once when the class loads, so every instance shares one platform code.
        platform = detectPlatform();
    }

    /**
     * MapCanvas screen size and bar heights must already be set, since updateLimits reads them
     * here.
     */
    public TileCache () {
        totalMemory = Runtime.getRuntime().totalMemory();
        updateLimits();
    }

    /**
     * Can run again after a screen change: it recomputes budgets and rebuilds both lists at the
     * new capacities.
     */
    public final void updateLimits() {
        synchronized (this.bytesLock) {
            synchronized (this.imageLock) {
                short w = MapCanvas.screenWidth;
                short h = MapCanvas.screenHeight;
                int extraX = 0;
                if (w % 128 > 0) {
                    extraX++;
                }
                int extraY = 0;
                if (h % 128 > 0) {
                    extraY++;
                }
                // One tile beyond the whole ones plus one for a partial tile: w = 240 gives 1 + 1
                // + 1 = 3, and h = 320 gives 2 + 1 + 1 = 4.
                int tilesX = (w >>> 7) + 1 + extraX;
                int tilesY = (h >>> 7) + 1 + extraY;

                // Each grid tile is budgeted at 33000 bytes, so a 3 by 4 grid gives 396000.
                long tileMemMapPixels = tilesX * tilesY * 33000;
                if (platform == 0) {
                    // Two bytes per pixel, so a 240 by 320 screen adds 153600, for 554080 in all.
                    baseMemory = 400480 + w * h * 2;
                }
                // The net cache gets the same budget as the map pixels.
                long tileMemNetCache = tileMemMapPixels;
                long tileMemSurface = w * (h - MapCanvas.topBarHeight - MapCanvas.bottomBarHeight) * 2;
                // Rounds up: 240 by 280 usable pixels is 134400 bytes, which is 4 units with 2400
                // left over, so imageLimit is 5.
                imageLimit = (int) tileMemSurface / 33000 + ((tileMemSurface % 33000L > 0L) ? 1 : 0);
                optimalMemory = 0;
                reserveMode = 0;
                // When all four budgets exceed totalMemory: if the other three fit, mode 1 drops
                // the surface; otherwise map pixels are dropped with optimalMemory 1, and if base,
                // net cache and surface still exceed memory the surface goes too, as mode 2.
                if (baseMemory + tileMemMapPixels + tileMemNetCache + tileMemSurface > totalMemory) {
                    if (baseMemory + tileMemMapPixels + tileMemNetCache < totalMemory) {
                        reserveMode = 1;
                        tileMemSurface = 0;
                    } else {
                        if (baseMemory + tileMemNetCache + tileMemSurface > totalMemory) {
                            reserveMode = 2;
                            tileMemSurface = 0;
                        }
                        tileMemMapPixels = 0;
                        optimalMemory = 1;
                    }
                }
                // Platform 0 never budgets map pixels, whatever the memory check chose.
                if (platform == 0) {
                    tileMemMapPixels = 0;
                    optimalMemory = 1;
                }
                // The net-cache budget is never subtracted here, and optimalMemory 1 also leaves
                // out map pixels.
                long freeMemory = 0;
                if (optimalMemory == 1) {
                    freeMemory = totalMemory - (baseMemory + tileMemSurface);
                } else if (optimalMemory == 0) {
                    freeMemory = totalMemory - (baseMemory + tileMemMapPixels + tileMemSurface);
                }
                // Clamped so a heap smaller than the budgets yields zero capacities rather than
                // negative ones.
                if (freeMemory < 0) {
                    freeMemory = 0;
                }
                computeCapacities(freeMemory, tilesX, tilesY);
                TileList oldTileBytes;
                // Each list is rebuilt at capacity + 1 slots and the first entries are copied in
                // list order; when a capacity shrank, entries past it are dropped from this cache.
                if (tileBytes != null) {
                    oldTileBytes = tileBytes;
                    tileBytes = new TileList(primaryCapacity + 1);
                    int copyCount = Math.min(oldTileBytes.size(), primaryCapacity);
                    for (int i = 0; i < copyCount; ++i) {
                        tileBytes.add(oldTileBytes.get(i));
                    }
                } else {
                    tileBytes = new TileList(primaryCapacity + 1);
                }
                if (tileImages != null) {
                    TileList oldTileImages = tileImages;
                    tileImages = new TileList(secondaryCapacity + 1);
                    int copyCount = Math.min(oldTileImages.size(), secondaryCapacity);
                    for (int i = 0; i < copyCount; ++i) {
                        tileImages.add(oldTileImages.get(i));
                    }
                } else {
                    tileImages = new TileList(secondaryCapacity + 1);
                }
            }
        }
    }

    /**
     * Returns a small code, first from the platform property, then by probing vendor classes.
     * Property matches win over probes, and vendor names are tested before the digit substrings,
     * so a vendor string containing 65 still gets its vendor code. 3 means nothing matched.
     */
    public static int detectPlatform() {
        String props = System.getProperty("microedition.platform");
        if (props == null) {
            props = "";
        }
        if (props.indexOf("Nokia") != -1 || props.indexOf("NOKIA") != -1) {
            return 1;
        }
        if (props.indexOf("Sony") != -1 || props.indexOf("SONY") != -1) {
            return 5;
        }
        if (props.startsWith("MOTOROLA") || props.startsWith("Motorola")) {
            return 2;
        }
        if (props.startsWith("BENQ") || props.startsWith("Benq")) {
            return 6;
        }
        // A property containing 65 or 55, or containing 75 without K75, maps to 0.
        if (props.indexOf("65") != -1 || props.indexOf("55") != -1 || (props.indexOf("75") != -1 && props.indexOf("K75") == -1)) {
            return 0;
        }
        // Fall back to probing vendor-specific classes
        try {
            // Class.forName throws ClassNotFoundException when the class is absent, which moves on
            // to the next probe.
            Class.forName("com.nokia.mid.ui.DirectUtils");
            return 1;
        } catch (Exception e) {
            try {
                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                return 2;
            } catch (Exception e2) {
                try {
                    Class.forName("com.siemens.mp.game.Light");
                    return 0;
                } catch (Exception e3) {
                    try {
                        Class.forName("com.samsung.util.AudioClip");
                        return 4;
                    } catch (Exception e4) {
                        return 3;
                    }
                }
            }
        }
    }

    /**
     * Splits freeMemory between decoded images at 39000 bytes each and raw tiles at 6000 bytes
     * each.
     */
    private static void computeCapacities(final long freeMemory, final long tilesX, final long tilesY) {
        final long maxImageMemory = tilesX * tilesY * 39000L;
        long imageMemory;
        // Images get all of it when it is below one grid's worth, else three quarters but never
        // less than a grid: a 3 by 4 grid caps at 468000, so free 2000000 gives 1500000.
        if (freeMemory < maxImageMemory) {
            imageMemory = freeMemory;
        } else {
            imageMemory = Math.max(3L * freeMemory / 4L, maxImageMemory);
        }
        // 1500000 / 39000 gives 38 image slots.
        secondaryCapacity = (int) imageMemory / 39000;
        // The remainder funds raw-only tiles, and image slots are added back because those tiles
        // also sit in tileBytes: (2000000 - 1482000) / 6000 + 38 = 124.
        primaryCapacity = (int) (freeMemory - secondaryCapacity * 39000) / 6000 + secondaryCapacity;
        // 124 gives a batch of 41 and trimTarget 62, and 38 image slots give a batch of 12; free
        // memory 0 gives zero capacities with both batches raised to 1.
        primaryEvictBatch = primaryCapacity / 3;
        if (primaryEvictBatch == 0) {
            ++primaryEvictBatch;
        }
        trimTarget = primaryCapacity / 2;
        secondaryEvictBatch = secondaryCapacity / 3;
        if (secondaryEvictBatch == 0) {
            ++secondaryEvictBatch;
        }
    }

    /**
     * Counts raw tiles, which include those also holding a decoded image.
     */
    public final int rawTileCount() {
        return this.tileBytes.size();
    }

    /**
     * Saving comes before clearing so the store receives the current tiles, tagged with cacheKey
     * for loadRecords.
     */
    public final void flushTiles(final int cacheKey, final boolean save) {
        synchronized (this.bytesLock) {
            synchronized (this.imageLock) {
                if (save) {
                    saveRecords(cacheKey);
                }
                this.tileBytes.clear(true, true);
                this.tileImages.clear(true, true);
            }
        }
    }

    /**
     * Reads tiles saved for this cacheKey until tileBytes reaches primaryCapacity. Records with
     * another key or a zoom shift unknown to MapController are skipped. A read error ends loading
     * quietly, keeping what was read. The store is always closed.
     */
    public final void loadRecords(final int cacheKey) {
        synchronized (this.bytesLock) {
            synchronized (this.imageLock) {
                RecordStore store;
                try {
                    store = RecordStore.openRecordStore("rmsCshImYndMaps", true);
                } catch (RecordStoreException e) {
                    return;
                }
                try {
                    // No filter or comparator, so records arrive in whatever order the store
                    // enumerates them.
                    final RecordEnumeration enumerateRecords = store.enumerateRecords(null, null, false);
                    while (enumerateRecords.hasNextElement()) {
                        final byte[] nextRecord = enumerateRecords.nextRecord();
                        // Checked after reading a record, so on a full cache that record is read
                        // and dropped before the loop ends.
                        if (this.tileBytes.size() == TileCache.primaryCapacity) {
                            break;
                        }
                        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(nextRecord));
                        // Field order must match saveRecords: key, zoom shift byte, row, column,
                        // mode, then image bytes.
                        if (dataInputStream.readInt() != cacheKey) {
                            continue;
                        }
                        // Records keep the zoom shift, which is turned back into a level index
                        // here; a shift MapController does not list gives -1 and the record is
                        // skipped.
                        final int level = MapController.getInstance().indexOfZoomShift(dataInputStream.readByte());
                        if (level == -1) {
                            continue;
                        }
                        final int row = dataInputStream.readInt();
                        final int column = dataInputStream.readInt();
                        final int mode = dataInputStream.readInt();
                        // On a byte-array stream available() is the unread remainder, which is the
                        // whole image payload.
                        final byte[] data = new byte[dataInputStream.available()];
                        dataInputStream.read(data);
                        final Tile tile = new Tile();
                        // Adding the list size gives loaded tiles distinct, rising timestamps in
                        // load order for the timestamp sorts.
                        tile.timestamp = System.currentTimeMillis() + tileBytes.size();
                        tile.row = row;
                        tile.column = column;
                        tile.mode = mode;
                        tile.level = level;
                        tile.data = data;
                        this.tileBytes.add(tile);
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        store.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole store: deleting it first keeps only the current tileBytes, and the delete
     * failing because no store exists is ignored.
     */
    private void saveRecords(final int cacheKey) {
        synchronized (this.bytesLock) {
            synchronized (this.imageLock) {
                try {
                    RecordStore.deleteRecordStore("rmsCshImYndMaps");
                } catch (RecordStoreException e) {
                }
                RecordStore store = null;
                try {
                    store = RecordStore.openRecordStore("rmsCshImYndMaps", true);
                    final ByteArrayOutputStream os = new ByteArrayOutputStream();
                    final DataOutputStream dataOutputStream = new DataOutputStream(os);
                    for (int i = 0; i < this.tileBytes.size(); ++i) {
                        final Tile tile = this.tileBytes.get(i);
                        // Reference check: tiles sharing MapController.emptyTileBytes are not
                        // saved.
                        if (tile.data != MapController.emptyTileBytes) {
                            // Each record is a 17-byte header (int key, byte zoom shift, three
                            // ints) followed by the raw image bytes; loadRecords reads it back in
                            // this order.
                            dataOutputStream.writeInt(cacheKey);
                            dataOutputStream.writeByte(MapController.getInstance().getZoomShiftAt(tile.level));
                            dataOutputStream.writeInt(tile.row);
                            dataOutputStream.writeInt(tile.column);
                            dataOutputStream.writeInt(tile.mode);
                            dataOutputStream.write(tile.data, 0, tile.data.length);
                            store.addRecord(os.toByteArray(), 0, os.size());
                            // Reset so each record holds exactly one tile.
                            os.reset();
                        }
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (RecordStoreException e) {
                    }
                }
            }
        }
    }

    /**
     * True when more decoded images may be cached than imageLimit allows.
     */
    public static boolean isImageLimitExceeded() {
        return secondaryCapacity > imageLimit;
    }

    /**
     * Sorts by timestamp and removes from the front of that order; the end bound is capped at size
     * - 1, so with 3 images and imageLimit 5 the range is 0 to 2.
     */
    public final void trimImages() {
        synchronized (this.imageLock) {
            Tile.sortByTimestamp(this.tileImages.items, this.tileImages.size());
            if (this.tileImages.size() == 0) {
                return;
            }
            this.tileImages.removeRange(0, Math.min(TileCache.imageLimit, this.tileImages.size() - 1), true, false);
        }
    }

    /**
     * The caller holds imageLock; getTile calls this when tileImages is full, freeing
     * secondaryEvictBatch entries before it adds.
     */
    private void evictOldestImages() {
        Tile.sortByTimestamp(this.tileImages.items, this.tileImages.size());
        this.tileImages.removeRange(0, TileCache.secondaryEvictBatch, true, false);
    }

    /**
     * Drops every decoded image so a retried decode has heap to use; decodeImageRetry reaches this
     * while getTile holds both locks.
     */
    private void releaseImages() {
        this.tileImages.clear(true, false);
    }

    /**
     * After sorting by lastUsed, counts the leading entries last used more than 300000 ms (five
     * minutes) ago and removes them. The scan stops at the first recent entry, so it relies on the
     * sort placing the oldest first. In this class only putTile sets lastUsed, so getTile hits do
     * not keep a raw tile fresh.
     */
    public final void evictStaleRaw() {
        synchronized (this.bytesLock) {
            Tile.sortByLastUsed(this.tileBytes.items, this.tileBytes.size());
            int evictIdx = 0;
            final long currentTimeMillis = System.currentTimeMillis();
            while (evictIdx < this.tileBytes.size() && this.tileBytes.items[evictIdx].lastUsed < currentTimeMillis - 300000L) {
                ++evictIdx;
            }
            this.tileBytes.removeRange(0, evictIdx, false, true);
        }
    }

    /**
     * Same five-minute rule applied to decoded images, which are the same Tile objects as in
     * tileBytes.
     */
    public final void evictStaleImages() {
        synchronized (this.imageLock) {
            Tile.sortByLastUsed(this.tileImages.items, this.tileImages.size());
            int evictIdx = 0;
            final long currentTimeMillis = System.currentTimeMillis();
            while (evictIdx < this.tileImages.size() && this.tileImages.items[evictIdx].lastUsed < currentTimeMillis - 300000L) {
                ++evictIdx;
            }
            this.tileImages.removeRange(0, evictIdx, true, false);
        }
    }

    /**
     * putTile calls this under bytesLock when tileBytes is full; with primaryCapacity 124 it drops
     * 41 entries from the front of the timestamp order.
     */
    private void evictRawTiles() {
        ++evictionCount;
        Tile.sortByTimestamp(this.tileBytes.items, this.tileBytes.size());
        this.tileBytes.removeRange(0, TileCache.primaryEvictBatch, false, true);
    }

    /**
     * Searches only tileBytes and needs level, row, column and mode all to match.
     */
    public final boolean containsTile(final int level, final int row, final int column, final int mode) {
        synchronized (this.bytesLock) {
            for (int size = this.tileBytes.size(), i = 0; i < size; ++i) {
                final Tile tile = this.tileBytes.get(i);
                if (tile.level == level && tile.row == row && tile.column == column && tile.mode == mode) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Decodes through ImageDecoder into an RGB array and builds an opaque image from it; errors
     * pass up to decodeImageRetry.
     */
    private static Image decodeImage(final byte[] data) throws OutOfMemoryError, Exception {
        final ImageDecoder dec = new ImageDecoder();
        final ByteArrayInputStream is = new ByteArrayInputStream(data);
        dec.decode(is);
        is.close();
        return Image.createRGBImage(dec.rgb, dec.width, dec.height, false);
    }

    /**
     * Retries once after dropping all cached images and requesting gc; a second OutOfMemoryError
     * also turns the fallback off for good and shows the low-memory notice.
     */
    private Image decodeImageRetry(final byte[] data) {
        Image image;
        try {
            image = decodeImage(data);
        } catch (OutOfMemoryError e) {
            releaseImages();
            System.gc();
            try {
                image = decodeImage(data);
            } catch (OutOfMemoryError retryError) {
                image = null;
                TileCache.fallbackEnabled = false;
                MapCanvas.getInstance().showLowMemory();
            } catch (Exception retryError) {
                image = null;
            }
        } catch (Exception e) {
            image = null;
        }
        return image;
    }

    /**
     * Platform decoder first. OutOfMemoryError gets one retry after gc and a 200 ms pause.
     * IllegalArgumentException goes to the fallback decoder unless it is disabled or mode is 1.
     * Any other failure returns null.
     */
    private Image loadImageBytes(final byte[] data, final int mode) {
        Image image;
        try {
            // createImage throws IllegalArgumentException when it cannot decode the bytes, and
            // that is what sends a tile to the fallback decoder.
            image = Image.createImage(data, 0, data.length);
        } catch (OutOfMemoryError e) {
            // Requests gc and pauses 200 ms to give collection time before the single retry.
            System.gc();
            try {
                Thread.sleep(200L);
            } catch (Exception sleepError) {
            }
            try {
                image = Image.createImage(data, 0, data.length);
            } catch (OutOfMemoryError retryError) {
                image = null;
            } catch (IllegalArgumentException retryError) {
                if (TileCache.fallbackEnabled && mode != 1) {
                    image = decodeImageRetry(data);
                } else {
                    image = null;
                }
            } catch (Exception retryError) {
                image = null;
            }
        } catch (IllegalArgumentException e) {
            if (TileCache.fallbackEnabled && mode != 1) {
                image = decodeImageRetry(data);
            } else {
                image = null;
            }
        } catch (Exception e) {
            image = null;
        }
        return image;
    }

    /**
     * Looks in tileImages first, then decodes from tileBytes; returns null when neither list has
     * the key or decoding fails.
     */
    public final Image getTile(final int level, final int row, final int column, final int mode) {
        synchronized (this.bytesLock) {
            synchronized (this.imageLock) {
                for (int i = 0; i < this.tileImages.size(); ++i) {
                    final Tile tile = this.tileImages.get(i);
                    if (tile.level == level && tile.row == row && tile.column == column && tile.mode == mode) {
                        // Refreshing the timestamp also shapes raw eviction, since the same Tile
                        // object is in tileBytes.
                        tile.timestamp = System.currentTimeMillis();
                        return tile.image;
                    }
                }
                for (int j = 0; j < this.tileBytes.size(); ++j) {
                    final Tile tile = this.tileBytes.items[j];
                    if (tile.level == level && tile.row == row && tile.column == column && tile.mode == mode) {
                        tile.timestamp = System.currentTimeMillis();
                        // On failure tile.image becomes null and the tile stays raw-only, so the
                        // next request decodes it again.
                        tile.image = this.loadImageBytes(tile.data, tile.mode);
                        if (tile.image != null) {
                            // With no image slots the decoded image is returned uncached, leaving
                            // the tile raw-only.
                            if (TileCache.secondaryCapacity == 0) {
                                final Image image = tile.image;
                                tile.image = null;
                                return image;
                            }
                            // Evicts before adding so tileImages does not grow past
                            // secondaryCapacity.
                            if (this.tileImages.size() == TileCache.secondaryCapacity) {
                                this.evictOldestImages();
                            }
                            // Adds the same Tile object, so it is now in both lists.
                            this.tileImages.add(tile);
                        }
                        return tile.image;
                    }
                }
                return null;
            }
        }
    }

    /**
     * Duplicate keys are not checked: putting the same tile twice keeps two entries, and lookups
     * return whichever comes first in list order.
     */
    public final void putTile(final int level, final int row, final int column, final int mode, final byte[] data, final long timestamp) {
        synchronized (this.bytesLock) {
            // Frees a batch before adding when the list is already full.
            if (this.tileBytes.size() == TileCache.primaryCapacity) {
                this.evictRawTiles();
            }
            final Tile tile = new Tile();
            tile.timestamp = timestamp;
            tile.lastUsed = timestamp;
            tile.row = row;
            tile.column = column;
            tile.level = level;
            tile.mode = mode;
            tile.data = data;
            this.tileBytes.add(tile);
        }
    }
}
