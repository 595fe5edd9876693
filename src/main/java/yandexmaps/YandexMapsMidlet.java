/*
 * MIDlet entry point. The constructor records the singleton and builds and starts the map canvas,
 * startApp shows the canvas and launches a backlight thread at most once, and destroyApp shuts the
 * canvas down before notifying the platform.
 */
package yandexmaps;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class YandexMapsMidlet extends MIDlet {
    private MapCanvas mapScreen;
    static YandexMapsMidlet instance;
    private boolean lightKeeperStarted;

    /**
     * The canvas is created and started at construction, before the platform calls startApp.
     */
    public YandexMapsMidlet () {
        instance = this;
        mapScreen = new MapCanvas();
        mapScreen.startApp();
    }

    protected void startApp() throws MIDletStateChangeException {
        if (3 != TileCache.detectPlatform() && !lightKeeperStarted) {
            // Backlight keeper, not started on platform 3, where no vendor matched. It polls
            // MapCanvas.gpsStatus every 2 s and never exits, so a resume (startApp again) keeps
            // the one already started.
            lightKeeperStarted = true;
            new Thread() {
                public final void run() {
                    int delay = 2000;

                    while (true) {
                        // Any non-zero status turns the backlight on each cycle; status 1 is
                        // consumed by resetting it to 0 and makes the next sleep 20 s.
                        if (MapCanvas.gpsStatus != 0) {
                            delay = 2000;
                            if (MapCanvas.gpsStatus == 1) {
                                MapCanvas.gpsStatus = 0;
                                delay = 20000;
                            }
                            MapCanvas.setBacklight(true);
                        } else {
                            // A delay other than 2000 means the last cycle handled status 1, so
                            // after that 20 s wait the backlight is switched off.
                            if (delay != 2000) {
                                MapCanvas.setBacklight(false);
                            }
                            delay = 2000;
                        }
                        try {
                            sleep(delay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
        Display.getDisplay(this).setCurrent(mapScreen);
    }

    protected void pauseApp() {
    }

    /**
     * Shuts the canvas down, requests gc and pauses 200 ms before telling the platform the MIDlet
     * is destroyed.
     */
    protected synchronized void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        MapCanvas.instance.shutdown();
        System.gc();
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        notifyDestroyed();
    }

    public static YandexMapsMidlet getInstance() {
        return instance;
    }
}
