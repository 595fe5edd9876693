/*
 * Shows a navigable map overview: a screen area displays one node's image, and a rectangle cursor
 * marks what the main view would show at the current zoom. initLayout must run first to set the
 * shared host and sizes. The constructor links the nodes through Edge rectangles in screen pixels,
 * descends from the first node to the starting node, and places the cursor. Key and zoom calls
 * move or resize the cursor. stepToNeighbor switches node when the cursor is pushed against the
 * border or overlaps a linked node. select hands the position and zoom back to the host.
 */
package yandexmaps;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
    /**
     * Cursor's top-left corner and size in screen pixels; the size is the screen's span at
     * zoomLevel scaled into the current node.
     */
    private int cursorX;
    private int cursorY;
    private int cursorWidth;
    private int cursorHeight;

    public Image mapImage;
    public boolean active;
    /**
     * Id of the node whose image is in mapImage; -1 means none is decoded, so the next
     * loadTileImage tries again.
     */
    private int loadedImageId;

    /**
     * Shared by every instance and set only by initLayout.
     */
    private static MapController host;
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Screen rectangle of the overview area; right and bottom are one past the last pixel.
     */
    private int viewTop;
    private int viewBottom;
    private int viewLeft;
    private int viewRight;

    /**
     * Area size in pixels, keeping the city's aspect ratio with its longer side fitted to the
     * space between the bars.
     */
    private static int mapAreaWidth;
    private static int mapAreaHeight;
    /**
     * Number of whole 128-pixel tiles across and down; paint draws one more in each direction to
     * cover the remainder.
     */
    private int tilesAcross;
    private int tilesDown;
    /**
     * Index into the host's zoom levels; its shift sets the cursor size and the span used for
     * zooming in.
     */
    private int zoomLevel;

    private java.util.Vector nodes;

    /**
     * Node whose image is shown and whose frame converts between screen and map coordinates.
     */
    private MapMarker currentNode;

    public MapView(java.util.Vector nodes, boolean active) {
        this.active = active;

        loadedImageId = -1;

        zoomLevel = host.getSelectedIndex();

        viewLeft = (screenWidth - mapAreaWidth) >> 1;
        // The area sits below a bar of MapCanvas.topBarHeight pixels and is centred vertically in
        // the height left after both bars.
        viewTop = MapCanvas.topBarHeight + ((screenHeight - MapCanvas.topBarHeight - MapCanvas.bottomBarHeight - mapAreaHeight) >> 1);

        this.viewRight = viewLeft + mapAreaWidth;
        this.viewBottom = viewTop + mapAreaHeight;

        // Example: an area 200 px wide gives 1, so paint draws tiles 0 and 1, covering 256 px.
        this.tilesAcross = (mapAreaWidth >>> 7);
        this.tilesDown = (mapAreaHeight >>> 7);

        this.nodes = nodes;
        int nodesCnt = this.nodes.size();

        // Rebuilds every node's links against every other node. Each edge holds, in screen pixels,
        // where one node lies within the other's display of the area.
        for (int i = 0; i < nodesCnt; ++i) {
            MapMarker node = (MapMarker) this.nodes.elementAt(i);
            node.predecessors = new java.util.Vector();
            node.successors = new java.util.Vector();

            for (int j = 0; j < nodesCnt; ++j) {
                Edge edge;
                if (i != j) {
                    MapMarker nextNode = (MapMarker) this.nodes.elementAt(j);

                    // At most one successor is kept: an edge is added when the list is empty, or
                    // replaces the old one when the old target's relation to nextNode is -1. Its
                    // rectangle is where node lies inside nextNode's area, widened by one pixel.
                    if (node.relation(nextNode) == 1) {
                        int succCount = node.successors.size();

                        int k = 0;
                        while (k < succCount) {
                            if (((Edge) node.successors.elementAt(k)).target.relation(
                                    nextNode) == -1) {
                                node.successors.removeAllElements();
                                (edge = new Edge()).minX = node.x != nextNode.x ? (int) (viewLeft + (mapAreaWidth << 6) / ((nextNode.width << 6) / (node.x - nextNode.x)) - 1) : viewLeft;
                                edge.minY = node.y != nextNode.y ? (int) (viewTop + (mapAreaHeight << 6) / ((nextNode.height << 6) / (node.y - nextNode.y)) - 1) : viewTop;
                                edge.maxX = node.x + node.width != nextNode.x + nextNode.width ? (int) (viewLeft + (mapAreaWidth << 6) / ((nextNode.width << 6) / (node.x + node.width - nextNode.x)) + 1) : viewRight;
                                edge.maxY = node.y + node.height != nextNode.y + nextNode.height ? (int) (viewTop + (mapAreaHeight << 6) / ((nextNode.height << 6) / (node.y + node.height - nextNode.y)) + 1) : viewBottom;
                                edge.target = nextNode;
                                node.successors.addElement(edge);
                                break;
                            }
                            ++k;
                        }

                        if (succCount == 0) {
                            edge = new Edge();
                            // Maps the offset into nextNode's frame with 6-bit fixed point,
                            // roughly mapAreaWidth * offset / width: area 200, width 1000 and
                            // offset 250 give 12800 / (64000 / 250) = 12800 / 256 = 50, so minX is
                            // viewLeft + 49. Sides that coincide take the area bound.
                            edge.minX = node.x != nextNode.x ? (int) (this.viewLeft + (this.mapAreaWidth << 6) / ((nextNode.width << 6) / (node.x - nextNode.x)) - 1) : this.viewLeft;
                            edge.minY = node.y != nextNode.y ? (int) (this.viewTop + (this.mapAreaHeight << 6) / ((nextNode.height << 6) / (node.y - nextNode.y)) - 1) : this.viewTop;
                            edge.maxX = node.x + node.width != nextNode.x + nextNode.width ? (int) (this.viewLeft + (this.mapAreaWidth << 6) / ((nextNode.width << 6) / (node.x + node.width - nextNode.x)) + 1) : this.viewRight;
                            edge.maxY = node.y + node.height != nextNode.y + nextNode.height ? (int) (this.viewTop + (this.mapAreaHeight << 6) / ((nextNode.height << 6) / (node.y + node.height - nextNode.y)) + 1) : this.viewBottom;
                            edge.target = nextNode;
                            node.successors.addElement(edge);
                        }
                    } else if (node.relation(nextNode) == -1) {
                        // Drops every predecessor for which nextNode's relation is -1, then adds
                        // nextNode, whose rectangle is where nextNode lies inside this node's
                        // area, with no margin. k and predCount step back after a removal so the
                        // element shifted into slot k is still checked.
                        int predCount = node.predecessors.size();

                        for (int k = 0; k < predCount; ++k) {
                            if (nextNode.relation(((Edge) node.predecessors.elementAt(k)).target) == -1) {
                                node.predecessors.removeElementAt(k);
                                --k;
                                --predCount;
                            }
                        }
                        (edge = new Edge()).minX = nextNode.x != node.x ? (int) (this.viewLeft + (this.mapAreaWidth << 6) / ((node.width << 6) / (nextNode.x - node.x))) : this.viewLeft;
                        edge.minY = nextNode.y != node.y ? (int) (this.viewTop + (this.mapAreaHeight << 6) / ((node.height << 6) / (nextNode.y - node.y))) : this.viewTop;
                        edge.maxX = (int) (this.viewLeft + (this.mapAreaWidth << 6) / ((node.width << 6) / (nextNode.x + nextNode.width - node.x)));
                        edge.maxY = (int) (this.viewTop + (this.mapAreaHeight << 6) / ((node.height << 6) / (nextNode.y + nextNode.height - node.y)));
                        edge.target = nextNode;
                        node.predecessors.addElement(edge);
                    }
                }
            }
        }

        // Starts at the first node and descends to a linked node that covers the view origin at
        // the current screen span.
        TileRecord mapPoint = host.getViewOriginOnMap();
        currentNode = findNodeAt(mapPoint.x, mapPoint.y,
                (MapMarker) this.nodes.elementAt(0),
                screenWidth << host.getZoomShiftAt(zoomLevel),
                screenHeight << host.getZoomShiftAt(zoomLevel));

        centerOn(mapPoint.x, mapPoint.y);

        recomputeCursorSize();
        clampCursor();
        loadTileImage();
    }

    /**
     * Drops the references to the nodes and the image; the view cannot be used after this.
     */
    public final void dispose() {
        currentNode = null;
        nodes = null;
        mapImage = null;
    }

    /**
     * Searches depth-first through the predecessors that cover the point and span. The first
     * covering branch wins and yields its deepest covering node; node itself is returned when none
     * covers.
     */
    private MapMarker findNodeAt(long x, long y, MapMarker node, long width, long height) {
        MapMarker found;

        int predCount = node.predecessors.size();
        for (int i = 0; i < predCount; ++i) {
            Edge pred;
            if ((pred = (Edge) node.predecessors.elementAt(i)).target.covers(x, y, width, height)) {
                if ((found = findNodeAt(x, y, pred.target, width, height)) != null) {
                    return found;
                }
            }
        }
        return node;
    }

    /**
     * Places the cursor's top-left corner, not its centre, at the map point, using 10-bit fixed
     * point: area 200, node width 8000 and offset 2000 give 204800 / (8192000 / 2000) = 204800 /
     * 4096 = 50, so cursorX = viewLeft + 50.
     */
    private void centerOn(long x, long y) {
        int newX, newY;

        if (x != currentNode.x) {
            newX = (int) (viewLeft + (mapAreaWidth << 10) / ((currentNode.width << 10) / (x - currentNode.x)));
        } else {
            newX = viewLeft;
        }
        cursorX = newX;

        if (y != currentNode.y) {
            newY = (int) (viewTop + (mapAreaHeight << 10) / ((currentNode.height << 10) / (y - currentNode.y)));
        } else {
            newY = viewTop;
        }
        cursorY = newY;
    }

    /**
     * Converts cursorY to a map y in oldNode's frame, then back to a screen y in newNode's frame,
     * so the cursor keeps its map position across a node change; edgeX does the same for x.
     */
    private int edgeY(MapMarker oldNode, MapMarker newNode) {
        long edgeY = cursorY > viewTop ?
                oldNode.y + (oldNode.height << 10) / ((mapAreaHeight << 10) / (cursorY - viewTop)) :
                oldNode.y;

        if (edgeY != newNode.y) {
            return (int) (viewTop + (mapAreaHeight << 10) / ((newNode.height << 10) / (edgeY - newNode.y)));
        }
        return viewTop;
    }

    private int edgeX(MapMarker oldNode, MapMarker newNode) {
        long edgeX = cursorX > viewLeft ?
                oldNode.x + (oldNode.width << 10) / ((mapAreaWidth << 10) / (cursorX - viewLeft)) :
                oldNode.x;

        if (edgeX != newNode.x) {
            return (int) (viewLeft + (mapAreaWidth << 10) / ((newNode.width << 10) / (edgeX - newNode.x)));
        }
        return viewLeft;
    }

    /**
     * Does nothing when inactive. With no image data it asks the host for the node's image and
     * clears the current one; otherwise it decodes only when the node has changed since the last
     * decode.
     */
    public final void loadTileImage() {
        if (!active) return;
        if (currentNode.imageData == null) {
            host.reportOverviewProgress = true;
            host.requestMiniMap(host.getMapId(), currentNode.id);
            mapImage = null;
            loadedImageId = -1;
            return;
        }

        if (loadedImageId != currentNode.id) {
            Image loadedImg = null;
            try {
                loadedImg = Image.createImage(currentNode.imageData, 0,
                        currentNode.imageData.length);
            } catch (Exception e) {
            } catch (OutOfMemoryError err) {
            }

            // Null here means decoding failed, including on running out of memory; the image is
            // cleared and the id set to -1 so a later call retries.
            if (loadedImg != null) {
                mapImage = null;
                mapImage = loadedImg;
                loadedImageId = currentNode.id;
            } else {
                mapImage = null;
                loadedImageId = -1;
            }
        }
    }

    /**
     * Returns true after switching currentNode. The four border tests match the exact positions
     * clampCursor produces, so only a cursor pushed against a border leaves the node.
     * clampCursorLoose then keeps it one pixel inside, so the same test does not fire again at
     * once.
     */
    private boolean stepToNeighbor() {
        MapMarker prevNode;

        // left boundary
        if (cursorX == viewLeft && currentNode.successors.size() != 0) {
            Edge edge = (Edge) currentNode.successors.elementAt(0);
            prevNode = currentNode;

            cursorY = edgeY(prevNode, edge.target);
            currentNode = edge.target;

            recomputeCursorSize();
            // Puts the cursor's right side at the left edge of where the old node sits within the
            // successor's area.
            cursorX = edge.minX - cursorWidth;
            clampCursorLoose();
            loadTileImage();
            return true;
        }

        // right boundary
        if (cursorX == viewRight - cursorWidth - 1 && currentNode.successors.size() != 0) {
            Edge edge = (Edge) currentNode.successors.elementAt(0);
            prevNode = currentNode;

            cursorX = edge.maxX;
            cursorY = edgeY(prevNode, edge.target);
            currentNode = edge.target;

            recomputeCursorSize();
            clampCursorLoose();
            loadTileImage();
            return true;
        }

        // top boundary
        if (cursorY == viewTop && currentNode.successors.size() != 0) {
            Edge edge = (Edge) currentNode.successors.elementAt(0);
            prevNode = currentNode;

            cursorX = edgeX(prevNode, edge.target);
            currentNode = edge.target;

            recomputeCursorSize();
            cursorY = edge.minY - cursorHeight;
            clampCursorLoose();
            loadTileImage();
            return true;
        }

        // bottom boundary
        if (cursorY == viewBottom - cursorHeight - 1 && currentNode.successors.size() != 0) {
            Edge edge = (Edge) currentNode.successors.elementAt(0);
            prevNode = currentNode;

            cursorY = edge.maxY;
            cursorX = edgeX(prevNode, edge.target);
            currentNode = edge.target;

            recomputeCursorSize();
            clampCursorLoose();
            loadTileImage();
            return true;
        }

        // check predecessors for zoom
        int predCount = currentNode.predecessors.size();
        // Zooms into a linked node only when the cursor overlaps its rectangle and the node is
        // larger than the screen's span at this zoom in both directions.
        int spanWidth = screenWidth << host.getZoomShiftAt(zoomLevel);
        int spanHeight = screenHeight << host.getZoomShiftAt(zoomLevel);

        for (int i = 0; i < predCount; ++i) {
            Edge edge;
            if ((edge = (Edge) currentNode.predecessors.elementAt(i)).overlaps(
                    cursorX, cursorY, cursorX + cursorWidth, cursorY + cursorHeight)
                    && edge.target.height > spanHeight
                    && edge.target.width > spanWidth) {

                int newX = edgeX(prevNode = currentNode, edge.target);
                int newY = edgeY(prevNode, edge.target);
                currentNode = edge.target;

                recomputeCursorSize();
                cursorX = newX;
                cursorY = newY;

                clampCursorLoose();
                loadTileImage();
                return true;
            }
        }
        return false;
    }

    // Screen rectangle of a linked node inside the overview area.
    private static final class Edge {
        int minX;
        int minY;
        int maxX;
        int maxY;
        MapMarker target;

        /**
         * Bounds are inclusive, so rectangles that only touch at an edge still count as
         * overlapping.
         */
        public final boolean overlaps(int x1, int y1, int x2, int y2) {
            if (x2 >= minX && x1 <= maxX && y2 >= minY && y1 <= maxY) {
                return true;
            }
            return false;
        }
    }

    /**
     * Inverse of centerOn: turns the screen x into a map x in currentNode's frame; at or left of
     * viewLeft it gives the node's left edge. cursorMapY does the same for y.
     */
    private long cursorMapX() {
        long mapX = cursorX > viewLeft ?
                currentNode.x + (currentNode.width << 10) / ((mapAreaWidth << 10) / (cursorX - viewLeft)) :
                currentNode.x;

        return mapX;
    }

    private long cursorMapY() {
        long mapY = cursorY > viewTop ?
                currentNode.y + (currentNode.height << 10) / ((mapAreaHeight << 10) / (cursorY - viewTop)) :
                currentNode.y;

        return mapY;
    }

    /**
     * Sets zoom and position together under the host's lock, then leaves overview mode; the map
     * coordinates are narrowed to int before being widened back to long.
     */
    public final void select() {
        synchronized (host) {
            host.setSelectedIndex(zoomLevel);
            host.setViewPosition((long) (int) cursorMapX(),
                    (long) (int) cursorMapY());
        }
        host.setOverview(false);
    }

    // Returns 0 if the cursor fits, 1 if clamped to the map area, 2 if clamped to the minimum size.
    private int recomputeCursorSize() {
        int sizeStatus = 0;

        // Example: area 200, node width 8000, screen 240 with shift 2 (span 960): 8192000 / 960 =
        // 8533, and 204800 / 8533 = 24 px.
        cursorWidth = (int) ((mapAreaWidth << 10) /
                ((currentNode.width << 10) / (screenWidth << host.getZoomShiftAt(zoomLevel))));
        if (cursorWidth > mapAreaWidth) {
            sizeStatus = 1;
            cursorWidth = mapAreaWidth;
        } else {
            if (cursorWidth < 2) {
                sizeStatus = 2;
                cursorWidth = 2;
            }
        }
        // Height is checked after width, so when both are clamped the height's status is the one
        // returned.
        if ((cursorHeight = (int) ((mapAreaHeight << 10) / ((currentNode.height << 10) / (screenHeight << host.getZoomShiftAt(zoomLevel))))) > mapAreaHeight) {
            sizeStatus = 1;
            cursorHeight = mapAreaHeight;
        } else {
            if (cursorHeight < 2) {
                sizeStatus = 2;
                cursorHeight = 2;
            }
        }
        return sizeStatus;
    }

    public final boolean hasTileData() {
        if (currentNode.imageData == null) return false;
        return true;
    }

    /**
     * Must run before any MapView is built. Example: a city 4000 by 2000 with w 200 gives
     * mapAreaHeight (2000<<6) / ((4000<<6) / 200) = 128000 / 1280 = 100.
     */
    public static void initLayout() {
        host = MapController.getInstance();
        screenWidth = MapCanvas.screenWidth;
        screenHeight = MapCanvas.screenHeight;

        int w = Math.min(screenWidth, screenHeight - MapCanvas.topBarHeight - MapCanvas.bottomBarHeight);

        long mapWidth = host.getCity().width;
        long mapHeight = host.getCity().height;

        if (mapWidth >= mapHeight) {
            mapAreaHeight = (int) ((mapHeight << 6) / ((mapWidth << 6) / w));
            mapAreaWidth = w;
        } else {
            mapAreaWidth = (int) ((mapWidth << 6) / ((mapHeight << 6) / w));
            mapAreaHeight = w;
        }

    }

    public final void zoomIn() {
        synchronized (this) {
            if (zoomLevel < host.getLevelCount() - 1) {
                zoomLevel++;
                int sizeStatus;

                // Moves the corner by half the new size, unless the cursor was forced to the
                // 2-pixel minimum.
                if ((sizeStatus = recomputeCursorSize()) != 2) {
                    cursorX += cursorWidth >>> 1;
                    cursorY += cursorHeight >>> 1;
                }

                clampCursor();
                stepToNeighbor();

                MapCanvas.needsRedraw = true;
            }
        }
        host.screen.repaint();
    }

    public final void zoomOut() {
        synchronized (this) {
            if (zoomLevel > 0) {
                int sizeStatus;
                zoomLevel--;

                // If the cursor no longer fits, it is parked at the top-left corner so
                // stepToNeighbor's left-border test moves to the successor; with no successor the
                // zoom change is undone.
                if ((sizeStatus = recomputeCursorSize()) == 1) {
                    if (currentNode.successors.size() != 0) {
                        cursorX = viewLeft;
                        cursorY = viewTop;
                        stepToNeighbor();
                    } else {
                        zoomLevel++;
                        recomputeCursorSize();
                    }
                } else if (sizeStatus != 2) {
                    // Moves the corner back by a quarter of the new size before clamping.
                    cursorX -= cursorWidth >>> 2;
                    cursorY -= cursorHeight >>> 2;
                    clampCursor();
                } else {
                    clampCursor();
                }
                MapCanvas.needsRedraw = true;
            }
        }
        host.screen.repaint();
    }


    /**
     * step is in pixels. Bits 1, 2, 4 and 8 in either key state mean left, right, up and
     * down. Left beats right and up beats down, but diagonals combine.
     */
    public final void moveCursor(int step, int pressedKeys, int releasedKeys) {
        // Position changes even outside overview mode; clamping and node changes run only while
        // host.overview is set.
        synchronized (host) {
            if ((pressedKeys & 1) != 0 || (releasedKeys & 1) != 0) {
                cursorX -= step;
                MapCanvas.needsRedraw = true;
            } else if ((pressedKeys & 2) != 0 || (releasedKeys & 2) != 0) {
                cursorX += step;
                MapCanvas.needsRedraw = true;
            }

            if ((pressedKeys & 4) != 0 || (releasedKeys & 4) != 0) {
                cursorY -= step;
                MapCanvas.needsRedraw = true;
            } else if ((pressedKeys & 8) != 0 || (releasedKeys & 8) != 0) {
                cursorY += step;
                MapCanvas.needsRedraw = true;
            }

            if (!host.overview) return;

            clampCursor();
            stepToNeighbor();
        }
    }

    /**
     * Keeps the cursor one pixel further in than clampCursor, away from the exact positions
     * stepToNeighbor treats as a border.
     */
    private void clampCursorLoose() {
        // cursor X out of left boundary
        if (cursorX <= viewLeft) {
            cursorX = viewLeft + 1;
        } // right boundary
        else if (cursorX + cursorWidth >= viewRight - 1) {
            cursorX = viewRight - cursorWidth - 2;
        }

        // cursor Y out of top boundary
        if (cursorY <= viewTop) {
            cursorY = viewTop + 1;
        } // bottom boundary
        else if (cursorY + cursorHeight >= viewBottom - 1) {
            cursorY = viewBottom - cursorHeight - 2;
        }
    }

    /**
     * Pins the cursor inside the area; the pinned positions are the ones stepToNeighbor tests for.
     */
    private void clampCursor() {
        // cursor X out of left boundary
        if (cursorX < viewLeft) {
            cursorX = viewLeft;
        } // right boundary
        else if (cursorX + cursorWidth >= viewRight - 1) {
            cursorX = viewRight - cursorWidth - 1;
        }

        // cursor Y out of top boundary
        if (cursorY <= viewTop) {
            cursorY = viewTop;
        } // bottom boundary
        else if (cursorY + cursorHeight >= viewBottom - 1) {
            cursorY = viewBottom - cursorHeight - 1;
        }
    }


    public final void paint(Graphics graphics) {
        // Fills the four margins around the area with white, leaving the area itself to the image
        // or the tiles.
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, viewTop);
        graphics.fillRect(0, viewBottom, screenWidth, screenHeight - viewBottom);
        graphics.fillRect(0, viewTop, viewLeft, mapAreaHeight);
        graphics.fillRect(viewRight, viewTop, screenWidth - viewRight, mapAreaHeight);

        // The clip keeps the centred image and the tile grid inside the area; it is reset to the
        // full screen before the outlines are drawn.
        graphics.setClip(viewLeft, viewTop, mapAreaWidth, mapAreaHeight);

        if (mapImage != null) {
            graphics.setColor(0xffffff);
            graphics.fillRect(viewLeft, viewTop, mapAreaWidth, mapAreaHeight);
            graphics.drawImage(mapImage, viewLeft + (mapAreaWidth >>> 1), viewTop + (mapAreaHeight >>> 1), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            for (int tileX = 0; tileX <= tilesAcross; tileX++) {
                for (int tileY = 0; tileY <= tilesDown; tileY++) {
                    graphics.drawImage(MapController.emptyTile, viewLeft + tileX * 128, viewTop + tileY * 128, 0);
                }
            }

        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x000000);

        graphics.drawRect(cursorX, cursorY, cursorWidth, cursorHeight);
        // drawRect covers width + 1 pixels, so the -1 keeps the border inside the area.
        graphics.drawRect(viewLeft, viewTop, mapAreaWidth - 1, mapAreaHeight - 1);
    }
}
