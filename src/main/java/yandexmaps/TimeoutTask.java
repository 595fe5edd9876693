package yandexmaps;

import java.util.TimerTask;

/**
 * Timer task that hands itself back to the map controller when it fires.
 */
final class TimeoutTask extends TimerTask {

    public boolean cancelled = false;

    public TimeoutTask() {

    }


    /**
     * Runs on the Timer's background thread.
     */
    public final void run() {
        MapController.getInstance().onReloadTimeout(this);
    }
}
