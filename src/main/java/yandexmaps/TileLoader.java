/*
 * Runs background worker threads that serve TileRequest objects posted into a shared queue. The
 * worker waits on the queue and ranks pending tile requests by how much of each tile overlaps the
 * current view. It then builds the URL for the request kind, fetches it through MapRequest and
 * passes the bytes to onTileLoaded, which stores them in TileCache or hands them to MapController.
 * Failed downloads of still-current tiles are requeued. A generation counter makes an older worker
 * exit after its fetch once start has launched a newer one, and on one platform a watchdog timer
 * restarts the worker when downloads stall.
 */
package yandexmaps;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class TileLoader implements Runnable {
    private boolean stopped = false;
    private Vector queue = new Vector();
    private MapController map = null;
    public TileCache cache = null;
    /**
     * Set by cancelPending and cleared when the worker takes its next request. While it is set,
     * the pending fetch is skipped and onTileLoaded drops results.
     */
    public boolean cancelled = false;
    /**
     * The watchdog period is 7000 ms, and a stall triggers after two unchanged ticks, so roughly 7
     * to 14 seconds after downloads stop advancing.
     */
    public int period = 1000 * 7;
	private TimerTask watchdogTask;
	private Timer watchdogTimer;
    /**
     * Each run() increments this and keeps its own copy. A worker whose copy no longer matches
     * returns after its fetch, so only the newest worker delivers data.
     */
    private volatile int runCounter = 0;
    /**
     * The request being fetched, which the watchdog reads so it can requeue it.
     */
    private volatile TileRequest currentRequest;

    public TileLoader(MapController map) {
        this.map = map;
        this.cache = new TileCache();
    }

    /**
     * Appends the request and wakes one waiting worker. Ranking happens later, when the worker
     * takes a request.
     */
    public final void post(TileRequest tileRequest) {
        synchronized (this.queue) {
            this.queue.addElement(tileRequest);
            this.queue.notify();
        }
    }

    /**
     * Cancels the watchdog, sets stopped and wakes every thread waiting on the queue so it
     * returns, then sleeps 300 ms before returning.
     */
    public final synchronized void stop() {
        if(this.watchdogTask != null) {
            this.watchdogTask.cancel();
        }
		this.watchdogTask = null;
        if(this.watchdogTimer != null) {
            this.watchdogTimer.cancel();
        }
		this.watchdogTimer = null;
        this.stopped = true;
        synchronized (this.queue) {
            this.queue.notifyAll();
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Empties the queue without stopping the worker. A download already in flight still finishes,
     * but onTileLoaded discards it because cancelled stays true until the worker takes its next
     * request.
     */
    public final synchronized void cancelPending() {
        this.queue.removeAllElements();
        this.cancelled = true;
    }

    /**
     * Each call starts another worker thread, and the earlier one leaves at its next generation
     * check. stopped is never reset here, so after stop a new worker returns at once. The watchdog
     * is created only once, and only when detectPlatform returns 4.
     */
    public final synchronized void start() {
        Thread worker = new Thread(this);
        worker.start();
        if (this.watchdogTask == null && TileCache.detectPlatform() == 4) {
            this.watchdogTimer = new Timer();
            this.watchdogTask = new TimerTask() {
                private int lastDownloads = 0;
                private boolean stalled = false;

                public final void run() {
                    // A changed downloadCount, or no download in flight, counts as progress and
                    // clears the stall flag.
                    if ((lastDownloads != MapRequest.downloadCount) || (!MapRequest.downloading)) {
                        lastDownloads = MapRequest.downloadCount;
                        stalled = false;
                        return;
                    }
                    // A download stalled for two ticks: drop it, requeue its request and restart the worker
                    if(stalled) {
                        MapRequest.closeQuietly(MapRequest.resourceConnection,MapRequest.resourceStream);
                        MapRequest.downloading = false;
                        if (TileLoader.getCurrentRequest(TileLoader.this) != null) {
                            TileLoader.this.post(TileLoader.getCurrentRequest(TileLoader.this));
                        }
                        TileLoader.setCurrentRequest(TileLoader.this,null);
                        // The new worker's run bumps runCounter, so the old worker, if still
                        // inside its fetch, returns at its generation check instead of delivering
                        // data.
                        TileLoader.this.start();
                        return;
                    }
                    stalled = true;
                }
            };
            watchdogTimer.schedule(watchdogTask, 0, period);
        }
    }

    /**
     * x is ((tileX * 128) + 5) << z plus the offset rounded down to a multiple of 2^(z+7), where z
     * is getZoomShiftAt(zoom); + binds tighter than <<. Example: z 2, tileX 3 and offsetX 1300 give
     * (389 << 2) + 1024 = 2580. Math.abs is applied after the division, so a negative offset still
     * adds a positive amount.
     */
    private StringBuffer buildTileUrl(TileRequest tileRequest, StringBuffer stringBuffer) {
        int zoomShift = this.map.getZoomShiftAt(tileRequest.zoom);
        int tileSize = zoomShift + 7;
        int mod = 1 << tileSize;

        // Dividing and then multiplying by mod rounds the magnitude down to a multiple of 2^(z+7).
        // For example, offset -1300 with z 2 gives abs(-1300/512)*512 = 2*512 = 1024.
        long alignedOffsetX = Math.abs(tileRequest.offsetX / mod) * mod;
        long alignedOffsetY = Math.abs(tileRequest.offsetY / mod) * mod;

        stringBuffer.setLength(0);
        stringBuffer.append(MapRequest.compositeTilesUrl);
        stringBuffer.append(tileRequest.mapId);
        if (!this.map.isTrafficVisible()) {
            stringBuffer.append("/0").append(this.map.getMapFlagValue(tileRequest.mapId, tileRequest.variant)).append("/");
        } else {
            // With traffic shown, a fixed "/04/" segment replaces the map flag value.
            stringBuffer.append("/04/");
        }

        stringBuffer.append("?&x=");
        stringBuffer.append(((tileRequest.tileX << 7) + 5 << this.map.getZoomShiftAt(tileRequest.zoom)) + alignedOffsetX);
        stringBuffer.append("&y=");
        stringBuffer.append((tileRequest.tileY * 128 + 5 << this.map.getZoomShiftAt(tileRequest.zoom)) + alignedOffsetY);
        stringBuffer.append("&zoom=");

        stringBuffer.append(this.map.getZoomShiftAt(tileRequest.zoom));
        stringBuffer.append("&background_layer_id=");
        // The background layer id repeats the 0-prefixed flag value from the path, even when the
        // path used the fixed traffic segment.
        stringBuffer.append("0").append(this.map.getMapFlagValue(tileRequest.mapId, tileRequest.variant));
        return stringBuffer;
    }

    /**
     * Same coordinates as buildTileUrl, but on the overlayTilesUrl base and without background_layer_id.
     */
    private StringBuffer buildLegacyTileUrl(TileRequest tileRequest, StringBuffer stringBuffer) {
        int zoomShift = this.map.getZoomShiftAt(tileRequest.zoom);
        int tileSize = zoomShift + 7;
        int mod = 1 << tileSize;

        long alignedOffsetX = Math.abs(tileRequest.offsetX / mod) * mod;
        long alignedOffsetY = Math.abs(tileRequest.offsetY / mod) * mod;

        stringBuffer.setLength(0);
        stringBuffer.append(MapRequest.overlayTilesUrl);
        stringBuffer.append(tileRequest.mapId);
        if (!this.map.isTrafficVisible()) {
            stringBuffer.append("/0").append(this.map.getMapFlagValue(tileRequest.mapId, tileRequest.variant)).append("/");
        } else {
            stringBuffer.append("/04/");
        }

        stringBuffer.append("?&x=");
        stringBuffer.append(((tileRequest.tileX << 7) + 5 << this.map.getZoomShiftAt(tileRequest.zoom)) + alignedOffsetX);
        stringBuffer.append("&y=");
        stringBuffer.append((tileRequest.tileY * 128 + 5 << this.map.getZoomShiftAt(tileRequest.zoom)) + alignedOffsetY);
        stringBuffer.append("&zoom=");
        stringBuffer.append(this.map.getZoomShiftAt(tileRequest.zoom));
        return stringBuffer;
    }

    /**
     * For minimap requests the tile fields are reused: tileY follows the minimapUrl base directly,
     * tileX is sent as size_y and zoom as minimap_id.
     */
    private static StringBuffer buildMinimapUrl(TileRequest tileRequest, StringBuffer stringBuffer) {
        stringBuffer.setLength(0);
        stringBuffer.append(MapRequest.minimapUrl);
        stringBuffer.append(tileRequest.tileY);
        stringBuffer.append("&size_y=");
        stringBuffer.append(tileRequest.tileX);
        stringBuffer.append("&map=");
        stringBuffer.append(tileRequest.mapId);
        stringBuffer.append("&minimap_id=");
        stringBuffer.append(tileRequest.zoom);
        return stringBuffer;
    }

    /**
     * At the call site in run, the uuid argument receives MapCanvas.cityCode.
     */
    private static StringBuffer buildSpeedUrl(double latitude, double longitude, double avgSpeed, double direction, String uuid, StringBuffer stringBuffer) {
        stringBuffer.setLength(0);
        stringBuffer.append(MapRequest.trafficAutoUrl);
        stringBuffer.append(latitude);
        stringBuffer.append("&longitude=");
        stringBuffer.append(longitude);
        stringBuffer.append("&avg_speed=");
        stringBuffer.append(avgSpeed);
        stringBuffer.append("&direction=");
        stringBuffer.append(direction);
        stringBuffer.append("&uuid=");
        stringBuffer.append(uuid);
        return stringBuffer;
    }

    /**
     * Same coordinates as buildTileUrl, on the tilesUrl base; traffic does not change the
     * path.
     */
    private StringBuffer buildSatelliteUrl(TileRequest tileRequest, StringBuffer stringBuffer) {
        int zoomShift = this.map.getZoomShiftAt(tileRequest.zoom);
        int tileSize = zoomShift + 7;
        int mod = 1 << tileSize;

        long alignedOffsetX = Math.abs(tileRequest.offsetX / mod) * mod;
        long alignedOffsetY = Math.abs(tileRequest.offsetY / mod) * mod;

        stringBuffer.setLength(0);
        stringBuffer.append(MapRequest.tilesUrl);
        stringBuffer.append(tileRequest.mapId);
        stringBuffer.append("/");
        stringBuffer.append("0").append(this.map.getMapFlagValue(tileRequest.mapId, tileRequest.variant));
        stringBuffer.append("/?x=");
        stringBuffer.append(((tileRequest.tileX << 7) + 5 << this.map.getZoomShiftAt(tileRequest.zoom)) + alignedOffsetX);
        stringBuffer.append("&y=");
        stringBuffer.append((tileRequest.tileY * 128 + 5 << this.map.getZoomShiftAt(tileRequest.zoom)) + alignedOffsetY);
        stringBuffer.append("&zoom=");
        stringBuffer.append(this.map.getZoomShiftAt(tileRequest.zoom));
        return stringBuffer;
    }

    /**
     * Recomputes the visible area of queued tile requests and returns the highest-ranked one.
     */
    private TileRequest takeNextRequest() {
        // Runs inside run's queue lock. Kinds 0 and 2 get their priority recomputed from the
        // current view, and other kinds keep the priority they had.
        TileRequest request;
        int size = this.queue.size();
        TileRecord currentOrigin = this.map.getViewOrigin();

        for (int i = 0; i < size; i++) {
            request = (TileRequest) this.queue.elementAt(i);
            if (request.kind == 0 || request.kind == 2) {
                // y serves as the view's y origin and x as its x origin.
                int tileY = request.tileY << 7;
                int tileX = request.tileX << 7;
                // Overlap on each axis is the view span intersected with the 128-pixel tile span,
                // and a negative value is a gap. For example, view y 100, height 200 and tile y
                // 256 give min(300,384) - max(100,256) = 44.
                int visibleHeight = Math.min(currentOrigin.y + this.map.viewHeight, tileY + 128) - Math.max(currentOrigin.y, tileY);
                int visibleWidth = Math.min(currentOrigin.x + this.map.viewWidth, tileX + 128) - Math.max(currentOrigin.x, tileX);
                // When both axes have gaps, the plain product would be positive, so it is negated.
                // Gaps of 10 and 20 give -200 rather than 200, keeping such tiles ranked below
                // visible ones.
                request.priority = visibleHeight < 0 && visibleWidth < 0 ? -visibleHeight * visibleWidth : visibleHeight * visibleWidth;
            }
        }

        // The sort orders by TileRequest.measure, so the last element is the request that measure
        // ranks highest.
        SortKeyItem.sort(this.queue);
        return (TileRequest) this.queue.lastElement();
    }

    public final void run() {
        this.runCounter++;
        int generation = this.runCounter;
        byte[] data = null;
        StringBuffer sb = new StringBuffer();

        while(true) {
            TileRequest request;

            synchronized (this.queue) {
                try {
                    // The loop re-waits on spurious wakeups. stop's notifyAll ends the wait, and
                    // the stopped check below then returns.
                    while (this.queue.isEmpty() && !this.stopped) {
                        this.queue.wait();
                    }
                } catch (InterruptedException ex) {
                    return;
                }

                if (this.stopped) {
                    return;
                }

                // currentRequest is published before the fetch so the watchdog can requeue it if
                // the download stalls.
                currentRequest = request = this.takeNextRequest();
                this.queue.removeElement(request);
            }
            Thread.yield();

            // Only a cancelPending call made after this request was taken can skip its fetch or
            // drop its result.
            this.cancelled = false;

            switch (request.kind) {
            case 1:
                // A minimap is fetched only while the map still reports it as missing.
                if(!this.map.isTileMissing(request.mapId, request.zoom)) {
                    continue;
                }
                sb = buildMinimapUrl(request, sb);
                this.map.screen.setLoadKind(0);
                break;
            case 2:
                // Stale kind 2 tiles are skipped, and variants 2 and 4 also need
                // TileCache.fallbackEnabled.
                if(!this.map.isTileCurrent(request.zoom, request.tileY, request.tileX)) {
                    continue;
                }
                if((request.variant == 2 || request.variant == 4) && !TileCache.fallbackEnabled) {
                    continue;
                }
                // With optimalMemory 1, cached tiles are skipped and the composite URL is used.
                // Otherwise the overlay URL is built without a cache check.
                if(TileCache.optimalMemory == 1) {
                    if(this.cache.containsTile(request.zoom, request.tileY, request.tileX, request.variant)) {
                        continue;
                    }
                    sb = this.buildTileUrl(request, sb);
                } else {
                    sb = this.buildLegacyTileUrl(request, sb);
                }
                this.map.screen.setLoadKind(2);
                break;
            case 3:
                // A speed report stores nothing. A reachable URL calls markTouch, and the loop
                // moves straight on without checking cancelled.
                if(MapRequest.isReachable(buildSpeedUrl(request.latitude, request.longitude, request.avgSpeed, request.direction, MapCanvas.cityCode, sb).toString())) {
                    this.map.markTouch();
                }
                continue;
            default:
                // Every other kind, including 0, is skipped when it is stale or already cached,
                // and otherwise uses the satellite URL.
                if(!this.map.isTileCurrent(request.zoom, request.tileY, request.tileX) || this.cache.containsTile(request.zoom, request.tileY, request.tileX, request.variant)) {
                    continue;
                }
                if((request.variant == 2 || request.variant == 4) && !TileCache.fallbackEnabled) {
                    continue;
                }

                sb = this.buildSatelliteUrl(request, sb);
                this.map.screen.setLoadKind(0);
            }

            // cancelPending may have set cancelled since this request was taken.
            if(this.cancelled) {
                continue;
            }

            // A null result reaches onTileLoaded, which requeues the request while its tile is
            // still current.
            data = MapRequest.fetchResource(sb.toString());
            Thread.yield();

            // online limits this to one retry call until the flag is cleared.
            if (!this.map.online && data != null) {
                this.map.screen.retry();
                this.map.online = true;
            }

            // A worker superseded during the fetch returns here without delivering its data.
            synchronized (this) {
                if (generation != this.runCounter) {
                    return;
                }
            }

            this.onTileLoaded(request, data);
            Thread.yield();
        }
    }

    /**
     * Stores downloaded data for a request, or requeues the request when the download failed.
     */
    private synchronized void onTileLoaded(TileRequest request, byte[] data) {
        // A cancelPending call during the fetch discards the result, so even failures are not
        // requeued.
        if (this.cancelled) {
            return;
        }

        if (data == null) {
            if(!this.map.isTileCurrent(request.zoom, request.tileY, request.tileX)) {
                return;
            }
            // No notify is needed, because this runs on the worker thread, which checks the queue
            // on its next pass.
            this.queue.addElement(request);
            return;
        }

        switch (request.kind) {
        case 1:
            this.map.setTileData(request.mapId, request.zoom, data);        
            break;
        case 2:
            // Stale tiles are cached only while rawTileCount is below TileCache.trimTarget, and
            // current ones are cached and announced through map.onTileLoaded. Both paths store
            // data only while traffic is shown.
            if(TileCache.optimalMemory == 1) {
                if(!this.map.isTileCurrent(request.zoom, request.tileY, request.tileX)) {
                    if(TileCache.trimTarget <= this.cache.rawTileCount()) {
                        break;
                    }
                    if(this.map.isTrafficVisible()) {
                        this.cache.putTile(request.zoom, request.tileY, request.tileX, request.variant, data, request.stamp);
                    }

                } else {
                    if(this.map.isTrafficVisible()) {
                        this.cache.putTile(request.zoom, request.tileY, request.tileX, request.variant, data, request.stamp);
                        this.map.onTileLoaded(request.zoom, request.tileY, request.tileX);
                    }
                }

            } else {
                // Without optimalMemory 1, kind 2 bytes go to the map as an image source instead
                // of into the cache.
                this.map.onTileImageLoaded(request.zoom, request.tileY, request.tileX, data);
            }
            break;
        default:
            // With TileCache.optimalMemory 1 and traffic shown, results of these kinds are discarded.
            if(TileCache.optimalMemory == 1 &&  this.map.isTrafficVisible()) {
                break;
            }
            // Stale tiles are cached only below trimTarget, while current ones are cached and
            // announced to the map.
            if (!this.map.isTileCurrent(request.zoom, request.tileY, request.tileX)) {
                if(TileCache.trimTarget <= this.cache.rawTileCount()) {
                    break;
                }
                this.cache.putTile(request.zoom, request.tileY, request.tileX, request.variant, data, request.stamp);
            } else {
                this.cache.putTile(request.zoom, request.tileY, request.tileX, request.variant, data, request.stamp);
                this.map.onTileLoaded(request.zoom, request.tileY, request.tileX);
            }
        }
    }

    static TileRequest getCurrentRequest(TileLoader tileLoader) {
        return tileLoader.currentRequest;
    }

    /**
     * The watchdog task uses these two accessors to read currentRequest and clear it.
     */
    static TileRequest setCurrentRequest(TileLoader tileLoader,TileRequest request) {
        return tileLoader.currentRequest = request;
    }
}
