package yandexmaps;

import java.util.TimerTask;

/**
 * Timer task that ends a zoom step once the zoom box delay has passed.
 */
final class ZoomTask extends TimerTask {
    private final MapController controller;
    public volatile boolean cancelled = false;

    ZoomTask(MapController controller) {
        this.controller = controller;
    }

    public final void run() {
        controller.onZoomAnimationEnd(this);
    }
}
