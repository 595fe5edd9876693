package yandexmaps;

import java.util.TimerTask;

final class DelayedTask extends TimerTask {

    ConnectionChecker owner = null;
    int stage;
    public volatile boolean done = false;

    public DelayedTask(ConnectionChecker owner, int stage) {
        this.owner = owner;
        this.stage = stage;
    }

    /**
     * Flags ConnectionChecker.aborted before reporting. Stage 0 (the HTTP request) reports no
     * internet, any other stage failure.
     */
    public final void run() {
        ConnectionChecker.aborted = true;
        if (stage == 0) owner.reportNoInternet(this);
        else owner.fail(this);
    }

}
