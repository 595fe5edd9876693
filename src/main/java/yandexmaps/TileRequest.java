/*
 * Carries the parameters of one TileLoader job, and kind decides which URL is built and which
 * fields it uses. measure ranks requests for the queue sort: kind 1 outranks every other kind,
 * kind 0 outranks kinds 2 and 3, and kind 2 outranks kind 3. Within kind 0 or kind 2, the higher
 * priority wins. TileLoader takes the last element after sorting, so the highest-ranked request is
 * fetched first.
 */
package yandexmaps;

final class TileRequest implements Measurable {
    int kind;
    int mapId;
    int tileY;
    int tileX;
    long offsetY;
    long offsetX;
    int zoom;
    int priority;
    double latitude;
    double longitude;
    double avgSpeed;
    double direction;
    long stamp;
    int variant;

    public final int measure(Object other) {
        TileRequest tileRequest = (TileRequest) other;

        if (this.kind == 1) {
            if (tileRequest.kind == 1) {
                return 0;
            } else {
                return 1;
            }
        }

        if (this.kind == 0) {
            if (tileRequest.kind == 2 || tileRequest.kind == 3) {
                return 1;
            } else if (tileRequest.kind == 1) {
                return -1;
            } else if (this.priority > tileRequest.priority) {
                return 1;
            } else if (this.priority < tileRequest.priority) {
                return -1;
            } else if (this.priority == tileRequest.priority) {
                return 0;
            }
        }

        if (this.kind == 2) {
            if (tileRequest.kind == 0 || tileRequest.kind == 1) {
                return -1;
            } else if (tileRequest.kind == 3) {
                return 1;
            } else if (this.priority > tileRequest.priority) {
                return 1;
            } else if (this.priority < tileRequest.priority) {
                return -1;
            } else if (this.priority == tileRequest.priority) {
                return 0;
            }
        }

        if (this.kind == 3) {
            if (tileRequest.kind == 0 || tileRequest.kind == 1 || tileRequest.kind == 2) {
                return -1;
            } else {
                return 0;
            }
        }

        // Kinds outside 0 to 3 always measure 1.
        return 1;
    }
}
