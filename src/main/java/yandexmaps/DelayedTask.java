package yandexmaps;

import java.util.TimerTask;

final class DelayedTask extends TimerTask {

    ConnectionChecker owner = null;
    int mode;
    public volatile boolean done = false;

    public DelayedTask(ConnectionChecker owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    /**
     * Flags ConnectionChecker.aborted before reporting. Mode 0 reports success, any other mode
     * failure.
     */
    public final void run() {
        ConnectionChecker.aborted = true;
        if (mode == 0) owner.succeed(this);
        else owner.fail(this);
    }

}
