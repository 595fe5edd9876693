package yandexmaps;

import com.motorola.multimedia.Lighting;
import com.nokia.mid.ui.DeviceControl;
import com.samsung.util.LCDLight;
import com.siemens.mp.game.Light;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Главный экран приложения: отрисовка интерфейса, обработка клавиш
 * и переходы между состояниями (экранами).
 */
public final class MapCanvas extends Canvas implements Runnable {

    /**
     * The single canvas, assigned in startApp rather than in the constructor, so getInstance
     * returns null until startApp has run. Static code and callbacks reach the canvas through it.
     */
    public static MapCanvas instance;
    /**
     * Thread that executes run(); created and started in startApp.
     */
    public volatile Thread mainThread = null;
    /**
     * Thread running the ConnectionChecker that connect starts while loadStage is below 0; set
     * back to null when the check result arrives as request -1.
     */
    public Thread checkerThread = null;

    /**
     * Loop condition of run(). startApp sets it and shutdown clears it as its last step, which
     * ends the loop and lets run destroy the midlet.
     */
    public boolean running;

    /**
     * Number of the screen now shown; -1 until the first setScreen. processInput, drawScreen, the
     * timer tasks and the network callbacks all branch on it, and setScreen copies the old value
     * into prevState before changing it.
     */
    public static int screenState = -1;
    /**
     * Screen shown before the current one. handleSelection and handleSubmit read it to know which
     * menu the chosen entry came from, and a few paths in processInput assign it directly before
     * calling handleSubmit.
     */
    public static int prevState = -1;

    /**
     * The one pending key, written by keyPressed and reset to 0 by processInput after handling.
     * keyPressed ignores presses while it is non-zero, so only one key is queued. Codes: arrows 1,
     * 2, 4, 8, fire 32, center soft 16, left soft 65, right soft 66, clear 96, star 64, pound -128
     * (it is a byte), and digits 80 plus the digit, so key 3 is 83.
     */
    public byte keyState = 0;
    /**
     * True from a key press until its release.
     */
    public static boolean keyHeld;
    /**
     * Set by keyPressed; while it is true, each pass of processInput lets mainMenu commit a
     * pending text edit before the key is handled.
     */
    public static boolean keyActive;

    // Текстовые области
    RichTextField mainMenu;
    /**
     * Context menu with short action lists (Search/Back, Go/Delete and the like) shown over
     * screens 4, 16, 22, 24, 35, 53, 55 and 62; processInput moves its selection instead of
     * mainMenu's on those screens.
     */
    RichTextField listMenu;
    /**
     * Shows the name label of the place or point the map was moved to; cleared on city change and
     * when points are hidden.
     */
    RichTextField hintMenu;
    /**
     * Carries search progress, GPS status messages and the processing notice; while it is visible,
     * the list navigation in processInput is skipped.
     */
    RichTextField statusMenu;
    /**
     * Carries connection messages and load progress, written by showMessage and setProgress and
     * hidden by the 1 s message timer (slot 10).
     */
    RichTextField alertMenu;
    /**
     * Carries hints and the traffic level notice; noticeState tracks what it shows, and the hide
     * timer (slots 90 and 99) clears it after 10 s.
     */
    RichTextField noticeMenu;
    /**
     * Paints the soft-key labels last on every screen; the labels themselves are static in
     * TitleBar.
     */
    TitleBar overlay;
    /**
     * Loads and saves persistent state and keeps the downloaded banner image bytes between runs.
     */
    MapStorage storage;
    MarkerTable pointStore;
    /**
     * Map drawing, scrolling, traffic layer, markers and GPS; created in startApp, so its methods
     * are usable only after startApp.
     */
    MapController mapEngine;

    /**
     * Holds the splash picture loaded in startApp and later the decoded banner image for screens
     * 20 and 49; set to null once a banner reply arrives and when leaving the banner.
     */
    private Image startupImage;

    /**
     * Platform code from TileCache.detectPlatform; selects soft-key codes, keypad character
     * tables, the backlight API and the icon size suffix of the update link.
     */
    public static int deviceType;

    // Параметры карты
    public static int mapId = 101;
    /**
     * Zoom, centre and map type of the view to restore; filled by saveState, saveMapState,
     * restoreView, moveToPoint and showPlace and passed to mapEngine.moveTo.
     */
    public static int zoomLevel;
    public static long centerX;
    public static long centerY;
    public static int mapType;

    // Сохраненные виды по картам: id, масштаб, x, y, тип карты, пробки
    public static int[][] savedViews;

    /**
     * Latest application version from the start reply, as a number such as 107 that screen 17
     * formats as 1.07.
     */
    public static int remoteVersion;
    /**
     * True when 106 is below the server's minimum version; declining the update offer then leads
     * to screen 19 instead of the map.
     */
    public static boolean updateRequired;

    /**
     * Update link built from the start reply with an icon-size ending; shown on screen 18.
     */
    public static String jadUrl;
    /**
     * When non-empty after the start or map reply, MapRequest.requestData is sent for it before
     * any traffic request.
     */
    public static String dataUrl;
    /**
     * Banner texts and targets from the start or banner reply; a call number or link turns the
     * banner cycle on and chooses the left soft-key label and the Downloader mode in openBanner.
     */
    public static String infoText;
    public static String callNumber;
    public static String linkUrl;
    public static String linkText;
    /**
     * Interval in ms before a new banner is requested; the default 1800000 is 30 minutes, and the
     * server value is multiplied by 1000.
     */
    public static int updateInterval;
    /**
     * Idle time in ms before the stored banner is shown; default 10000.
     */
    public static int idleTimeout;

    /**
     * Banner cycle phase. 10 disables banners; 0 waits idleTimeout and then shows the stored
     * banner, moving to 1; scheduling in phase 1 waits updateInterval and moves to 2; in phase 2
     * the timer requests a new banner, whose reply parses the settings and sets 3; the next banner
     * reply in phase 3 sets 0 and restarts the idle wait. keyReleased restarts the timer only
     * below phase 2.
     */
    public static byte bannerPhase;

    /**
     * Set by any code that changed what is shown; the run loop repaints while it is true and paint
     * clears it.
     */
    public static boolean needsRedraw = true;

    /**
     * Last percent passed to setProgress; shown capped at 100.
     */
    public static int loadProgress;
    /**
     * Search download percent shown in the last line of statusMenu by onLoadProgress.
     */
    public static int downloadPercent;

    public static short topBarHeight;
    public static short bottomBarHeight;

    /**
     * Map data timestamp from the start reply; newer than the cached timestamp means maps are
     * downloaded again, and it is handed to mapEngine.saveAndStop on exit.
     */
    public static long mapStamp;

    /**
     * Screen size in pixels, read in the constructor and updated by sizeChanged.
     */
    public static short screenWidth = 0;
    public static short screenHeight = 0;

    /**
     * Platform key codes of the soft keys, compared by absolute value in keyToAction; clearKey
     * keeps its default 0 on platform types 0, 2 and 6.
     */
    public static short centerSoftKey;
    public static short leftSoftKey;
    public static short rightSoftKey;
    public static short clearKey;

    /**
     * Whether saved points are drawn on the map; togglePoints and the point menus change it and
     * push markers to the engine.
     */
    public static boolean showPoints;
    /**
     * Connection checker whose state (0, 1 or 2) is read when the check reply arrives; set to null
     * afterwards so connect can start a new one.
     */
    public static ConnectionChecker checker;
    /**
     * Set after a failed connection or offline choice; setProgress then shows the network error
     * instead of progress, and the stored banner is not shown.
     */
    public static boolean networkError;
    /**
     * 0 until a hint is shown, 1 while a hint is showing (it takes the arrow keys and blocks map
     * scrolling), 2 after a traffic notice or after a hint closed.
     */
    private int noticeState;
    /**
     * Set when screen 17 is built so the update offer appears once per run.
     */
    boolean updatePrompted = false;

    /**
     * Parallel arrays for recent addresses, street results and house results; recentCoords rows
     * are id, x, y, kind and map id, streetCoords rows id, x, y and kind, houseCoords rows id, x
     * and y.
     */
    public static String[] recentNames;
    public static String[] streetNames;
    public static String[] houseNames;
    public static int[][] streetCoords;
    public static int[][] houseCoords;
    public static int[][] recentCoords;

    /**
     * One counter per hint text, sixteen in all; the random pick skips hints shown twice.
     */
    public static int[] hintCounts;
    /**
     * Total hints shown; no hint is shown once it reaches 32.
     */
    public static int hintsShown;

    // Параметры GPS-приемника
    public static boolean gpsTracking;
    /**
     * True after a successful onGpsConnect, false after a failed connect or onGpsOff; chooses
     * between the search/connect and disconnect entries in settings.
     */
    public static boolean gpsConnected;
    /**
     * True once a position fix arrived; only then does the GPS key toggle following instead of
     * connecting.
     */
    public static boolean gpsReady;
    /**
     * Set when the start request goes out while following GPS, so the next entry to the map
     * reconnects the receiver; cleared after that reconnect.
     */
    private static boolean gpsRestartPending;

    /**
     * False only for unknown platform types; soft keys are then recognised by their key names
     * instead of codes.
     */
    public static boolean useKeyCodes;

    // Курсор в меню
    public static int savedCursor;
    /**
     * Selection and scroll row restored when a submenu is rebuilt; set to -1 to start at the
     * default entry.
     */
    public static int menuCursor;
    public static int cursorRow;

    /**
     * Set when screen 47 was opened with key 7 from the map, so its Back key returns to the map
     * instead of the main menu; cleared after any key on that screen.
     */
    private boolean viewFromMap;
    /**
     * City code from the start reply, sent with banner, start and traffic report requests; never
     * null, since a null reply value becomes "".
     */
    public static String cityCode;
    /**
     * User setting for the traffic layer, persisted with the view and per map in savedViews.
     */
    public static boolean showTraffic;
    /**
     * Blocks further traffic requests until the layer is turned on again or the city changes.
     */
    public static boolean trafficRequestSent;
    /**
     * Address of the last connected GPS receiver; when non-empty the GPS key connects to it
     * directly instead of searching.
     */
    public static String gpsAddress;
    /**
     * When true, position fixes start the engine's jam reporting and a lost signal stops it.
     */
    public static boolean jamReports;
    /**
     * True during startup; setProgress ignores progress while it is set, and the start and map
     * replies clear it.
     */
    public static boolean connecting;
    public static int gpsStatus;
    /**
     * Empty until the start request is sent, then the fixed platform tag used in that request and
     * later banner requests.
     */
    private String platformTag;
    /**
     * Startup step reached: -1 before the connection check, 0 after a good check, 1 after the
     * start reply, 2 after the map reply. connect sends the request for the next step, so calling
     * it again after a failure repeats the same step.
     */
    private byte loadStage;
    /**
     * Ensures the no-internet screen 65 is shown at most once per run.
     */
    private boolean errorShown;
    /**
     * Handshake flag between run and paint; see the wait loop in run.
     */
    private boolean repaintPending;

    /**
     * Chooses the "Пробки" or "Карта" label in setProgress; set by setLoadKind.
     */
    boolean loadingTraffic = false;

    // Таймер соединения
    Timer timeoutTimer;
    /**
     * One task shared by connection timeout slots 0, 1 and 2; armedTimeout holds the slot armed,
     * or -1.
     */
    TimerTask timeoutTask;
    int armedTimeout = -1;

    // Таймер сообщений
    Timer alertTimer;
    /**
     * Message timer hides alertMenu after 1 s; busy timer shows the processing notice 1 s after a
     * search download reaches 100%.
     */
    TimerTask alertTask;
    Timer busyTimer;
    TimerTask busyTask;

    // Таймер повтора нажатой клавиши
    Timer repeatTimer;
    /**
     * Key repeat: repeatActive blocks a second repeat task, repeatAction selects the editing or
     * selection step (0 to 4, -1 none), and repeatDelay shrinks by 100 ms per step from 500 to
     * 200.
     */
    TimerTask repeatTask;
    public static boolean repeatActive;
    static int repeatAction = -1;
    static int repeatDelay = 500;

    // Таймер скрытия оповещения
    Timer hideTimer;
    /**
     * Timer that hides noticeMenu; hideScheduled keeps a second request from replacing a pending
     * one until cancelTask clears it.
     */
    TimerTask hideTask;
    boolean hideScheduled;

    // Таймер загрузки баннера
    Timer bannerTimer;
    /**
     * Timer of the banner cycle described at bannerPhase.
     */
    TimerTask bannerTask;

    // Таймер ожидания
    private boolean waitOpensMap;
    /**
     * Two-second wait timer (slots 4 and 5); waitLock keeps the wait task and the splash setup in
     * setScreen from both opening the map.
     */
    Timer waitTimer;
    TimerTask waitTask;
    Object waitLock = new Object();

    /**
     * Off-screen image used only on platform type 0; paint draws into it and then copies it to the
     * screen.
     */
    public Image backBuffer;
    /**
     * Names of Bluetooth devices found so far, grown by onDeviceFound; null before the first find
     * of a new search.
     */
    String[] deviceNames;

    /**
     * Sets defaults, platform key codes and keypad tables, empty result lists and the text fields;
     * mapEngine and instance are not set here but in startApp.
     */
    public MapCanvas() {
        loadStage = -1;
        errorShown = false;
        networkError = false;
        connecting = true;
        platformTag = "";
        gpsStatus = 0;
        jamReports = false;
        gpsRestartPending = false;
        gpsAddress = "";
        gpsConnected = false;
        gpsTracking = false;
        gpsReady = false;
        noticeState = 0;
        savedViews = new int[0][6];
        showTraffic = true;
        trafficRequestSent = false;
        viewFromMap = false;
        useKeyCodes = true;
        bannerPhase = 10;
        savedCursor = -1;
        menuCursor = -1;
        cursorRow = -1;
        updateInterval = 1800000;
        idleTimeout = 10000;
        // Full-screen mode before reading the size, so getWidth and getHeight below report the
        // whole display.
        setFullScreenMode(true);
        // Sixteen counters, one for each hint case 1 to 16 in showHint.
        hintCounts = new int[16];
        hintsShown = 0;

        // Определяем тип телефона
        deviceType = TileCache.detectPlatform();

        // Коды софт-клавиш, раскладка и подсветка для платформы
        switch (deviceType) {
            // Each case sets the soft-key codes and may replace some keypad letter tables in
            // RichTextField.charTables, which text entry uses; mirrored swaps the roles of star
            // and pound in editField and processInput.
            case 0:
                centerSoftKey = -26;
                leftSoftKey = -1;
                rightSoftKey = -4;
                RichTextField.mirrored = false;
                RichTextField.charTables[0][0] = ".,-0";
                RichTextField.charTables[0][1] = " 1";
                RichTextField.charTables[0][3] = "деёжз3";
                RichTextField.charTables[0][5] = "мно5";
                RichTextField.charTables[0][6] = "прс6";
                RichTextField.charTables[0][7] = "туфх7";
                RichTextField.charTables[0][8] = "цчшщъ8";
                RichTextField.charTables[0][9] = "ыьэюя9";
                RichTextField.charTables[1][0] = ".,-0";
                RichTextField.charTables[1][1] = " 1";
                break;
            case 1:
                centerSoftKey = -5;
                leftSoftKey = -6;
                rightSoftKey = -7;
                clearKey = -8;
                RichTextField.mirrored = false;
                // Class.forName throws a checked exception when the vendor class is absent, so the
                // vendor call is skipped and the backlight left unchanged on phones without it.
                try {
                    Class.forName("com.nokia.mid.ui.DeviceControl");
                    DeviceControl.setLights(0, 100);
                } catch (Exception ex) {
                }
                break;
            case 2:
                centerSoftKey = 20;
                leftSoftKey = 21;
                rightSoftKey = 22;
                RichTextField.mirrored = false;
                RichTextField.charTables[0][0] = "0";
                RichTextField.charTables[0][8] = "шщыь8";
                RichTextField.charTables[0][9] = "эюя9";
                RichTextField.charTables[0][10] = " ";
                RichTextField.charTables[1][0] = "0";
                RichTextField.charTables[1][10] = " ";
                try {
                    Class.forName("com.motorola.multimedia.Lighting");
                    Lighting.backlightOn();
                } catch (Exception ex) {
                }
                break;
            case 4:
                centerSoftKey = -5;
                leftSoftKey = -6;
                rightSoftKey = -7;
                clearKey = -8;
                RichTextField.mirrored = false;
                RichTextField.charTables[0][0] = "0";
                RichTextField.charTables[0][10] = " ";
                RichTextField.charTables[1][0] = "0";
                RichTextField.charTables[1][10] = " ";
                try {
                    Class.forName("com.samsung.util.LCDLight");
                    // Requests the backlight for the longest duration the int argument allows.
                    LCDLight.on(Integer.MAX_VALUE);
                } catch (Exception ex) {
                }
                break;
            case 5:
                centerSoftKey = -5;
                leftSoftKey = -6;
                rightSoftKey = -7;
                clearKey = -8;
                RichTextField.mirrored = true;
                RichTextField.charTables[0][0] = "0";
                RichTextField.charTables[0][3] = "деёжз3";
                RichTextField.charTables[0][10] = " ";
                RichTextField.charTables[1][0] = "0";
                RichTextField.charTables[1][10] = " ";
                try {
                    Class.forName("com.nokia.mid.ui.DeviceControl");
                    DeviceControl.setLights(0, 100);
                } catch (Exception ex) {
                }
                break;
            case 6:
                centerSoftKey = -5;
                leftSoftKey = -6;
                rightSoftKey = -7;
                RichTextField.mirrored = false;
                RichTextField.charTables[0][0] = ".,-0";
                RichTextField.charTables[0][1] = " 1";
                RichTextField.charTables[0][3] = "деёжз3";
                RichTextField.charTables[0][5] = "мно5";
                RichTextField.charTables[0][6] = "прс6";
                RichTextField.charTables[0][7] = "туфх7";
                RichTextField.charTables[0][8] = "цчшщъ8";
                RichTextField.charTables[0][9] = "ыьэюя9";
                RichTextField.charTables[1][0] = ".,-0";
                RichTextField.charTables[1][1] = " 1";
                break;
            // Unknown platforms use common MIDP soft-key codes and fall back to key-name matching
            // in keyPressed.
            default:
                centerSoftKey = -5;
                leftSoftKey = -6;
                rightSoftKey = -7;
                clearKey = -8;
                useKeyCodes = false;
                break;
        }

        // Empty rather than null so length checks in setScreen and addRecent work before any
        // search.
        recentNames = new String[0];
        streetNames = new String[0];
        houseNames = new String[0];

        // Read once here; sizeChanged keeps these in step with later size changes.
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();

        new BitmapFont();
        BitmapFont.loadFont();

        // Only platform type 0 draws through a back buffer; paint also checks TileCache.platform
        // before using it.
        if (deviceType == 0) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
        }

        mainMenu = new RichTextField();
        listMenu = new RichTextField();
        hintMenu = new RichTextField();
        statusMenu = new RichTextField();
        alertMenu = new RichTextField();
        noticeMenu = new RichTextField();

        storage = new MapStorage();
        overlay = new TitleBar();
        pointStore = new MarkerTable();

        // Empty strings so the many equals("") checks work before the start reply fills them.
        jadUrl = "";
        dataUrl = "";
        infoText = "";
        callNumber = "";
        linkUrl = "";
        linkText = "";
        cityCode = "";
    }

    /**
     * Switches the backlight on or off for platform types 0, 1, 2 and 4; other types do nothing. A
     * missing vendor class throws from Class.forName, which the outer catch prints, except on type
     * 0, whose own catch ignores it.
     */
    public static void setBacklight(boolean on) {
        try {
            switch (deviceType) {
                case 0:
                    try {
                        Class.forName("com.siemens.mp.game.Light");
                        if (on) {
                            Light.setLightOn();
                        } else {
                            Light.setLightOff();
                        }
                    } catch (Exception ex) {
                    }
                    break;
                case 1:
                    Class.forName("com.nokia.mid.ui.DeviceControl");
                    if (on) {
                        DeviceControl.setLights(0, 100);
                    } else {
                        DeviceControl.setLights(0, 0);
                    }
                    break;
                case 2:
                    Class.forName("com.motorola.multimedia.Lighting");
                    if (on) {
                        Lighting.backlightOn();
                    } else {
                        Lighting.backlightOff();
                    }
                    break;
                case 4:
                    Class.forName("com.samsung.util.LCDLight");
                    if (on) {
                        LCDLight.on(Integer.MAX_VALUE);
                    } else {
                        LCDLight.off();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Код софт-клавиши: 5 - центр, 10 - левая, 11 - правая, 8 - очистка
    private static int keyToAction(int keyCode) {
        // Compared by absolute value, so a platform reporting -6 or 6 for the same key matches
        // either way. The first match wins. clearKey stays 0 on types 0, 2 and 6.
        int absCode = Math.abs(keyCode);
        // Example: leftSoftKey -6 and a reported code 6 both give 6, so the key maps to 10.
        if (absCode == Math.abs(centerSoftKey)) {
            return 5;
        }
        if (absCode == Math.abs(leftSoftKey)) {
            return 10;
        }
        if (absCode == Math.abs(rightSoftKey)) {
            return 11;
        }
        if (absCode == Math.abs(clearKey)) {
            return 8;
        }
        // -1 means the code is no soft key; keyPressed then sets no soft-key state.
        return -1;
    }

    // Передает сохраненные точки на карту
    private void pushPoints() {
        // Markers are cleared first so that pushing again after an add or delete does not
        // duplicate them.
        mapEngine.clearMarkers();
        // Walks the table from its last entry, so the newest stored point becomes the first record
        // handed to the engine.
        TileRecord[] entries = new TileRecord[MarkerTable.count];
        int index = 0;

        for (int i = MarkerTable.count - 1; i >= 0; i--) {
            entries[index] = new TileRecord();
            entries[index].x = MarkerTable.xs[i];
            entries[index].y = MarkerTable.ys[i];
            entries[index].name = MarkerTable.names[i];
            entries[index].mapId = MarkerTable.mapIds[i];
            index++;
        }

        // addPoints is called only when the table has at least one point.
        if (index > 0) {
            mapEngine.addPoints(entries);
        }
    }

    /**
     * Updates the static size, then lets the header and the map recompute their layout before the
     * repaint.
     */
    protected final void sizeChanged(int newWidth, int newHeight) {
        screenWidth = (short) newWidth;
        screenHeight = (short) newHeight;

        TitleBar.initHeader();
        mapEngine.relayout();
        repaint();
    }

    /**
     * Main loop on mainThread: handle at most one queued key, then either draw a frame and wait
     * for it or sleep 30 ms.
     */
    public final void run() {
        while (running) {
            // Input first, so a screen change caused by the key is drawn in the same pass.
            processInput();

            // isScrolling keeps frames coming while the map moves; applyScrollKeys advances the
            // scroll by one step before each frame.
            if (mapEngine.isScrolling() || needsRedraw) {
                mapEngine.applyScrollKeys();
                repaintPending = true;
                repaint();
                synchronized (this) {
                    try {
                        // Handshake with paint(): repaintPending is set before repaint() and
                        // cleared only inside paint(), so this thread blocks until the frame is
                        // drawn. Only one frame is in flight at a time, and mapEngine.applyScrollKeys()
                        // never runs while paint() is drawing. If paint() is never called, the
                        // loop stays here.
                        while (repaintPending) {
                            wait();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } else {
                try {
                    // Idle poll interval of 30 ms when nothing needs drawing.
                    Thread.sleep(30L);
                } catch (InterruptedException ie) {
                }
            }
        }

        // Reached after shutdown cleared running; the midlet is destroyed from this thread.
        if (!running) {
            try {
                YandexMapsMidlet.getInstance().destroyApp(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Parses a house reply into houseNames and houseCoords and returns true when it held at least
     * one house. On parse failure the lists are emptied and the error screen shown (60 for out of
     * memory, 59 otherwise), and false is returned.
     */
    private boolean parseHouseReply(byte[] data) {
        boolean found = false;
        SearchResult[] results = null;
        int count = 0;

        try {
            results = MapParser.parseHouses(data);
            if (results != null) {
                count = results.length;
            }
        } catch (OutOfMemoryError oome) {
            allocateLists(false, 0);
            setScreen(60);
            return false;
        } catch (Exception ex) {
            allocateLists(false, 0);
            setScreen(59);
            return false;
        }

        if (count != 0) {
            found = true;
        }
        // Sized by the parsed count; a null result already left count at 0.
        allocateLists(false, count);

        if (results == null || results.length == 0) {
            allocateLists(false, 0);
        } else {
            for (int i = 0; i < count; i++) {
                houseNames[i] = results[i].name;
                houseCoords[i][0] = results[i].id;
                houseCoords[i][1] = results[i].x;
                houseCoords[i][2] = results[i].y;
            }
        }
        // Text-entry mode 2 of mainMenu for the house list that follows.
        mainMenu.keyboardMode = 2;
        return found;
    }

    /**
     * Replaces the street lists (rows of 4 ints) or the house lists (rows of 3 ints) with empty
     * arrays of the given size. The old arrays are released before the new ones are allocated, so
     * both need not fit in memory at once.
     */
    private static void allocateLists(boolean streets, int capacity) {
        if (streets) {
            streetNames = null;
            streetNames = new String[capacity];
            streetCoords = null;
            streetCoords = new int[capacity][4];
            return;
        }
        houseNames = null;
        houseNames = new String[capacity];
        houseCoords = null;
        houseCoords = new int[capacity][3];
    }

    /**
     * Callback for finished requests, keyed by id: -1 connection check, 1 street search, 2 start
     * parameters, 3 banner, 4 house list, 5 map data, 6 traffic level, 9 data link.
     */
    public final void onNetworkReply(int requestId, boolean failed, byte[] data) {
        // Failures of the start, banner and map requests go to the pending connection timeout. If
        // no such timeout is armed, armedTimeout is -1 and onConnectionError does nothing.
        if (failed && (requestId == 5 || requestId == 3 || requestId == 2)) {
            onConnectionError(armedTimeout);
            return;
        }

        // Результат проверки соединения
        if (requestId == -1) {
            // No slot 40 is armed, so this cancels nothing: the check's timeout (slot 0) stays armed
            // and, without the service, fires 20 s later and checks again, so the offline client
            // keeps retrying. A start request re-arms the same shared timer.
            cancelTask(40);
            // Check state 1 starts the start request through connect with loadStage 0; state 2
            // shows the offline choice screen 65 once; state 0 shows screen 33.
            try {
                if (checker.state == 1) {
                    networkError = false;
                    showMessage("Загрузка данных...", false);
                    loadStage = 0;
                    connect();
                    needsRedraw = true;
                } else if (checker.state == 2) {
                    if (!errorShown) {
                        errorShown = true;
                        setScreen(65);
                    }
                } else if (checker.state == 0) {
                    setScreen(33);
                }
            } catch (Exception ex) {
            }
            // Cleared so a later connect with loadStage below 0 creates a fresh checker.
            checker = null;
            checkerThread = null;
            return;
        }

        int count = 0;

        switch (requestId) {
            // A search reply may hold streets, a single street with a house, or only houses; each
            // case picks a different screen.
            case 1: {
                // Результаты поиска улиц
                if (screenState == 37 || screenState == 39 || screenState == 38) {
                    TitleBar.setTitles("", "");
                    needsRedraw = true;
                }

                // Parse failures empty the street list and show screen 60 for out of memory or 59
                // for other errors.
                SearchResult[] results = null;
                try {
                    results = MapParser.parseStreets(data);
                    if (results != null) {
                        count = results.length;
                    }
                } catch (OutOfMemoryError oome) {
                    allocateLists(true, 0);
                    setScreen(60);
                    return;
                } catch (Exception ex) {
                    allocateLists(true, 0);
                    setScreen(59);
                    return;
                }

                // No streets: the same bytes are tried as a house list, which opens screen 23 when
                // it held houses and the empty street list otherwise.
                if (count == 0) {
                    if (parseHouseReply(data)) {
                        setScreen(23);
                        return;
                    }
                    allocateLists(true, 0);
                    setScreen(21);
                    return;
                }

                if (results.length == 0) {
                    allocateLists(true, 0);
                } else {
                    // Exactly two results with the second of type 1 means a street and one house
                    // on it, so the map opens on the house at once. Only row 0 of each list is
                    // filled, the address goes into the recent list, and the pending busy notice
                    // (slot 15) is cancelled.
                    if (count == 2 && results[1].type == 1) {
                        // Найден конкретный дом на улице
                        allocateLists(true, count);
                        streetNames[0] = results[0].name;
                        streetCoords[0][0] = results[0].id;
                        streetCoords[0][1] = results[0].x;
                        streetCoords[0][2] = results[0].y;
                        streetCoords[0][3] = results[0].kind;

                        allocateLists(false, count);
                        houseNames[0] = results[1].name;
                        houseCoords[0][0] = results[1].id;
                        houseCoords[0][1] = results[1].x;
                        houseCoords[0][2] = results[1].y;
                        addRecent(streetNames[0] + ", " + houseNames[0], 5, results[1].id, results[1].x,
                                results[1].y);

                        cancelTask(15);
                        statusMenu.resetState(0);
                        showPlace(0, 1);
                        setScreen(1);
                        return;
                    }
                    // General case: copy every street with its id, coordinates and kind, then show
                    // the street list.
                    allocateLists(true, count);
                    for (int i = 0; i < count; i++) {
                        streetNames[i] = results[i].name;
                        streetCoords[i][0] = results[i].id;
                        streetCoords[i][1] = results[i].x;
                        streetCoords[i][2] = results[i].y;
                        streetCoords[i][3] = results[i].kind;
                    }
                }
                setScreen(21);
                return;
            }
            // Start parameters: version check, update link, banner settings, then either download
            // maps or go on with cached ones.
            case 2: {
                // Стартовые параметры с сервера
                loadStage = 1;
                // Slots 0 to 2 share one timer, so this also cancels the start timeout that
                // connect armed as slot 1.
                cancelTask(0);

                RouteInfo info;
                if ((info = MapParser.parseStart(data)) == null) {
                    return;
                }

                // Integer.valueOf throws NumberFormatException for a non-numeric version string.
                remoteVersion = Integer.valueOf(info.version).intValue();

                // The last four characters are dropped and an icon-size ending takes their place.
                // Example: type 2 with width 176 is neither below 176 nor at least 240, so it gets
                // -15x15.jad.
                StringBuffer jadBuffer = new StringBuffer(info.jadUrl);
                jadBuffer.delete(jadBuffer.length() - 4, jadBuffer.length());

                // Вариант jad с иконкой нужного размера
                if (deviceType == 3) {
                    if (screenWidth < 176) {
                        jadBuffer.append("-18x18.jad");
                    } else if (screenWidth >= 240) {
                        jadBuffer.append("-32x32.jad");
                    } else {
                        jadBuffer.append("-18x18.jad");
                    }
                } else if (deviceType == 0) {
                    jadBuffer.append("-24x24.jad");
                } else if (deviceType == 6) {
                    jadBuffer.append("-32x32.jad");
                } else if (deviceType == 4) {
                    jadBuffer.append("-32x32.jad");
                } else if (deviceType == 2) {
                    if (screenWidth < 176) {
                        jadBuffer.append("-15x15.jad");
                    } else if (screenWidth >= 240) {
                        jadBuffer.append("-32x32.jad");
                    } else {
                        jadBuffer.append("-15x15.jad");
                    }
                } else if (deviceType == 1) {
                    if (screenWidth < 176) {
                        jadBuffer.append("-18x18.jad");
                    } else if (screenWidth >= 240) {
                        jadBuffer.append("-64x64.jad");
                    } else if (screenHeight == 220) {
                        jadBuffer.append("-18x18.jad");
                    } else {
                        jadBuffer.append("-32x32.jad");
                    }
                }
                jadUrl = jadBuffer.toString();

                mapStamp = info.mapStamp;
                cityCode = info.cityCode;
                if (cityCode == null) {
                    cityCode = "";
                }
                dataUrl = info.dataUrl;
                infoText = info.infoText;
                callNumber = info.callNumber;
                linkText = info.linkText;
                linkUrl = info.linkUrl;

                // Server values are taken as seconds: 1800 becomes 1800000 ms.
                updateInterval = 1000 * info.updateInterval;
                idleTimeout = 1000 * info.idleTimeout;

                // A call number or link enables the banner cycle at phase 0; otherwise phase 10
                // turns banners off.
                if (callNumber != null && !callNumber.equals("") || linkUrl != null && !linkUrl.equals("")) {
                    bannerPhase = 0;
                } else {
                    bannerPhase = 10;
                }

                int minVersion = Integer.valueOf(info.minVersion).intValue();

                // Версия приложения - 106
                updateRequired = 106 < minVersion;
                // The update offer appears when 106 is below either the minimum or the latest
                // server version, and only once per run, because building screen 17 sets
                // updatePrompted. Example: minimum 105 and latest 107 gives an optional offer.
                // Minimum 107 also sets updateRequired, so "No" leads to the forced-update screen
                // 19.
                if ((106 < minVersion || 106 >= minVersion && 106 < Integer.valueOf(info.version).intValue())
                        && !updatePrompted) {
                    // Shown before the map download decision below, which runs in the same call.
                    setScreen(17);
                }

                // Map data newer than the cache: connect, now with loadStage 1, requests the map
                // and the map reply finishes startup. Otherwise the cached maps are used at once.
                if (mapStamp > mapEngine.readCacheTimestamp()) {
                    showMessage("Загрузка карт...", false);
                    connect();
                } else {
                    // Brings the engine's traffic layer in line with the saved setting before
                    // initialising the map.
                    if (showTraffic && !mapEngine.isTrafficVisible()) {
                        mapEngine.toggleTraffic();
                    }

                    mapEngine.init();
                    connecting = false;
                    // Tiles from the phone's store were drawn while connecting, when no progress is
                    // shown, so the message timer hides "Загрузка данных..." (a load cancels it).
                    scheduleTask(10);
                    // A data link is requested first; traffic is requested here only when there is
                    // none and none was sent yet.
                    if (!dataUrl.equals("")) {
                        MapRequest.requestData(dataUrl, this);
                    } else if (showTraffic && !trafficRequestSent) {
                        MapRequest.requestTraffic(mapId, instance);
                        trafficRequestSent = true;
                    }
                }
                needsRedraw = true;
                return;
            }
            // Banner reply: store the image bytes, then advance the banner cycle.
            case 3: {
                // Баннер
                if (data != null) {
                    // Stored in any phase so the next idle period can show the newest banner.
                    storage.storeBanner(data);
                }
                // Phase 2 reply carries banner settings; they replace the start values when
                // parsed, and a data link found there is requested.
                if (bannerPhase == 2) {
                    RouteInfo info;
                    if ((info = MapParser.parseBannerConfig(data)) != null) {
                        dataUrl = info.dataUrl;
                        infoText = info.infoText;
                        callNumber = info.callNumber;
                        linkText = info.linkText;
                        linkUrl = info.linkUrl;

                        updateInterval = 1000 * info.updateInterval;
                        idleTimeout = 1000 * info.idleTimeout;
                    }
                    bannerPhase = 3;
                    if (!dataUrl.equals("")) {
                        MapRequest.requestData(dataUrl, getInstance());
                    }
                } else if (bannerPhase == 3) {
                    // Phase 3 reply closes the round: back to phase 0 and the idle wait starts
                    // again.
                    bannerPhase = 0;
                    scheduleTask(3);
                }
                // Traffic is requested once per load. trafficRequestSent blocks repeats until a
                // toggle on or a city change clears it.
                if (showTraffic && !trafficRequestSent) {
                    MapRequest.requestTraffic(mapId, instance);
                    trafficRequestSent = true;
                }
                // The splash or an old banner picture is dropped once the first banner reply has
                // been handled.
                startupImage = null;
                return;
            }
            // House list reply for a street chosen from the street list.
            case 4: {
                // Список домов
                if (screenState == 38) {
                    // Screen 38 is replaced by 45 without setScreen, so no menus are rebuilt and
                    // prevState keeps its value; setScreen(23) below then records 45 as the
                    // previous screen.
                    TitleBar.setTitles("", "");
                    screenState = 45;
                }
                parseHouseReply(data);
                setScreen(23);
                return;
            }
            case 5: {
                // Last startup step: map data loaded; cancelTask(1) clears the shared timeout
                // armed by connect as slot 2.
                loadStage = 2;
                cancelTask(1);

                // Moves to the view restored from storage now that map data exist.
                mapEngine.moveTo(zoomLevel, centerX, centerY);
                if (showTraffic && !mapEngine.isTrafficVisible()) {
                    mapEngine.toggleTraffic();
                }

                mapEngine.init();
                connecting = false;
                // As in the start branch: the message timer hides "Загрузка карт..." unless a load
                // replaces it.
                scheduleTask(10);
                // As in the start reply, a data link takes priority over the traffic request.
                if (!dataUrl.equals("")) {
                    MapRequest.requestData(dataUrl, this);
                    return;
                }

                if (showTraffic && !trafficRequestSent) {
                    MapRequest.requestTraffic(mapId, instance);
                    trafficRequestSent = true;
                }
                needsRedraw = true;
                return;
            }
            case 6: {
                // Уровень пробок
                if (mapEngine.isTrafficVisible()) {
                    // Only processed while the traffic layer is visible; a reply that does not
                    // parse is ignored.
                    StringPair jam;
                    if ((jam = MapParser.parseJam(data)) == null) {
                        return;
                    }

                    int level = 0;
                    // Integer.valueOf throws NumberFormatException for a non-numeric score.
                    int score = Integer.valueOf(jam.value).intValue();
                    String scoreText = jam.value;

                    // Colour names map to levels 1 to 3; any other name leaves 0.
                    if (jam.color.equals("green")) {
                        level = 1;
                    } else if (jam.color.equals("yellow")) {
                        level = 2;
                    } else if (jam.color.equals("red")) {
                        level = 3;
                    }

                    String[] items = new String[2];
                    items[0] = "Пробки";
                    // Russian plural of the score word: 1 gives балл, 2 to 4 give балла, and 0 or
                    // 5 and above give баллов, so 3 shows "3 балла" and 7 "7 баллов".
                    if (score == 0) {
                        items[1] = scoreText + " " + "баллов";
                    } else if (score == 1) {
                        items[1] = scoreText + " " + "балл";
                    } else if (score >= 2 && score <= 4) {
                        items[1] = scoreText + " " + "балла";
                    } else {
                        items[1] = scoreText + " " + "баллов";
                    }

                    // Level 1, 2 or 3 gives notice colour 5, 6 or 7; level 0 keeps 0.
                    int noticeFg = 0;
                    if (level == 1) {
                        noticeFg = 5;
                    } else if (level == 2) {
                        noticeFg = 6;
                    } else if (level == 3) {
                        noticeFg = 7;
                    }

                    noticeMenu.show("", items, true, noticeFg, 7, 4, 0, 0, -1);
                    // State 2 means any following key closes the notice; slot 99 hides it after 10
                    // s unless a hide is already pending.
                    noticeState = 2;
                    needsRedraw = true;
                    scheduleTask(99);
                }
                break;
            }
            // Reply with a data link; it is stored and the banner action runs at once with direct
            // set, which skips the click request.
            case 9: {
                RouteInfo info;
                if ((info = MapParser.parseDataUrl(data)) == null) {
                    return;
                }
                dataUrl = info.dataUrl;
                openBanner(true);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Updates the search progress line while statusMenu is shown, except on the GPS screens 54 and
     * 51 that use it for status text. Example: 30 of 120 bytes gives 100 * 30 / 120 = 25%.
     */
    public final void onLoadProgress(int loaded, int total) {
        if (statusMenu.visible && screenState != 54 && screenState != 51) {
            if (loaded == 0) {
                downloadPercent = 0;
            } else {
                downloadPercent = 100 * loaded / total;
            }
            statusMenu.lines[statusMenu.lines.length - 1] = "Загрузка... " + downloadPercent + "%";
            // At 100% on a search progress screen, the busy timer shows the processing notice
            // after 1 s; the direct jump to a house in onNetworkReply cancels it.
            if (downloadPercent == 100 && (screenState == 37 || screenState == 38 || screenState == 39)) {
                scheduleTask(15);
            }
            needsRedraw = true;
        }
    }

    // Добавляет адрес в начало списка последних (не более 9)
    private static void addRecent(String entry, int kind, int id, int x, int y) {
        // An entry equal to one already in the list is not added again and does not move to the
        // top.
        int cnt = recentNames.length;

        for (int i = 0; i < cnt; i++) {
            if (recentNames[i].equals(entry)) {
                return;
            }
        }

        // At most nine entries: with nine present, eight old ones are kept, so the oldest, at
        // index 8, is dropped.
        if (cnt >= 9) {
            cnt = 8;
        }

        // Список имен
        String[] newList = new String[cnt + 1];
        // The new entry goes to index 0 and the kept ones follow in their old order.
        newList[0] = entry;
        System.arraycopy(recentNames, 0, newList, 1, cnt);
        recentNames = new String[cnt + 1];
        System.arraycopy(newList, 0, recentNames, 0, cnt + 1);

        // Список координат
        int[][] coordBuf = new int[cnt + 1][5];
        // The coordinates row also records the current mapId, which showPlace uses to switch maps
        // when the entry is chosen.
        coordBuf[0][0] = id;
        coordBuf[0][1] = x;
        coordBuf[0][2] = y;
        coordBuf[0][3] = kind;
        coordBuf[0][4] = mapId;

        // Old rows are copied only when some exist; cnt rows of recentCoords are read, matching
        // the names list.
        if (recentCoords.length != 0) {
            System.arraycopy(recentCoords, 0, coordBuf, 1, cnt);
        }
        recentCoords = new int[cnt + 1][5];
        System.arraycopy(coordBuf, 0, recentCoords, 0, cnt + 1);
    }

    /**
     * Shows a one-line message in alertMenu with frame colour 7 when highlighted (errors) and 2
     * otherwise.
     */
    private void showMessage(String text, boolean highlighted) {
        String[] items = new String[1];
        items[0] = text;
        int frameColor = 7;

        if (!highlighted) {
            frameColor = 2;
        }

        alertMenu.show("", items, true, frameColor, 6, 8, 0, 0, -1);
    }

    /**
     * Shows map or traffic load progress in alertMenu with the total downloaded size. Ignored
     * while connecting; after a network error it shows the error message instead.
     */
    public final void setProgress(int percent) {
        if (connecting) {
            return;
        }

        if (networkError) {
            needsRedraw = true;
            showMessage("Ошибка сети!", true);
            return;
        }

        String fileMsg = "Пробки... ";
        String[] items;
        // At 100% the box is reset and gets a second line with the total in KB: bytesRead >> 10
        // divides by 1024 and rounds down, so 20480 bytes show 20.
        if (percent >= 100) {
            alertMenu.resetState(0);
            items = new String[2];
            items[0] = fileMsg + "100%\n";
            items[1] = "Всего: " + (MapRequest.bytesRead >> 10) + "Кб";
        } else {
            items = new String[1];
            items[0] = fileMsg + "100%\n";
        }

        loadProgress = percent;

        // Stops a pending message timeout from hiding the progress while it is still updating.
        cancelTask(10);
        // The progress box replaces the alert only when it is hidden or its style is 7 or 2.
        if (!alertMenu.visible || alertMenu.style == 7 || alertMenu.style == 2) {
            alertMenu.show("", items, true, 3, 6, 2, 0, 0, -1);
        }

        String statusMsg = "Карта... ";
        if (loadingTraffic) {
            statusMsg = "Пробки... ";
        }

        // The overview screen 25 shows only the label; elsewhere the percent is shown, capped at
        // 100.
        if (screenState != 25) {
            if (loadProgress > 100) {
                loadProgress = 100;
            }
            alertMenu.lines[0] = statusMsg + loadProgress + "%";
        } else {
            alertMenu.lines[0] = statusMsg;
        }

        if (alertMenu.lines.length > 1) {
            alertMenu.lines[1] = "Всего: " + (MapRequest.bytesRead >> 10) + "Кб";
        }

        // At exactly 100 the message timer hides the box 1 s later.
        if (percent == 100) {
            scheduleTask(10);
        }
    }

    /**
     * Kind 2 marks a traffic download for the progress label; any other kind marks a map download.
     */
    public final void setLoadKind(int kind) {
        switch (kind) {
            case 0:
                loadingTraffic = false;
                return;
            case 2:
                loadingTraffic = true;
                return;
            default:
                loadingTraffic = false;
                return;
        }
    }

    public static MapCanvas getInstance() {
        return instance;
    }

    /**
     * Handles a connection timeout or a failed start, map or banner request. For slots 0 to 2 it
     * puts the engine offline, shows the error and calls connect, which re-arms the timeout and
     * repeats the request for the current loadStage, so failures keep retrying.
     */
    public final void onConnectionError(int timerId) {
        cancelTask(timerId);
        switch (timerId) {
            case 0:
            case 1:
            case 2:
                mapEngine.setOffline();
                networkError = true;
                showMessage("Ошибка сети!", true);
                connect();
                needsRedraw = true;
                break;
            default:
                break;
        }
    }

    /******************
     * Таймеры
     *****************/

    public final void scheduleTask(int timerId) {
        // Cancelling first leaves at most one pending task per slot. Each arm creates a new
        // java.util.Timer, whose background thread runs the task; cancelTask cancels that Timer
        // again.
        cancelTask(timerId);
        // Slots: 0 to 2 connection timeout, 3 banner cycle, 4 and 5 two-second wait, 10 message
        // hide, 15 busy notice, 90 and 99 notice hide, 100 key repeat.
        switch (timerId) {
            case 0:
            case 1:
            case 2:
                // Таймаут соединения
                this.armedTimeout = timerId;
                // The task reads armedTimeout when it fires, so it reports whichever slot was
                // armed last.
                timeoutTimer = new Timer();
                timeoutTask = new TimerTask() {
                    private final MapCanvas canvas;

                    {
                        canvas = MapCanvas.this;
                    }

                    public final void run() {
                        canvas.onConnectionError(canvas.armedTimeout);
                    }
                };
                // Fires once after 20 s unless cancelled.
                timeoutTimer.schedule(timeoutTask, 20000L);
                return;
            case 3: {
                // Показ и загрузка баннера
                int timeout = idleTimeout;
                // Phase 0 waits idleTimeout; phase 1 waits updateInterval and moves to phase 2;
                // any other phase uses idleTimeout. With defaults that is 10 s or 30 minutes.
                if (bannerPhase == 0) {
                    timeout = idleTimeout;
                } else if (bannerPhase == 1) {
                    timeout = updateInterval;
                    bannerPhase = 2;
                }
                bannerTimer = new Timer();
                bannerTask = new TimerTask() {
                    private final MapCanvas canvas;

                    {
                        canvas = MapCanvas.this;
                    }

                    public final void run() {
                        // Never shows or requests a banner while the exit banner or its info
                        // screen is open.
                        if (screenState == 20 || screenState == 41) {
                            return;
                        }

                        // Phase 0 shows the stored banner on screen 49 if it decodes and there was
                        // no network error. Otherwise nothing changes and the phase stays 0 until
                        // a key release schedules again.
                        if (bannerPhase == 0) {
                            boolean fileOK = true;
                            try {
                                byte[] fileData;
                                if ((fileData = canvas.storage.getBanner()) == null) {
                                    fileOK = false;
                                } else {
                                    MapCanvas.setStartupImage(canvas,
                                            Image.createImage(fileData, 0, fileData.length));
                                }
                            } catch (Exception ex) {
                                fileOK = false;
                            }

                            if (fileOK && !networkError) {
                                // The selection and scroll row of the open menu are saved first,
                                // so the menu rebuilt by setScreen(prevState) when the banner is
                                // dismissed reopens where it was.
                                if (canvas.listMenu.visible) {
                                    menuCursor = canvas.listMenu.selected;
                                    cursorRow = canvas.listMenu.scrollOffset;
                                } else if (canvas.mainMenu.visible && screenState == 3) {
                                    savedCursor = canvas.mainMenu.selected;
                                    cursorRow = canvas.mainMenu.scrollOffset;
                                } else {
                                    menuCursor = canvas.mainMenu.selected;
                                    cursorRow = canvas.mainMenu.scrollOffset;
                                }
                                // Runs on the timer thread, so the screen switch happens outside
                                // the run loop.
                                canvas.setScreen(49);
                                bannerPhase = 1;
                                needsRedraw = true;
                                return;
                            }
                        } else if (bannerPhase == 2) {
                            // Phase 2 requests new banner settings; the reply arrives in
                            // onNetworkReply as request 3.
                            MapRequest.requestBanner(getPlatformTag(canvas), screenWidth, screenHeight, cityCode,
                                    getInstance());
                        }
                    }
                };
                bannerTimer.schedule(bannerTask, timeout);
                return;
            }
            case 4:
            case 5:
                // Таймер ожидания
                waitOpensMap = timerId == 5;
                // Slot 5, armed by the splash, opens the map and starts connecting after 2 s; slot
                // 4 only hides the GPS or report status message after 2 s.
                waitTimer = new Timer();
                waitTask = new TimerTask() {
                    private final MapCanvas canvas;

                    {
                        canvas = MapCanvas.this;
                    }

                    public final void run() {
                        if (opensMapAfterWait(canvas)) {
                            synchronized (canvas.waitLock) {
                                // Under waitLock, and only when the map is not already open, so
                                // the splash setup and this task cannot both open it.
                                if (screenState != 1) {
                                    canvas.setScreen(1);
                                    canvas.connect();
                                    canvas.waitLock.notify();
                                }
                            }
                            return;
                        }
                        canvas.statusMenu.resetState(0);
                        needsRedraw = true;
                    }
                };
                waitTimer.schedule(waitTask, 2000L);
                return;
            case 10:
                // Таймер сообщений
                alertTimer = new Timer();
                // Hides the alert 1 s after it was scheduled, if it is still visible.
                alertTask = new TimerTask() {
                    private final MapCanvas canvas;

                    {
                        canvas = MapCanvas.this;
                    }

                    public final void run() {
                        if (canvas.alertMenu.visible) {
                            canvas.alertMenu.resetState(0);
                            needsRedraw = true;
                        }
                    }
                };
                alertTimer.schedule(alertTask, 1000L);
                return;
            case 15:
                // Сообщение по окончании загрузки до показа результатов поиска
                busyTimer = new Timer();
                // Shows the processing notice unless an error screen (59 or 60) has been reached
                // meanwhile.
                busyTask = new TimerTask() {
                    private final MapCanvas canvas;

                    {
                        canvas = MapCanvas.this;
                    }

                    public final void run() {
                        if (screenState != 59 && screenState != 60) {
                            String[] controlItems = new String[1];
                            controlItems[0] = "\n Идет обработка...\n ";
                            canvas.statusMenu.show("", controlItems, false, 1, 7, 0, 0, 0, -1);
                        }
                        needsRedraw = true;
                    }
                };
                busyTimer.schedule(busyTask, 1000L);
                return;
            case 90:
            case 99:
                // Скрытие оповещения
                if (!hideScheduled) {
                    // A second request while one is pending is ignored, so the hide time counts
                    // from the first request.
                    hideScheduled = true;
                    hideTimer = new Timer();
                    hideTask = new TimerTask() {
                        private final MapCanvas canvas;

                        {
                            canvas = MapCanvas.this;
                        }

                        public final void run() {
                            canvas.noticeMenu.resetState(0);
                            // After a hint closes, the banner idle cycle restarts unless banners
                            // are off (bannerPhase 10).
                            if (getNoticeState(canvas) == 1 && bannerPhase != 10) {
                                bannerPhase = 0;
                                canvas.scheduleTask(3);
                            }
                            // The box is gone, so the arrows move the map again, as after a key
                            // closed it.
                            canvas.noticeState = 2;
                            needsRedraw = true;
                        }
                    };
                    // Both slots hide after 10 s.
                    if (timerId == 90) {
                        hideTimer.schedule(hideTask, 10000L);
                        return;
                    }
                    hideTimer.schedule(hideTask, 10000L);
                    return;
                }
                break;
            case 100:
                // Повтор действия при удержании клавиши
                if (!repeatActive) {
                    // Runs once per arm; each run performs one step, so a held key repeats only as
                    // often as the slot is armed again.
                    repeatActive = true;
                    repeatTimer = new Timer();
                    repeatTask = new TimerTask() {
                        private final MapCanvas canvas;

                        {
                            canvas = MapCanvas.this;
                        }

                        public final void run() {
                            // Locks the task object itself, not the canvas.
                            synchronized (this) {
                                if (!repeatActive) {
                                    return;
                                }

                                // 0 and 1 move the text cursor, 2 deletes a character, 3 and 4
                                // move the selection up or down.
                                if (repeatAction == 0) {
                                    canvas.mainMenu.moveCursor(false);
                                } else if (repeatAction == 1) {
                                    canvas.mainMenu.moveCursor(true);
                                } else if (repeatAction == 2) {
                                    canvas.mainMenu.backspace();
                                } else if (repeatAction == 3) {
                                    canvas.mainMenu.moveSelection(-1, true);
                                } else if (repeatAction == 4) {
                                    canvas.mainMenu.moveSelection(1, true);
                                }

                                // Each step shortens the next delay: 500, 400, 300, then 200 ms,
                                // where it stays until keyReleased resets it to 500.
                                if (repeatDelay > 200) {
                                    repeatDelay -= 100;
                                }
                                needsRedraw = true;
                            }
                        }
                    };
                    repeatTimer.schedule(repeatTask, repeatDelay);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the task and its Timer of a slot and forgets both, so the next scheduleTask starts
     * fresh; a slot with nothing pending is left as it is.
     */
    public final void cancelTask(int timerId) {
        switch (timerId) {
            case 0:
            case 1:
            case 2:
                // armedTimeout is reset even when nothing was armed, so a late failure reply finds no
                // timeout to report.
                armedTimeout = -1;
                // Slots 0 to 2 share one task, so cancelling any of them cancels whichever was
                // armed.
                if (timeoutTask != null) {
                    timeoutTask.cancel();
                    timeoutTask = null;
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                    return;
                }
                break;
            case 3:
                if (bannerTask != null) {
                    bannerTask.cancel();
                    bannerTask = null;
                    bannerTimer.cancel();
                    bannerTimer = null;
                    return;
                }
                break;
            case 4:
            case 5:
                if (waitTask != null) {
                    waitTask.cancel();
                    waitTask = null;
                    waitTimer.cancel();
                    waitTimer = null;
                    return;
                }
                break;
            case 10:
                if (alertTask != null) {
                    alertTask.cancel();
                    alertTask = null;
                    alertTimer.cancel();
                    alertTimer = null;
                    return;
                }
                break;
            case 15:
                if (busyTask != null) {
                    busyTask.cancel();
                    busyTask = null;
                    busyTimer.cancel();
                    busyTimer = null;
                    return;
                }
                break;
            case 90:
            case 99:
                if (hideTask != null) {
                    hideTask.cancel();
                    hideTask = null;
                    hideTimer.cancel();
                    hideTimer = null;
                    // Allows the next notice to schedule its own hide.
                    hideScheduled = false;
                    return;
                }
                break;
            case 100:
                if (repeatTask != null) {
                    repeatTask.cancel();
                    repeatTask = null;
                    repeatTimer.cancel();
                    repeatTimer = null;
                    // Lets the next held key start a new repeat task.
                    repeatActive = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one frame, then releases the run loop waiting for it; runs under the canvas lock that
     * run also waits on.
     */
    public final void paint(Graphics g) {
        synchronized (this) {
            // Only device type 0 gets a back buffer in the constructor. Everywhere else, and when
            // TileCache.platform is not 0, drawing goes straight to the screen.
            if (TileCache.platform == 0 && backBuffer != null) {
                // On the buffered path the whole frame is drawn off screen first and then copied
                // in one drawImage.
                drawScreen(backBuffer.getGraphics());
                g.drawImage(backBuffer, 0, 0, 0);
            } else {
                drawScreen(g);
            }

            // Cleared under the lock before notifyAll, so the woken run loop sees the frame as
            // done.
            needsRedraw = false;
            repaintPending = false;
            notifyAll();
        }
    }

    /**
     * Draws the current screen: white dialog screens, the banner, the splash, or by default the
     * map with every overlay. In the default case later layers cover earlier ones: map, header,
     * alert, hint, notice, main menu, status, list and soft keys.
     */
    private void drawScreen(Graphics g) {
        switch (screenState) {
            case 17:
            case 18:
            case 19:
            case 33:
            case 65:
                // Диалоги на белом фоне
                g.setColor(16777215);
                // 16777215 is 0xFFFFFF, white.
                g.fillRect(0, 0, screenWidth, screenHeight);
                TitleBar.drawHeader(g);
                mainMenu.paint(g);
                overlay.paintKeys(g);
                return;
            case 20:
            case 49:
                // Баннер
                if (startupImage != null) {
                    // Banner screens without a decoded image draw nothing at all.
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Shift binds looser than minus, so this is (screen - image) / 2, which
                    // centres the image. Example: 176 - 120 gives 28.
                    g.drawImage(startupImage, screenWidth - startupImage.getWidth() >> 1,
                            screenHeight - startupImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    TitleBar.drawHeader(g);
                    overlay.paintKeys(g);
                    return;
                }
                break;
            case 32:
                // Заставка
                g.setColor(16777215);
                // The version text sits one text line above the bottom edge; "Соединение..."
                // starts at (height + image height) / 2, the bottom edge of the centred image.
                // Example: 220 + 100 gives 160.
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(startupImage, screenWidth - startupImage.getWidth() >> 1,
                        screenHeight - startupImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                BitmapFont.drawString(g, "версия 1.06", screenWidth - BitmapFont.stringWidth("версия 1.06") >> 1,
                        screenHeight - RichTextField.lineHeight, 0);
                BitmapFont.drawString(g, "Соединение...", screenWidth - BitmapFont.stringWidth("Соединение...") >> 1,
                        screenHeight + startupImage.getHeight() >> 1, 0);
                return;
            default:
                mapEngine.paint(g);
                TitleBar.drawHeader(g);
                alertMenu.paint(g);
                hintMenu.paint(g);
                noticeMenu.paint(g);
                mainMenu.paint(g);
                statusMenu.paint(g);
                listMenu.paint(g);
                overlay.paintKeys(g);
                break;
        }
    }

    /**
     * Order matters: running, instance and mapEngine are set before the loop thread starts, and
     * the splash screen is set only after, since setScreen(32) uses mapEngine and may open the
     * map.
     */
    final synchronized void startApp() {
        running = true;
        instance = this;
        mapEngine = new MapController();
        mainThread = new Thread(this);
        System.currentTimeMillis();
        try {
            // A missing splash file leaves startupImage null.
            startupImage = Image.createImage("/startup.png");
        } catch (IOException ex) {
        }
        // The loop starts drawing at once; setScreen(32) then arms the 2 s wait and loads stored
        // state.
        mainThread.start();
        setScreen(32);
    }

    /**
     * Runs once: later calls return at once because running is already false. Shows the saving
     * screen, saves the view and the engine's data with the map timestamp, then ends the run loop,
     * which destroys the midlet.
     */
    public final void shutdown() {
        if (!running) {
            return;
        }
        setScreen(66);
        saveMapState();
        mapEngine.saveAndStop(mapStamp);
        running = false;
    }

    protected final void showNotify() {
    }

    protected final void hideNotify() {
    }

    /**
     * Ends key repeat, resets the repeat delay and passes the release to the engine with its game
     * action (0 when getGameAction rejects the code).
     */
    protected final void keyReleased(int keyCode) {
        keyHeld = false;
        needsRedraw = true;
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException iae) {
        }

        repeatAction = -1;
        cancelTask(100);
        repeatDelay = 500;
        mapEngine.onKeyReleased(action, keyCode);

        // On most screens, each key release restarts the banner idle timer while bannerPhase is below 2.
        // Dialog, exit and banner screens do not.
        if (screenState != 2 && screenState != 32 && screenState != 17 && screenState != 19 && screenState != 18
                && screenState != 33 && screenState != 65 && screenState != 8 && screenState != 20
                && screenState != 41 && screenState != -1 && bannerPhase < 2) {
            // Restarts the banner idle wait, so the banner appears only after idleTimeout without
            // key releases.
            scheduleTask(3);
        }
    }

    /**
     * Sends an arrow key to the engine on map-like screens (1, 25, 14) unless a hint is showing.
     * Manual movement stops GPS following, and a status message other than "GPS connecting" is
     * hidden.
     */
    private void forwardKey(int action, int keyCode) {
        if ((screenState == 1 || screenState == 25 || screenState == 14) && noticeState != 1) {
            if (mapEngine.isFollowGps()) {
                gpsTracking = false;
                mapEngine.setTracking(gpsTracking);
            }
            if (statusMenu.visible && !statusMenu.lines[1].equals("Идет подключение gps")) {
                statusMenu.resetState(0);
                needsRedraw = true;
            }
            mapEngine.onKeyPressed(action, keyCode);
        }
    }

    /**
     * Translates a press into one keyState code for processInput. Only acts when the previous key
     * has been consumed (keyState 0), so presses during the handling of another key are dropped.
     */
    protected final void keyPressed(int keyCode) {
        if (keyState == 0) {
            keyHeld = true;
            keyActive = true;
            int action = 0;
            try {
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException iae) {
            }

            // Arrows go to the engine first. On the map, with no hint showing and a key other than
            // the matching digit, that is all: keyState goes back to 0 and processInput does
            // nothing.
            if (action == Canvas.UP) {
                keyState = 1;
                forwardKey(action, keyCode);
                // Digit keys that report an arrow action, such as 2 reported as UP, fall through
                // and are recoded as digits below.
                if (screenState == 1 && noticeState != 1 && keyCode != Canvas.KEY_NUM2) {
                    if (noticeState == 2) {
                        noticeMenu.resetState(0);
                        needsRedraw = true;
                    }
                    keyState = 0;
                    return;
                }
            } else if (action == Canvas.DOWN) {
                keyState = 2;
                forwardKey(action, keyCode);
                if (screenState == 1 && noticeState != 1 && keyCode != Canvas.KEY_NUM8) {
                    if (noticeState == 2) {
                        noticeMenu.resetState(0);
                        needsRedraw = true;
                    }
                    keyState = 0;
                    return;
                }
            } else if (action == Canvas.LEFT) {
                keyState = 4;
                mainMenu.lastKey = 12;
                forwardKey(action, keyCode);
                if (screenState == 1 && noticeState != 1 && keyCode != Canvas.KEY_NUM4) {
                    if (noticeState == 2) {
                        noticeMenu.resetState(0);
                        needsRedraw = true;
                    }
                    keyState = 0;
                    return;
                }
            } else if (action == Canvas.RIGHT) {
                keyState = 8;
                mainMenu.lastKey = 13;
                forwardKey(action, keyCode);
                if (screenState == 1 && noticeState != 1 && keyCode != Canvas.KEY_NUM6) {
                    if (noticeState == 2) {
                        noticeMenu.resetState(0);
                        needsRedraw = true;
                    }
                    keyState = 0;
                    return;
                }
            } else if (action == Canvas.FIRE) {
                // Fire keeps code 32 unless the key is also a digit or soft key recoded below.
                keyState = 32;
            }

            // Digit and star/pound codes replace any arrow code set above; lastKey tells mainMenu
            // which key was pressed for text entry.
            if (keyCode == Canvas.KEY_NUM2) {
                keyState = 82;
                mainMenu.lastKey = 2;
            } else if (keyCode == Canvas.KEY_NUM8) {
                keyState = 88;
                mainMenu.lastKey = 8;
            } else if (keyCode == Canvas.KEY_NUM4) {
                keyState = 84;
                mainMenu.lastKey = 4;
            } else if (keyCode == Canvas.KEY_NUM6) {
                keyState = 86;
                mainMenu.lastKey = 6;
            } else if (keyCode == Canvas.KEY_NUM5) {
                keyState = 85;
                mainMenu.lastKey = 5;
            } else if (keyCode == Canvas.KEY_STAR) {
                keyState = 64;
                mainMenu.lastKey = 10;
            } else if (keyCode == Canvas.KEY_POUND) {
                keyState = -128;
                mainMenu.lastKey = 10;
            } else if (keyCode == Canvas.KEY_NUM0) {
                keyState = 80;
                mainMenu.lastKey = 0;
            } else if (keyCode == Canvas.KEY_NUM1) {
                keyState = 81;
                mainMenu.lastKey = 1;
            } else if (keyCode == Canvas.KEY_NUM3) {
                keyState = 83;
                mainMenu.lastKey = 3;
            } else if (keyCode == Canvas.KEY_NUM7) {
                keyState = 87;
                mainMenu.lastKey = 7;
            } else if (keyCode == Canvas.KEY_NUM9) {
                keyState = 89;
                mainMenu.lastKey = 9;
            } else if (useKeyCodes) {
                if (keyToAction(keyCode) == 5) {
                    keyState = 16;
                } else if (keyToAction(keyCode) == 10) {
                    keyState = 65;
                } else if (keyToAction(keyCode) == 11) {
                    keyState = 66;
                } else if (keyToAction(keyCode) == 8) {
                    keyState = 96;
                    mainMenu.lastKey = 11;
                }
            } else if (!useKeyCodes) {
                // Определяем софт-клавиши по имени
                String keyName;
                // getKeyName may throw for unknown codes; the name then counts as empty and no
                // soft key matches.
                try {
                    keyName = getKeyName(keyCode).toUpperCase();
                } catch (Exception ex) {
                    keyName = "";
                }

                // Names are upper-cased before matching; the first test that matches wins, so a
                // center name is checked before the soft keys.
                if (keyName.indexOf("SELECT") >= 0 || keyName.indexOf("CENTER") >= 0
                        || keyName.indexOf("Центальная") >= 0) {
                    keyState = 16;
                } else if (keyName.indexOf("SOFT") >= 0 && keyName.indexOf("1") >= 0
                        || keyName.indexOf("Левая") >= 0) {
                    keyState = 65;
                } else if (keyName.indexOf("SOFT") >= 0 && keyName.indexOf("2") >= 0 || keyName.indexOf("4") >= 0
                        || keyName.indexOf("Правая") >= 0) {
                    keyState = 66;
                } else if (keyName.indexOf("CLEAR") >= 0) {
                    keyState = 96;
                    mainMenu.lastKey = 11;
                }
            }

            // Soft keys and star/pound with a label act through processInput; in addition, on the
            // map and overview screens (and on screen 14 except for center and right) they reach
            // the engine. A center or left soft key with no left label is dropped by resetting
            // keyState.
            if ((keyState != 16 && keyState != 65 && keyState != 64 || !TitleBar.hasLeft)
                    && (keyState != 66 && keyState != -128 && (keyState != 66 || !mainMenu.inputMode)
                            || !TitleBar.hasRight)) {
                if ((keyState == 16 || keyState == 65) && !TitleBar.hasLeft) {
                    keyState = 0;
                }
            } else if (screenState == 1 || screenState == 25 || screenState == 14 && keyState != 16 && keyState != 66) {
                mapEngine.onKeyAction(keyState);
            }

            // Right soft key (Cancel) during the Bluetooth search also stops the engine's location
            // tracking.
            if (screenState == 51 && keyState == 66) {
                mapEngine.stopLocationTracking();
            }
        }
    }

    /**
     * Copies the engine's zoom, centre and map id into the static view fields, keeping the old
     * mapId when the engine reports -1, then persists everything through storage.save.
     */
    public final void saveState() {
        TileRecord center = mapEngine.getCenter();
        zoomLevel = mapEngine.getZoomShift();
        centerX = center.x;
        centerY = center.y;

        if (mapEngine.getMapId() != -1) {
            mapId = mapEngine.getMapId();
        }

        storage.save();
    }

    /**
     * Same steps as saveState, used inside this class after changes worth keeping.
     */
    private void saveMapState() {
        TileRecord center = mapEngine.getCenter();
        zoomLevel = mapEngine.getZoomShift();
        centerX = center.x;
        centerY = center.y;

        if (mapEngine.getMapId() != -1) {
            mapId = mapEngine.getMapId();
        }

        storage.save();
    }

    // Текстовый ввод в полях 61 и 15
    private void editField(int key) {
        // Key codes here are keyState values from keyPressed.
        if (key == 96) {
            // key here is a keyState value. Clear and the left/right keys call
            // editInput(false); star/pound follow the mirrored swap.
            mainMenu.editInput(false, screenState);
        } else if (key != 4 && key != 8) {
            if (RichTextField.mirrored) {
                if (key == 64) {
                    mainMenu.editInput(true, screenState);
                } else if (key == -128) {
                    mainMenu.editInput(false, screenState);
                }
            } else if (key == -128) {
                mainMenu.editInput(true, screenState);
            } else if (key == 64) {
                mainMenu.editInput(false, screenState);
            }
        } else {
            mainMenu.editInput(false, screenState);
        }
    }

    /**
     * Handles the one pending key on the run thread. Closes hints and notices first, then moves
     * list selections, then dispatches on screenState; keyState is cleared at the end unless a
     * branch returned early after clearing it.
     */
    private void processInput() {
        if (keyActive) {
            // Runs on every pass while keyActive is set, not only when a key is pending.
            mainMenu.commitPendingEdit(screenState);
        }

        if (keyState != 0) {
            // Окно оповещения
            if (noticeState == 1) {
                // A scrollable hint takes the up and down keys for itself; any other key closes
                // the hint and is then handled normally.
                if (noticeMenu.scrollable && (keyState == 1 || keyState == 2)) {
                    if (keyState == 1) {
                        noticeMenu.moveSelection(-1, false);
                    } else if (keyState == 2) {
                        noticeMenu.moveSelection(1, false);
                    }
                    keyState = 0;
                    return;
                }
                // State 2 after the hint closed means the arrows move the map again.
                noticeMenu.resetState(0);
                needsRedraw = true;
                noticeState = 2;
            } else if (noticeState == 2) {
                // A traffic notice closes on any key, which is also handled normally.
                noticeMenu.resetState(0);
                needsRedraw = true;
            }

            // On the map and GPS connect screens, any key hides a status message unless it is the
            // "GPS connecting" message.
            if ((screenState == 54 || screenState == 1) && statusMenu.visible
                    && !statusMenu.lines[1].equals("Идет подключение gps")) {
                statusMenu.resetState(0);
                needsRedraw = true;
            }

            // Перемещение по спискам
            if (screenState != 1 && screenState != 25 && screenState != 37 && screenState != 38
                    && screenState != 39 && screenState != 45 && screenState != 46 && !statusMenu.visible) {
                // Up and down move listMenu on the context-menu screens and mainMenu elsewhere;
                // mainMenu moves also set repeatAction for held-key repeat. Digits open screen 10,
                // where mainMenu handles the digit as a shortcut.
                if (keyState == 1) {
                    if (screenState != 4 && screenState != 22 && screenState != 24 && screenState != 16
                            && screenState != 35 && screenState != 62 && screenState != 53 && screenState != 55) {
                        mainMenu.moveSelection(-1, true);
                        repeatAction = 3;
                    } else {
                        listMenu.moveSelection(-1, false);
                    }
                } else if (keyState == 2) {
                    if (screenState != 4 && screenState != 22 && screenState != 24 && screenState != 16
                            && screenState != 35 && screenState != 62 && screenState != 53 && screenState != 55) {
                        mainMenu.moveSelection(1, true);
                        repeatAction = 4;
                    } else {
                        listMenu.moveSelection(1, false);
                    }
                } else if (keyState == 81 || keyState == 82 || keyState == 83 || keyState == 84 || keyState == 85
                        || keyState == 86 || keyState == 87 || keyState == 88 || keyState == 89 || keyState == 80) {
                    setScreen(10);
                    keyState = 0;
                    return;
                }
            }

            if (screenState == 1) {
                // Режим карты
                if (keyState != 66 && keyState != -128) {
                    // Center and star zoom through the engine in keyPressed; here only the right
                    // soft-key label is updated when the zoom is at the overview level.
                    if (keyState != 16 && keyState != 64) {
                        if (keyState == 65) {
                            // Left soft key opens the main menu at its first entry.
                            savedCursor = -1;
                            cursorRow = -1;
                            setScreen(3);
                        } else if (keyState == 80) {
                            setScreen(8);
                        } else if (keyState == 81) {
                            setScreen(13);
                        } else if (keyState == 82 && mapEngine.hasTraffic()) {
                            setScreen(27);
                        } else if (keyState == 83) {
                            mapEngine.setOverview(true);
                            setScreen(25);
                        } else if (keyState == 84) {
                            setScreen(6);
                        } else if (keyState == 85) {
                            setScreen(14);
                        } else if (keyState == 87) {
                            viewFromMap = true;
                            setScreen(47);
                        } else if (keyState == 86 || keyState == 96) {
                            // GPS
                            if (gpsReady) {
                                // With a position fix the key toggles following; without a
                                // connection it connects to the known receiver or starts a device
                                // search. Connected but without a fix, nothing happens.
                                gpsTracking = !gpsTracking;
                                mapEngine.setTracking(gpsTracking);
                                if (gpsTracking) {
                                    mapEngine.centerOnGps();
                                }
                                setScreen(1);
                            } else if (!gpsConnected) {
                                if (!gpsAddress.equals("")) {
                                    mapEngine.connectGps(gpsAddress, this);
                                    setScreen(54);
                                } else {
                                    deviceNames = null;
                                    setScreen(51);
                                    mapEngine.searchDevices(this);
                                }
                            }
                        }
                    } else if (mapEngine.getZoomShift() == mapEngine.getOverviewZoom()) {
                        TitleBar.setTitles("Меню", "Уменьшить");
                    }
                } else {
                    // Right soft key and pound: the engine changes the zoom in keyPressed; this
                    // opens the overview screen when the engine reports overview mode, otherwise
                    // updates the label.
                    if (mapEngine.overview) {
                        setScreen(25);
                    } else if (mapEngine.getZoomShift() == mapEngine.getOverviewZoom()) {
                        TitleBar.setTitles("Меню", "Обзорная карта");
                    }
                    needsRedraw = true;
                }
            } else if (screenState == 17) {
                // Предложение обновиться
                if (keyState != 65 && keyState != 16) {
                    // Right soft key declines the update offer.
                    if (keyState == 66) {
                        // updateRequired means 106 is below the server minimum, so declining leads
                        // to the forced-update screen.
                        if (updateRequired) {
                            setScreen(19);
                        } else {
                            mainMenu.resetState(0);
                            setScreen(1);
                            needsRedraw = true;
                        }
                    }
                } else {
                    // Starts the Downloader on its own thread and shuts the application down;
                    // screen 18 with the manual link is shown only if that throws.
                    try {
                        new Thread(new Downloader()).start();
                        shutdown();
                    } catch (Exception ex) {
                        setScreen(18);
                    }
                }
            } else if (screenState == 18) {
                if (keyState == 66) {
                    shutdown();
                }
            } else if (screenState == 19) {
                // Forced-update screen: left or center updates, right exits.
                if (keyState == 65 || keyState == 16) {
                    try {
                        new Thread(new Downloader()).start();
                        shutdown();
                    } catch (Exception ex) {
                        setScreen(18);
                    }
                }
                if (keyState == 66) {
                    shutdown();
                }
            } else if (screenState == 57) {
                // Most menu screens follow one pattern: left or center opens screen 9, which runs
                // the chosen entry through handleSelection or handleSubmit, and right goes back
                // one level.
                if (keyState != 65 && keyState != 16) {
                    if (keyState == 66) {
                        setScreen(3);
                        listMenu.resetState(0);
                    }
                } else {
                    setScreen(9);
                }
            } else if (screenState == 61) {
                // Сообщение о пробке
                if (keyState != 65 && keyState != 16) {
                    // Right soft key deletes a character of the active field and leaves the form
                    // only when that field is already empty.
                    if (keyState == 66) {
                        if (!mainMenu.inputValues[mainMenu.activeInput].equals("")) {
                            mainMenu.backspace();
                        } else {
                            setScreen(1);
                        }
                    } else {
                        // Other keys edit the form fields.
                        editField(keyState);
                    }
                } else {
                    setScreen(62);
                }
            } else if (screenState == 62) {
                if (keyState != 65 && keyState != 16) {
                    if (keyState == 66) {
                        setScreen(61);
                        listMenu.resetState(0);
                    }
                } else {
                    setScreen(9);
                }
            } else if (screenState == 58) {
                if (keyState != 65 && keyState != 16) {
                    if (keyState == 66) {
                        setScreen(3);
                        listMenu.resetState(0);
                    }
                } else {
                    setScreen(9);
                }
            } else if (screenState == 50) {
                if (keyState != 65 && keyState != 16) {
                    if (keyState == 66) {
                        setScreen(1);
                    }
                } else {
                    deviceNames = null;
                    setScreen(51);
                    mapEngine.searchDevices(this);
                }
            } else if (screenState == 51) {
                // Поиск Bluetooth-устройств
                if (keyState == 65) {
                    // The device menu and the device choice need a left label and at least one
                    // found device.
                    if (!TitleBar.leftText.equals("") && deviceNames != null) {
                        setScreen(55);
                    }
                } else if (keyState == 16) {
                    if (!TitleBar.leftText.equals("") && deviceNames != null) {
                        // The device index is the selected line minus the first selectable line.
                        mapEngine.selectDevice(mainMenu.current - mainMenu.firstSelectable);
                        gpsTracking = true;
                        mapEngine.setTracking(gpsTracking);
                        setScreen(54);
                    }
                } else if (keyState == 66) {
                    // Cancelling the search returns to the Navigation screen and restores its
                    // title line.
                    statusMenu.resetState(0);
                    setScreen(50);
                    mainMenu.lines[0] = "Навигация";
                }
            } else if (screenState == 1001) {
                // Right soft key returns to the Navigation screen.
                if (keyState == 66) {
                    setScreen(50);
                    mainMenu.lines[0] = "Навигация";
                }
            } else if (screenState != 53 && screenState != 55) {
                if (screenState == 52) {
                    // Device list: center connects to the selected device and starts following,
                    // left opens the device menu, right stops the search and returns to the map.
                    if (keyState == 16) {
                        mapEngine.selectDevice(mainMenu.current - mainMenu.firstSelectable);
                        gpsTracking = true;
                        mapEngine.setTracking(gpsTracking);
                    } else if (keyState == 65) {
                        setScreen(53);
                    } else if (keyState == 66) {
                        deviceNames = null;
                        mapEngine.stopLocationTracking();
                        setScreen(1);
                    }
                } else if (screenState == 54) {
                    // Right soft key leaves the "GPS connecting" status for the Navigation screen.
                    if (keyState == 66) {
                        statusMenu.resetState(0);
                        setScreen(50);
                    }
                } else if (screenState == 25) {
                    // Any soft key leaves the overview for the map.
                    if (keyState == 65 || keyState == 16 || keyState == 66) {
                        setScreen(1);
                    }
                } else if (screenState != 3 && screenState != 7) {
                    if (screenState == 47) {
                        if (keyState != 65 && keyState != 16) {
                            if (keyState == 66) {
                                // Back returns to wherever screen 47 was opened from.
                                if (viewFromMap) {
                                    setScreen(1);
                                } else {
                                    setScreen(3);
                                }
                            }
                        } else {
                            setScreen(9);
                        }
                        viewFromMap = false;
                    } else if (screenState == 48) {
                        // Low-memory notice: left or center returns to the map.
                        if (keyState == 65 || keyState == 16) {
                            setScreen(1);
                        }
                    } else if (screenState != 60 && screenState != 59) {
                        // Screens 13, 21 and 23 mix text input and lists and are handled in the
                        // branch further down.
                        if (screenState != 13 && screenState != 21 && screenState != 23) {
                            if (screenState == 4) {
                                if (keyState != 65 && keyState != 16) {
                                    if (keyState == 66) {
                                        setScreen(13);
                                        listMenu.resetState(0);
                                    }
                                } else {
                                    setScreen(9);
                                }
                            } else if (screenState == 22) {
                                if (keyState != 65 && keyState != 16) {
                                    if (keyState == 66) {
                                        setScreen(21);
                                        listMenu.resetState(0);
                                    }
                                } else {
                                    setScreen(9);
                                }
                            } else if (screenState == 24) {
                                if (keyState != 65 && keyState != 16) {
                                    if (keyState == 66) {
                                        setScreen(23);
                                        listMenu.resetState(0);
                                    }
                                } else {
                                    setScreen(9);
                                }
                            } else if (screenState == 14) {
                                if (keyState != 65 && keyState != 16) {
                                    if (keyState == 66) {
                                        setScreen(1);
                                    }
                                } else {
                                    setScreen(15);
                                }
                            } else if (screenState == 37) {
                                // Отмена поиска
                                if (keyState == 66) {
                                    // Right soft key cancels the running search and returns to the
                                    // query screen: 37 goes back to 13, 38 and 39 to the street
                                    // list 21.
                                    statusMenu.resetState(0);
                                    MapRequest.cancelCurrent();
                                    keyState = 0;
                                    setScreen(13);
                                    needsRedraw = true;
                                }
                            } else if (screenState == 38) {
                                if (keyState == 66) {
                                    statusMenu.resetState(0);
                                    MapRequest.cancelCurrent();
                                    keyState = 0;
                                    setScreen(21);
                                    needsRedraw = true;
                                }
                            } else if (screenState == 39) {
                                if (keyState == 66) {
                                    statusMenu.resetState(0);
                                    MapRequest.cancelCurrent();
                                    keyState = 0;
                                    setScreen(21);
                                    needsRedraw = true;
                                }
                            } else if (screenState == 15) {
                                // Ввод имени точки
                                if (keyState != 65 && keyState != 16) {
                                    // Right soft key deletes a character of the point name and
                                    // leaves for the map only when the name is already empty.
                                    if (keyState == 66) {
                                        if (!mainMenu.inputValues[mainMenu.activeInput].equals("")) {
                                            mainMenu.backspace();
                                        } else {
                                            setScreen(1);
                                        }
                                    } else {
                                        editField(keyState);
                                    }
                                } else {
                                    // Left or center opens the save menu 35.
                                    setScreen(35);
                                }
                            } else if (screenState == 35) {
                                if (keyState != 65 && keyState != 16) {
                                    if (keyState == 66) {
                                        setScreen(15);
                                        listMenu.resetState(0);
                                    }
                                } else {
                                    setScreen(9);
                                }
                            } else if (screenState == 6) {
                                if (keyState != 65 && keyState != 16) {
                                    if (keyState == 66) {
                                        setScreen(1);
                                    }
                                } else {
                                    setScreen(16);
                                }
                            } else if (screenState == 16) {
                                if (keyState != 65 && keyState != 16) {
                                    if (keyState == 66) {
                                        setScreen(6);
                                        listMenu.resetState(0);
                                    }
                                } else {
                                    setScreen(9);
                                }
                            } else if (screenState == 26) {
                                if (keyState != 65 && keyState != 16) {
                                    if (keyState == 66) {
                                        menuCursor = -1;
                                        cursorRow = -1;
                                        setScreen(3);
                                    }
                                } else {
                                    setScreen(9);
                                }
                            } else if (screenState == 40) {
                                if (keyState != 65 && keyState != 16) {
                                    if (keyState == 66) {
                                        setScreen(1);
                                    }
                                } else {
                                    // Confirming the paid call moves to screen 64, whose setup
                                    // starts the call through the Downloader.
                                    setScreen(64);
                                }
                            } else if (screenState == 11) {
                                if (keyState != 65 && keyState != 16) {
                                    if (keyState == 66) {
                                        setScreen(1);
                                    }
                                } else {
                                    setScreen(9);
                                }
                            } else if (screenState != 7 && screenState != 31) {
                                if (screenState == 30) {
                                    if (keyState == 66) {
                                        setScreen(1);
                                    }
                                } else if (screenState == 33) {
                                    // Screen 33: left or center starts the settings download
                                    // (Downloader mode 4) and shuts down; right shuts down.
                                    if (keyState != 65 && keyState != 16) {
                                        if (keyState == 66) {
                                            shutdown();
                                        }
                                    } else {
                                        try {
                                            Downloader dl = new Downloader();
                                            dl.mode = 4;
                                            new Thread(dl).start();
                                            shutdown();
                                        } catch (Exception ex) {
                                            shutdown();
                                        }
                                    }
                                } else if (screenState == 65) {
                                    if (keyState != 65 && keyState != 16) {
                                        if (keyState == 66) {
                                            // Работа без сети
                                            setScreen(1);
                                            // Offline mode: the map opens, pending requests are
                                            // cancelled, and connect retries the current startup
                                            // step.
                                            mapEngine.setOffline();
                                            MapRequest.cancelCurrent();
                                            networkError = true;
                                            showMessage("Ошибка сети!", true);
                                            needsRedraw = true;
                                            connect();
                                        }
                                    } else {
                                        try {
                                            Downloader dl = new Downloader();
                                            dl.mode = 4;
                                            new Thread(dl).start();
                                            shutdown();
                                        } catch (Exception ex) {
                                            shutdown();
                                        }
                                    }
                                } else if (screenState == 49) {
                                    // Баннер поверх карты
                                    if (keyState != 65 && keyState != 16) {
                                        // Back returns to the screen under the banner;
                                        // setScreen(prevState) uses menuCursor and cursorRow saved
                                        // by the banner timer, and only then are they reset.
                                        if (keyState == 66) {
                                            setScreen(prevState);
                                            needsRedraw = false;
                                            menuCursor = -1;
                                            cursorRow = -1;
                                            if (screenState != 20) {
                                                startupImage = null;
                                            }
                                        }
                                    } else if (!infoText.equals("") && !callNumber.equals("")
                                            || !linkText.equals("") && !linkUrl.equals("")) {
                                        setScreen(41);
                                    } else {
                                        openBanner(false);
                                    }
                                } else if (screenState == 8) {
                                    // Выход
                                    if (keyState == 65 || keyState == 16) {
                                        // Without a call number or link the exit is immediate;
                                        // otherwise the stored banner is decoded and shown on exit
                                        // screen 20, and exit is immediate if there is none.
                                        try {
                                            if (callNumber.equals("") && linkUrl.equals("")) {
                                                keyState = 0;
                                                shutdown();
                                                return;
                                            }
                                            byte[] fileData = storage.getBanner();
                                            if (fileData != null) {
                                                startupImage = Image.createImage(fileData, 0, fileData.length);
                                            } else {
                                                startupImage = null;
                                            }
                                        } catch (Exception ex) {
                                            startupImage = null;
                                        }
                                        if (startupImage == null) {
                                            shutdown();
                                            return;
                                        }
                                        setScreen(20);
                                    } else if (keyState == 66) {
                                        setScreen(1);
                                    }
                                } else if (screenState == 20) {
                                    // Exit banner: right leaves, left or center opens the info
                                    // screen or runs the banner action.
                                    if (keyState != 65 && keyState != 16) {
                                        if (keyState == 66) {
                                            shutdown();
                                        }
                                    } else if (!infoText.equals("") && !callNumber.equals("")
                                            || !linkText.equals("") && !linkUrl.equals("")) {
                                        setScreen(41);
                                    } else {
                                        openBanner(false);
                                    }
                                } else if (screenState == 41) {
                                    // Info screen: left or center runs the banner action, right
                                    // leaves.
                                    if (keyState != 65 && keyState != 16) {
                                        if (keyState == 66) {
                                            shutdown();
                                        }
                                    } else {
                                        openBanner(false);
                                    }
                                }
                            } else if (keyState == 66) {
                                setScreen(1);
                            }
                        } else if (keyState != 65 && keyState != 16 || !TitleBar.hasLeft) {
                            // Ввод в списках улиц и домов
                            if (keyState == 66) {
                                // Right soft key clears keyState first, then deletes a character
                                // or leaves the screen.
                                keyState = 0;
                                // In the query screen, an empty field or a field not being edited
                                // returns to the map.
                                if (screenState == 13) {
                                    if (mainMenu.inputMode) {
                                        if (!mainMenu.inputValues[mainMenu.activeInput].equals("")) {
                                            mainMenu.backspace();
                                        } else {
                                            setScreen(1);
                                        }
                                    } else {
                                        setScreen(1);
                                    }
                                } else if (screenState == 21) {
                                    if (mainMenu.inputMode && !mainMenu.inputValues[mainMenu.activeInput].equals("")) {
                                        mainMenu.backspace();
                                    } else {
                                        // Leaving the street list drops both result lists.
                                        streetNames = null;
                                        houseNames = null;
                                        setScreen(1);
                                    }
                                } else if (screenState == 23) {
                                    if (mainMenu.inputMode && !mainMenu.inputValues[mainMenu.activeInput].equals("")) {
                                        mainMenu.backspace();
                                    } else {
                                        // Leaving the house list puts the street name back into
                                        // the input and returns to the street list if it still has
                                        // entries.
                                        mainMenu.inputValues[mainMenu.activeInput] = mainMenu.streetName;
                                        houseNames = null;
                                        if (streetNames != null && streetNames.length != 0) {
                                            setScreen(21);
                                        } else {
                                            setScreen(1);
                                        }
                                    }
                                }
                            } else if (keyState == 96) {
                                mainMenu.editInput(false, screenState);
                            } else if (keyState != 4 && keyState != 8 || statusMenu.visible) {
                                if (RichTextField.mirrored) {
                                    if (keyState == 64) {
                                        mainMenu.editInput(true, screenState);
                                    } else if (keyState == -128) {
                                        mainMenu.editInput(false, screenState);
                                    }
                                } else if (keyState == -128) {
                                    mainMenu.editInput(true, screenState);
                                } else if (keyState == 64) {
                                    mainMenu.editInput(false, screenState);
                                }
                            } else if (mainMenu.inputMode) {
                                mainMenu.editInput(false, screenState);
                            } else {
                                // An arrow outside input mode switches to input mode: the
                                // selection goes back to the first selectable line and every line
                                // highlight colour is cleared.
                                mainMenu.current = mainMenu.firstSelectable;
                                mainMenu.selected = mainMenu.firstSelectable;
                                mainMenu.scrollOffset = 0;
                                mainMenu.inputMode = true;
                                mainMenu.activeInput = 0;
                                mainMenu.scrollBy(0, true);
                                int total = mainMenu.lineColors.length;
                                for (int i = 0; i < total; i++) {
                                    mainMenu.lineColors[i] = 0;
                                }
                                mainMenu.updateSoftKeys();
                            }
                        } else if (screenState == 13) {
                            // In input mode, left or center opens the context menu 4; center with
                            // at least three characters submits at once, with prevState forced to
                            // 4 so handleSubmit starts the search and returns 37. Example: "Лен"
                            // searches directly, "Ле" only opens the menu.
                            if (mainMenu.inputMode) {
                                setScreen(4);
                                if (keyState == 16 && mainMenu.inputValues[mainMenu.activeInput].length() >= 3) {
                                    streetNames = null;
                                    houseNames = null;
                                    prevState = 4;
                                    setScreen(handleSubmit(0));
                                }
                            } else {
                                setScreen(9);
                            }
                        } else if (screenState == 21) {
                            // Left opens the street context menu; center outside input mode jumps
                            // to the selected street through handleSubmit(0), and in input mode
                            // with three or more characters starts a new search.
                            if (keyState == 65) {
                                setScreen(22);
                            } else if (keyState == 16) {
                                if (!mainMenu.inputMode) {
                                    prevState = 22;
                                    mainMenu.selectedItem = mainMenu.current - mainMenu.firstSelectable - 1;
                                    mainMenu.resetState(0);
                                    setScreen(handleSubmit(0));
                                } else if (mainMenu.inputMode && mainMenu.inputValues[mainMenu.activeInput].length() >= 3) {
                                    houseNames = null;
                                    setScreen(22);
                                    prevState = 22;
                                    setScreen(handleSubmit(0));
                                } else {
                                    setScreen(22);
                                }
                            }
                        } else if (screenState == 23) {
                            // Left or center opens the house context menu in input mode and
                            // otherwise selects the house.
                            if (mainMenu.inputMode) {
                                setScreen(24);
                            } else {
                                setScreen(9);
                            }
                        }
                    } else if (keyState == 65 || keyState == 16) {
                        setScreen(1);
                    }
                } else if (keyState != 65 && keyState != 16) {
                    if (keyState == 66) {
                        setScreen(1);
                    }
                } else {
                    // Main menu and help text: the selection is saved so returning to the main
                    // menu opens it at the same entry.
                    savedCursor = mainMenu.selected;
                    cursorRow = mainMenu.scrollOffset;
                    setScreen(9);
                }
            } else if (keyState != 65 && keyState != 16) {
                if (keyState == 66) {
                    // Device menus: Back returns to the search screen 51 from 55 and to the device
                    // list 52 from 53.
                    if (screenState == 55) {
                        setScreen(51);
                    } else {
                        setScreen(52);
                    }
                    listMenu.resetState(0);
                }
            } else {
                setScreen(9);
            }

            // The key is consumed.
            keyState = 0;
        }
    }

    // Переход по баннеру: ссылка, звонок или загрузка
    private void openBanner(boolean direct) {
        // With a link and not direct, only a click request is sent. Otherwise the Downloader
        // starts with mode 1 for a call number or mode 2 for a link, and the application shuts
        // down either way.
        if (!linkUrl.equals("") && !direct) {
            MapRequest.requestBannerClick(platformTag, cityCode, linkUrl, getInstance());
            return;
        }
        try {
            Downloader dl = new Downloader();
            if (!callNumber.equals("")) {
                dl.mode = 1;
            } else if (!linkUrl.equals("")) {
                dl.mode = 2;
            }
            new Thread(dl).start();
            shutdown();
        } catch (Exception ex) {
            shutdown();
        }
    }

    // Случайная подсказка, каждая показывается не более двух раз
    private void showHint(int index) {
        // noticeState is private and is set to 0 only in the constructor. showHint sets 1 and the jam
        // notice sets 2, so a random hint (index 0) can appear at most once per run, and not at
        // all after a jam notice. All hints together are capped at hintCounts.length * 2 = 32
        // shows.
        if ((noticeState == 0 || index != 0) && hintsShown < hintCounts.length << 1) {
            // Explicit hints (index above 0) are shown even after the first random one.
            noticeState = 1;

            Random rnd = new Random();
            int hintIndex = 0;

            // Java's remainder keeps the sign, so nextInt() % 16 lies in -15..15 and abs plus 1
            // gives 1..16. Example: -37 % 16 = -5, giving hint 6. The pick repeats while the
            // chosen hint was shown twice; since every show counts once in hintsShown, fewer than
            // 32 shows means some hint is still below two, so the loop ends.
            if (index == 0) {
                int maxHints = hintCounts.length << 1;
                do {
                    if (hintsShown >= maxHints) {
                        break;
                    }
                    hintIndex = Math.abs(rnd.nextInt() % hintCounts.length) + 1;
                } while (hintCounts[hintIndex - 1] >= 2);
            } else {
                // An explicit index n shows hint n - 1.
                hintIndex = index - 1;
            }

            String[] items = new String[2];
            items[0] = "Подсказка:";

            switch (hintIndex) {
                case 1:
                    items[1] = "Чтобы увеличить масштаб, кликните на центральную кнопку "
                            + "джойстика или кнопку *.";
                    hintCounts[0]++;
                    break;
                case 2:
                    items[1] = "Поиск поможет быстро найти нужную улицу или дом.";
                    hintCounts[1]++;
                    break;
                case 3:
                    items[1] = "Для быстрого перехода к поиску улицы или дома нажмите " + "кнопку 1.";
                    hintCounts[2]++;
                    break;
                case 4:
                    items[1] = "Поставьте точку, чтобы запомнить нужное место.";
                    hintCounts[3]++;
                    break;
                case 5:
                    items[1] = "Название точки отображается на карте, если навести " + "на точку крестик.";
                    hintCounts[4]++;
                    break;
                case 6:
                    items[1] = "Чтобы быстро поставить точку, нажмите кнопку 5.";
                    hintCounts[5]++;
                    break;
                case 7:
                    items[1] = "Чтобы перейти к списку точек, нажмите кнопку 4.";
                    hintCounts[6]++;
                    break;
                case 8:
                    items[1] = "Для быстрой навигации удобна обзорная карта.";
                    hintCounts[7]++;
                    break;
                case 9:
                    items[1] = "Изменять масштаб на обзорной карте можно кнопками " + "* и #.";
                    hintCounts[8]++;
                    break;
                case 10:
                    items[1] = "Обзорная карта включается кнопкой 3.";
                    hintCounts[9]++;
                    break;
                case 11:
                    items[1] = "Чтобы увеличить масштаб, кликните на центральную кнопку "
                            + "джойстика или кнопку *.";
                    hintCounts[10]++;
                    break;
                case 12:
                    items[1] = "Чтобы включить или выключить показ пробок, нажмите " + "кнопку 2.";
                    hintCounts[11]++;
                    break;
                case 13:
                    items[1] = "При увеличении масштаба на карте появляется "
                            + "прямоугольник. Его можно перемещать для перехода в нужное место.";
                    hintCounts[12]++;
                    break;
                case 14:
                    items[1] = "Объем загруженных данных можно посмотреть в "
                            + "пункте меню \"Справка / Статистика\"";
                    hintCounts[13]++;
                    break;
                case 15:
                    items[1] = "Текущую карту можно изменить в пункте меню " + "\"Настройки / Выбрать город\".";
                    hintCounts[14]++;
                    break;
                case 16:
                    items[1] = "Список доступных карт можно посмотреть в пункте меню "
                            + "\"Настройки / Выбрать город\".";
                    hintCounts[15]++;
                    break;
                default:
                    break;
            }
            // Counts even when no text was chosen.
            hintsShown++;

            noticeMenu.show("", items, false, 2, 7, 0, 0, 0, -1);
            // Slot 90 hides the hint after 10 s unless a hide is already pending.
            scheduleTask(90);
        }
    }

    /**
     * Shows the notice that satellite and hybrid maps need more memory.
     */
    public final void showLowMemory() {
        setScreen(48);
    }

    public final void onDeviceFound(String deviceName) {
        // Добавляем найденное устройство в список
        if (deviceNames != null) {
            // The list grows by one copied array per device; the rebuilt menu keeps the current
            // selection.
            String[] termCopy = new String[deviceNames.length + 1];
            System.arraycopy(deviceNames, 0, termCopy, 0, deviceNames.length);
            termCopy[deviceNames.length] = deviceName;
            deviceNames = termCopy;
        } else {
            deviceNames = new String[1];
            deviceNames[0] = deviceName;
        }

        mainMenu.show("Поиск устр-в...", RichTextField.buildLinks(deviceNames, false), true, 0, 1, 0, 0, 0,
                mainMenu.selected);
        // Titles are left alone while a banner covers the screen.
        if (screenState != 49) {
            TitleBar.setTitles("Меню", "Отменить");
        }
        // The "searching" status message is removed once a device has been found.
        statusMenu.resetState(0);
        needsRedraw = true;
        repaint();
    }

    /**
     * Opens the device list screen 52 with a fresh name list and retitles its header line.
     */
    public final void showDeviceList() {
        deviceNames = null;
        setScreen(52);
        mainMenu.lines[0] = "Список устр-в";
    }

    /**
     * GPS lost: clears the connection flag and shows a message that slot 4 hides after 2 s.
     */
    public final void onGpsOff() {
        gpsConnected = false;
        String[] items = new String[1];
        items[0] = "\nGPS отключен\n ";
        statusMenu.show("", items, true, 1, 7, 0, 0, 0, -1);
        scheduleTask(4);
        gpsStatus = 0;
        needsRedraw = true;
    }

    /**
     * First fix: marks GPS ready, centres the map on the position, starts jam reporting if
     * enabled, and shows a message hidden after 2 s.
     */
    public final void onLocationFound() {
        gpsReady = true;
        String[] items = new String[1];
        items[0] = "\nМестоположение установлено\n ";
        statusMenu.show("", items, true, 1, 7, 0, 0, 0, -1);
        mapEngine.centerOnGps();
        scheduleTask(4);

        if (jamReports) {
            mapEngine.startJamReports();
        }
        gpsStatus = 2;
    }

    public final void onGpsConnect(boolean failed, String address) {
        setScreen(1);
        String[] items = new String[1];
        if (!failed) {
            // Success also marks gpsConnected true (see the settings screen) and saves state. Either
            // way the map opens first and the message hides after 2 s.
            gpsTracking = true;
            // Following starts at once on success, before the message is shown.
            mapEngine.setTracking(gpsTracking);
            items[0] = "\nGPS подключен\n ";
            gpsAddress = address;
            saveMapState();
            gpsConnected = true;
        } else {
            items[0] = "\nНе удалось опознать GPS устройство\n ";
            gpsConnected = false;
        }
        statusMenu.show("", items, true, 1, 7, 0, 0, 0, -1);
        scheduleTask(4);
    }

    /**
     * Lost satellite signal: message hidden after 2 s, jam reporting stopped if enabled.
     */
    public final void onLocationLost() {
        String[] items = new String[1];
        items[0] = "\nПотерян сигнал со спутника\n ";
        statusMenu.show("", items, true, 1, 7, 0, 0, 0, -1);
        scheduleTask(4);
        if (jamReports) {
            mapEngine.stopPolling();
        }
        gpsStatus = 0;
        needsRedraw = true;
    }

    public final void onZoomChanged() {
        // Zoom keys also reach the engine on screens 25 and 14, which keep their own labels.
        if (screenState == 1) {
            // On the map the right soft key reads "Обзорная карта" at the overview zoom and
            // "Уменьшить" otherwise.
            if (mapEngine.getZoomShift() == mapEngine.getOverviewZoom()) {
                TitleBar.setTitles("Меню", "Обзорная карта");
            } else {
                TitleBar.setTitles("Меню", "Уменьшить");
            }
        }
        needsRedraw = true;
    }

    /**
     * Switches to a screen and builds its content and soft-key titles. Action screens (9, 10, 12,
     * 27, 29, 63, 64) do their work and call setScreen again, so prevState afterwards holds the
     * action screen, not the menu before it. Always ends with needsRedraw set.
     */
    public final void setScreen(int nextScreen) {
        prevState = screenState;
        screenState = nextScreen;
        String[] items = new String[1];

        if (screenState == 1) {
            // Карта
            mainMenu.resetState(0);
            // Each entry to the map may show a random hint.
            showHint(0);

            // A start request sent while following GPS leaves this set; the map is replaced at
            // once by the connect or search screen.
            if (gpsRestartPending) {
                if (!gpsAddress.equals("")) {
                    mapEngine.connectGps(gpsAddress, this);
                    setScreen(54);
                } else {
                    deviceNames = null;
                    setScreen(51);
                    mapEngine.searchDevices(this);
                }
                gpsRestartPending = false;
            }

            if (mapEngine.getZoomShift() == mapEngine.getOverviewZoom()) {
                TitleBar.setTitles("Меню", "Обзорная карта");
            } else {
                TitleBar.setTitles("Меню", "Уменьшить");
            }
        } else if (screenState == 25) {
            // Обзорная карта
            hintMenu.resetState(0);
            // Overview screen: hides the place label and the menu; both soft keys return to the
            // map in processInput.
            mainMenu.resetState(0);
            TitleBar.setTitles("Выбрать", "Назад");
        } else if (screenState == 3) {
            // Главное меню
            String trLabel;
            // The traffic entry offers the opposite of the current setting.
            if (showTraffic) {
                trLabel = "Скрыть пробки";
            } else {
                trLabel = "Показать пробки";
            }

            // Entries carry their target screen in the <a=…> tag, which processInput passes on
            // through screen 9 and handleSelection. Without traffic support, the traffic and 0830
            // entries carry -1001 instead, and the view entry does so when hasViewChoice is false.
            String[] mainItems = new String[9];
            if (mapEngine.hasTraffic()) {
                mainItems[0] = "<a=13 image=1>Найти адрес...</a>";
                mainItems[1] = "<a=27 image=2>" + trLabel + "</a>";
                mainItems[2] = "<a=25 image=3>Обзорная карта</a>";
                mainItems[3] = "<a=26 image=1000>Навигация</a>";
                if (hasViewChoice()) {
                    mainItems[4] = "<a=47 image=7>Вид</a>";
                } else {
                    mainItems[4] = "<a=-1001 image=7>Вид</a>";
                }
                mainItems[5] = "<a=40>Автосправка 0830</a>";
                mainItems[6] = "<a=57 image=1000>Настройки</a>";
                mainItems[7] = "<a=58 image=1000>Справка</a>";
                mainItems[8] = "<a=8 image=0>Выход</a>";
            } else {
                mainItems[0] = "<a=13 image=1>Найти адрес...</a>";
                mainItems[1] = "<a=-1001 image=2>" + trLabel + "</a>";
                mainItems[2] = "<a=25 image=3>Обзорная карта</a>";
                mainItems[3] = "<a=26 image=1000>Навигация</a>";
                if (hasViewChoice()) {
                    mainItems[4] = "<a=47 image=7>Вид</a>";
                } else {
                    mainItems[4] = "<a=-1001 image=7>Вид</a>";
                }
                mainItems[5] = "<a=-1001>Автосправка 0830</a>";
                mainItems[6] = "<a=57 image=1000>Настройки</a>";
                mainItems[7] = "<a=58 image=1000>Справка</a>";
                mainItems[8] = "<a=8 image=0>Выход</a>";
            }
            // Opens at the saved selection, then forgets it so the next fresh entry starts at the
            // top.
            mainMenu.show("", mainItems, false, 0, 6, 6, 0, 0, savedCursor);
            TitleBar.setTitles("Выбрать", "Назад");
            savedCursor = -1;
            cursorRow = -1;
        } else if (screenState == 47) {
            // Вид карты
            String[] viewItems = new String[3];
            // Entry numbers 0 to 2 become map types 1, 2 and 4 in handleSelection.
            viewItems[0] = "<a=0>Схема</a>";
            viewItems[1] = "<a=1>Спутник</a>";
            viewItems[2] = "<a=2>Гибрид</a>";
            mainMenu.show("", viewItems, false, 0, 6, 6, 0, 0, menuCursor);
            TitleBar.setTitles("Выбрать", "Назад");
        } else if (screenState == 57) {
            // Настройки
            String pointsLabel;
            // The points entry offers the opposite of the current setting.
            if (showPoints) {
                pointsLabel = "Скрыть точки";
            } else {
                pointsLabel = "Показать точки";
            }

            String[] settingsEntries;
            // Four slots only when slot 3 will be filled, which needs gpsConnected false and a known
            // receiver address, the same test as below.
            if (!gpsConnected && !gpsAddress.equals("")) {
                settingsEntries = new String[4];
            } else {
                settingsEntries = new String[3];
            }
            settingsEntries[0] = "<a=11>Выбрать город...</a>";
            settingsEntries[1] = "<a=29>" + pointsLabel + "</a>";

            // gpsConnected is set true by a successful onGpsConnect and false on a failed connect
            // or GPS off. While it is true the settings offer "disconnect GPS" instead of search
            // and connect.
            if (!gpsConnected) {
                // Without a connection the settings offer a search, and a direct connect when a
                // receiver address is known.
                settingsEntries[2] = "<a=51>Найти GPS</a>";
                if (!gpsAddress.equals("")) {
                    settingsEntries[3] = "<a=56>Подключить GPS</a>";
                }
            } else {
                settingsEntries[2] = "<a=1002>Отключить GPS</a>";
            }

            mainMenu.show("", settingsEntries, false, 0, 6, 6, 0, 0, menuCursor);
            TitleBar.setTitles("Выбрать", "Назад");
        } else if (screenState == 58) {
            // Справка
            String[] helpEntries = new String[3];
            // Help submenu: text, statistics and about.
            helpEntries[0] = "<a=7>Справка</a>";
            helpEntries[1] = "<a=30>Статистика</a>";
            helpEntries[2] = "<a=31>О программе</a>";
            mainMenu.show("", helpEntries, false, 0, 6, 6, 0, 0, menuCursor);
            TitleBar.setTitles("Выбрать", "Назад");
        } else if (screenState == 50) {
            // Navigation device screen: the list of found names, or one empty line when there are
            // none.
            if (deviceNames == null) {
                items[0] = "";
            } else {
                items = RichTextField.buildLinks(deviceNames, false);
            }
            mainMenu.show("Навигация", items, true, 0, 1, 0, 0, 0, menuCursor);
            TitleBar.setTitles("Поиск устр.", "Назад");
        } else if (screenState == 51) {
            if (deviceNames == null) {
                // Device search screen: found names, if any, with the search notice in statusMenu.
                // The left "Меню" label appears only once a device is known.
                items[0] = "";
            } else {
                items = RichTextField.buildLinks(deviceNames, false);
            }
            mainMenu.show("Поиск устр-в...", items, true, 0, 1, 0, 0, 0, menuCursor);

            items[0] = "Подождите, идет поиск Bluetooth GPS-приемника. Убедитесь, что GPS-приемник "
                    + "включен.";
            statusMenu.show("", items, true, 1, 7, 0, 0, 0, -1);

            if (deviceNames != null) {
                TitleBar.setTitles("Меню", "Отменить");
            } else {
                TitleBar.setTitles("", "Отменить");
            }
        } else if (screenState != 53 && screenState != 55) {
            if (screenState == 52) {
                // Device list 52 only changes the titles; the list is the one already shown.
                TitleBar.setTitles("Меню", "Отменить");
            } else if (screenState == 54) {
                // Status text that forwardKey and processInput keep visible when keys are pressed.
                items[0] = "\nИдет подключение gps\n ";
                statusMenu.show("", items, true, 1, 7, 0, 0, 0, -1);
                TitleBar.setTitles("", "Отменить");
            } else if (screenState == 48) {
                // Low-memory notice with only an OK key.
                items[0] = "Недостаточно памяти для отображения спутниковых и гибридных карт";
                mainMenu.show("Информация", items, true, 0, 6, 0, 0, 0, -1);
                TitleBar.setTitles("Ок", "");
            } else if (screenState == 61) {
                // Форма сообщения о пробке
                items[0] = "Улица\n<input>Направление\n<input>Начало\n<input>Скорость, км\\ч\n<input>Длина, км\n<input> ";
                // Five labelled input fields; mode 3 instead of 1 when arriving from the banner or
                // from the send menu 62.
                int mode = 1;
                if (prevState == 49 || prevState == 62) {
                    mode = 3;
                }
                mainMenu.show(" ", items, false, 8, 5, 1, mode, 3, -1);
                mainMenu.updateSoftKeys();
            } else if (screenState == 62) {
                // "Сообщить" is offered only when the street field is not empty.
                if (mainMenu.inputValues[0].length() == 0) {
                    items[0] = "<a=1>Назад</a>";
                } else {
                    items = new String[2];
                    items[0] = "<a=0>Сообщить</a>";
                    items[1] = "<a=1>Назад</a>";
                }
                listMenu.show("", items, false, 0, 6, 6, 1, 0, -1);
                TitleBar.setTitles("Выбрать", "Отменить");
            } else if (screenState == 63) {
                // Toggles jam reporting, saves it, then rebuilds the Navigation screen at the same
                // selection.
                jamReports = !jamReports;
                if (jamReports) {
                    mapEngine.startJamReports();
                } else {
                    mapEngine.stopPolling();
                }
                menuCursor = mainMenu.selected;
                cursorRow = mainMenu.scrollOffset;
                saveMapState();
                setScreen(26);
            } else if (screenState != 59 && screenState != 60) {
                if (screenState == 32) {
                    // Заставка и проверка соединения
                    scheduleTask(5);
                    // Splash setup: arms the 2 s wait (slot 5), loads stored state and cached
                    // maps, restores points and the saved view, then either opens the map or
                    // leaves that to the wait task.
                    storage.load();
                    // Short form of the message when the long one would not fit the screen width.
                    if (BitmapFont.stringWidth("Проверка соединения...") < screenWidth) {
                        items[0] = "Проверка соединения...";
                    } else {
                        items[0] = "Пров. соединения...";
                    }
                    connecting = true;
                    showMessage(items[0], false);
                    mapEngine.loadMapsFromCache();

                    if (mapEngine.getZoomShift() == mapEngine.getOverviewZoom()) {
                        TitleBar.setTitles("Меню", "Обзорная карта");
                    } else {
                        TitleBar.setTitles("Меню", "Уменьшить");
                    }

                    if (showPoints) {
                        pushPoints();
                    }

                    // The saved view is applied only when the saved map id is known to the engine.
                    if (mapEngine.selectMap(mapId)) {
                        mapEngine.moveTo(zoomLevel, centerX, centerY);
                    }

                    synchronized (waitLock) {
                        // Opens the map and starts connecting only when no wait timer is pending;
                        // otherwise the wait task does it when it fires.
                        if (waitTimer == null && screenState != 1) {
                            setScreen(1);
                            connect();
                            cancelTask(5);
                        }
                        waitLock.notify();
                    }
                    needsRedraw = true;
                } else if (screenState == 40) {
                    // Paid-call confirmation before the banner call.
                    items[0] = "Этот звонок платный, его стоимость составляет 52 руб. в минуту. Хотите продолжить?";
                    mainMenu.show("Информация", items, true, 0, 7, 0, 0, 0, -1);
                    TitleBar.setTitles("Да", "Нет");
                } else if (screenState == 64) {
                    try {
                        // Starts the banner call (Downloader mode 3) and shuts down.
                        Downloader dl = new Downloader();
                        dl.mode = 3;
                        new Thread(dl).start();
                        shutdown();
                    } catch (Exception ex) {
                        shutdown();
                    }
                } else if (screenState == 30) {
                    // Total downloaded size in KB, bytesRead >> 10.
                    items[0] = "    Всего: " + (MapRequest.bytesRead >> 10) + "Кб" + "    ";
                    mainMenu.show("Статистика", items, true, 0, 7, 0, 0, 0, -1);
                    TitleBar.setTitles("", "Назад");
                } else if (screenState == 27) {
                    // Переключение пробок
                    showTraffic = !showTraffic;
                    // Turning traffic on clears the sent flag and requests traffic at once;
                    // turning it off cancels the notice hide and hides the notice. The setting is
                    // saved before the map opens.
                    mapEngine.toggleTraffic();
                    if (showTraffic) {
                        trafficRequestSent = false;
                        MapRequest.requestTraffic(mapId, this);
                    } else {
                        cancelTask(99);
                        noticeMenu.resetState(0);
                    }
                    saveMapState();
                    keyState = 0;
                    setScreen(1);
                } else if (screenState == 29) {
                    // Shows or hides points and returns to the map.
                    togglePoints();
                    setScreen(1);
                } else if (screenState == 13) {
                    // Поиск адреса с последними запросами
                    mainMenu.show(" ", recentNames, false, 0, 1, 0, 1, 1, menuCursor);
                    // Query screen with the recent addresses below the input. After the list is
                    // built, a leading space and newline are removed from its first entry.
                    if (recentNames.length > 0 && recentNames[0].startsWith(" \n")) {
                        recentNames[0] = recentNames[0].substring(2);
                    }
                    mainMenu.updateSoftKeys();
                } else if (screenState == 4) {
                    // Same index formula as the street and house lists.
                    mainMenu.selectedItem = mainMenu.current - mainMenu.firstSelectable - 1;
                    // "Поиск" is offered only for three or more characters, the same limit as the
                    // direct submit.
                    if (mainMenu.inputValues[mainMenu.activeInput].length() <= 2) {
                        items[0] = "<a=1>Назад</a>";
                    } else {
                        items = new String[2];
                        items[0] = "<a=0>Поиск</a>";
                        items[1] = "<a=1>Назад</a>";
                    }
                    listMenu.show("", items, false, 0, 6, 6, 1, 0, menuCursor);
                    TitleBar.setTitles("Выбрать", "Отменить");
                } else if (screenState == 21) {
                    // Список улиц
                    String[] streetItems = streetNames;
                    // An empty result shows one "нет улиц" line.
                    if (streetItems.length == 0) {
                        streetItems = new String[1];
                        streetItems[0] = "нет улиц";
                    }
                    mainMenu.show(" ", streetItems, false, 0, 1, 0, 1, 1, menuCursor);
                    if (streetNames.length > 0 && streetNames[0].startsWith(" \n")) {
                        streetNames[0] = streetNames[0].substring(2);
                    }
                    // Caret at the end of the typed text; a non-empty text filters the list.
                    mainMenu.cursorPos[mainMenu.activeInput] = mainMenu.inputValues[mainMenu.activeInput].length();
                    if (!mainMenu.inputValues[mainMenu.activeInput].equals("")) {
                        mainMenu.filterList(21);
                    }
                    screenState = 21;
                    mainMenu.updateSoftKeys();
                } else if (screenState == 22) {
                    mainMenu.selectedItem = mainMenu.current - mainMenu.firstSelectable - 1;
                    String[] houseItems = new String[2];
                    // In input mode the menu offers a new search (three or more characters) or
                    // Back; otherwise going to the street or listing its houses.
                    if (mainMenu.inputMode) {
                        if (mainMenu.inputValues[mainMenu.activeInput].length() <= 2) {
                            houseItems = new String[1];
                            houseItems[0] = "<a=1>Назад</a>";
                        } else {
                            houseItems[0] = "<a=0>Поиск</a>";
                            houseItems[1] = "<a=1>Назад</a>";
                        }
                    } else {
                        houseItems[0] = "<a=0>Перейти</a>";
                        houseItems[1] = "<a=1>Дома</a>";
                    }
                    listMenu.show("", houseItems, false, 0, 6, 6, 1, 0, menuCursor);
                    TitleBar.setTitles("Выбрать", "Отменить");
                } else if (screenState == 23) {
                    // Список домов на текущей улице
                    try {
                        // Out of memory while building the list leads to screen 60, any other
                        // exception to 59.
                        String[] houseItems = houseNames;
                        if (houseItems.length == 0) {
                            houseItems = new String[1];
                            houseItems[0] = "нет домов";
                        }
                        mainMenu.show(" ", houseItems, false, 0, 1, 0, 0, 2, menuCursor);
                        if (houseNames.length > 0 && houseNames[0].startsWith(" \n")) {
                            houseNames[0] = houseNames[0].substring(2);
                        }
                        mainMenu.updateView(-1);
                        // Without a left label the input is cleared.
                        if (!TitleBar.hasLeft) {
                            mainMenu.inputValues[mainMenu.activeInput] = "";
                        }
                        mainMenu.cursorPos[mainMenu.activeInput] = mainMenu.inputValues[mainMenu.activeInput].length();
                        if (!mainMenu.inputValues[mainMenu.activeInput].equals("")) {
                            mainMenu.filterList(23);
                        }
                        screenState = 23;
                        mainMenu.updateSoftKeys();
                    } catch (OutOfMemoryError oome) {
                        instance.setScreen(60);
                    } catch (Exception ex) {
                        instance.setScreen(59);
                    }
                } else if (screenState == 24) {
                    mainMenu.selectedItem = mainMenu.current - mainMenu.firstSelectable - 1;
                    items[0] = "<a=0>Назад</a>";
                    listMenu.show("", items, false, 0, 6, 6, 1, 0, menuCursor);
                    TitleBar.setTitles("Выбрать", "Отменить");
                } else if (screenState == 14) {
                    items[0] = "Выберите место для точки";
                    mainMenu.show("", items, false, 2, 7, 5, 0, 0, -1);
                    TitleBar.setTitles("Выбор", "Назад");
                } else if (screenState == 15) {
                    // Ввод имени точки
                    items[0] = "Введите имя точки:\n<input>\n";
                    // Keeps the previous name and caret when an input is active; an empty name
                    // becomes "Точка" with the caret at its end.
                    String defaultName = "";
                    int caretIndex = 0;
                    if (mainMenu.activeInput != -1) {
                        defaultName = mainMenu.inputValues[mainMenu.activeInput];
                        caretIndex = mainMenu.cursorPos[mainMenu.activeInput];
                    }
                    mainMenu.show(" ", items, false, 0, 5, 1, 1, 3, menuCursor);
                    if (defaultName.equals("")) {
                        defaultName = "Точка";
                    }
                    mainMenu.setText(defaultName);
                    if (defaultName.equals("Точка")) {
                        if (mainMenu.activeInput != -1) {
                            mainMenu.cursorPos[mainMenu.activeInput] = mainMenu.inputValues[mainMenu.activeInput].length();
                        } else {
                            mainMenu.cursorPos[mainMenu.activeInput] = 0;
                        }
                    } else {
                        mainMenu.cursorPos[mainMenu.activeInput] = caretIndex;
                    }
                    mainMenu.updateSoftKeys();
                } else if (screenState == 35) {
                    mainMenu.selectedItem = mainMenu.current - mainMenu.firstSelectable - 1;
                    // "Сохранить" is offered only for names of three or more characters.
                    if (mainMenu.inputValues[mainMenu.activeInput].length() <= 2) {
                        items[0] = "<a=1>Назад</a>";
                    } else {
                        items = new String[2];
                        items[0] = "<a=0>Сохранить</a>";
                        items[1] = "<a=1>Назад</a>";
                    }
                    listMenu.show("", items, false, 0, 6, 6, 1, 0, menuCursor);
                    TitleBar.setTitles("Выбрать", "Отменить");
                } else if (screenState == 6) {
                    // Мои точки
                    String[] pointsMenu = RichTextField.buildLinks(MarkerTable.names, true);
                    // An empty point list shows one placeholder line and no left label.
                    String titleText = "Меню";
                    if (pointsMenu[0].equals("")) {
                        pointsMenu[0] = "- нет точек -";
                        titleText = "";
                    }
                    mainMenu.show("Точки", pointsMenu, false, 0, 1, 1, 0, 0, menuCursor);
                    TitleBar.setTitles(titleText, "Назад");
                } else if (screenState == 26) {
                    // Навигация
                    String[] navigationItems = new String[5];
                    // Entry texts show what choosing them will do, based on the current flags.
                    if (gpsTracking) {
                        navigationItems[0] = "<a=1001 image=6>Найти меня (выкл.)</a>";
                    } else {
                        navigationItems[0] = "<a=1001 image=6>Найти меня (вкл.)</a>";
                    }
                    navigationItems[1] = "<a=6 image=4>Мои точки...</a>";
                    navigationItems[2] = "<a=14 image=5>Поставить точку...</a>";
                    // Jam report entries lead somewhere only when the map has traffic; otherwise
                    // they carry -1001.
                    if (mapEngine.hasTraffic()) {
                        navigationItems[3] = "<a=61>Сообщить о пробке</a>";
                        if (jamReports) {
                            navigationItems[4] = "<a=63>Сообщать о пробках (выкл.)</a>";
                        } else {
                            navigationItems[4] = "<a=63>Сообщать о пробках (вкл.)</a>";
                        }
                    } else {
                        navigationItems[3] = "<a=-1001>Сообщить о пробке</a>";
                        navigationItems[4] = "<a=-1001>Сообщать о пробках (выкл.)</a>";
                    }
                    mainMenu.show("", navigationItems, false, 0, 6, 6, 0, 0, menuCursor);
                    TitleBar.setTitles("Выбрать", "Назад");
                } else if (screenState == 16) {
                    // Point actions: go to the point or delete it; the point index has no -1 here,
                    // unlike the search lists.
                    mainMenu.selectedItem = mainMenu.current - mainMenu.firstSelectable;
                    String[] pointActions = new String[2];
                    pointActions[0] = "<a=0>Перейти</a>";
                    pointActions[1] = "<a=1>Удалить</a>";
                    listMenu.show("", pointActions, false, 0, 6, 6, 0, 0, menuCursor);
                    TitleBar.setTitles("Выбрать", "Назад");
                } else if (screenState == 11) {
                    // Выбор города
                    int index = 0;
                    // index is the matching position plus 1, and stays 0 when the current city
                    // name is not in the list; that line is selected and highlighted white.
                    String[] cities = mapEngine.getMapNames();
                    TrackState current = mapEngine.getCity();
                    int count = cities.length;
                    for (int i = 0; i < count; i++) {
                        if (current.name.equals(cities[i])) {
                            index = i + 1;
                            break;
                        }
                    }
                    // The place label is removed before a city change.
                    mapEngine.setLabel(null);
                    String[] cityItems = RichTextField.buildLinks(cities, false);
                    mainMenu.show("Выбрать город...", cityItems, false, 0, 5, 1, 0, 4, menuCursor);
                    mainMenu.current = index;
                    mainMenu.selected = index;
                    mainMenu.scrollOffset = 0;
                    mainMenu.scrollBy(0, true);
                    int total = mainMenu.lineColors.length;
                    for (int i = 0; i < total; i++) {
                        mainMenu.lineColors[i] = 0;
                    }
                    mainMenu.lineColors[index] = 16777215;
                    mainMenu.updateSoftKeys();
                    TitleBar.setTitles("Выбрать", "Назад");
                } else if (screenState == 7) {
                    items[0] = "Примерсофт.Атлас - это карты в вашем мобильном с возможностями поиска нужного адреса, "
                            + "просмотра загруженности дорог (пробок) и определения местоположения (GPS).\n\n"
                            + "Пожалуйста, убедитесь, что в вашем телефоне подключена и настроена услуга GPRS-Internet. "
                            + "Примерсофт.Атлас не работает через точку доступа WAP - во избежание чрезмерных расходов "
                            + "на трафик сотового оператора. Уточнить и заказать нужные настройки GPRS вы можете "
                            + "в справочной службе своего оператора сотовой связи.\n\n"
                            + "Поиск\n"
                            + "Для поиска нужного адреса выберите пункт меню \"Найти адрес\" или нажмите на кнопку \"1\". "
                            + "В появившемся окне наберите название улицы или населенного пункта и нажмите на "
                            + "центральную кнопку джойстика или выберите пункт меню \"Найти\". Название можно набирать "
                            + "не полностью, достаточно трех первых букв.\n"
                            + "Результаты поиска будут показаны в новом окне. Вы можете выбрать искомый объект при "
                            + "помощи стрелок вверх или вниз и перейти к нему, нажав на центральную кнопку джойстика "
                            + "или выбрав пункт меню \"Перейти\".\n\n"
                            + "Вид\n"
                            + "Для некоторых городов доступна не только схематическая карта города, но и спутниковые "
                            + "фотографии. Для переключения между режимами просмотра воспользуйтесь меню \"Вид\".\n\n"
                            + "Точки\n"
                            + "Если вам необходимо регулярно просматривать один и тот же участок карты - поставьте на "
                            + "карту точку. В этом случае для просмотра требуемого фрагмента карты вам не придется "
                            + "заново искать его, достаточно просто выбрать требуемую точку из списка.\n\n"
                            + "Масштаб\n"
                            + "Для увеличения масштаба карты нажмите на центральную кнопку джойстика. Для уменьшения "
                            + "масштаба - на софт-клавишу с надписью \"Уменьшить\". \n"
                            + "Также можно использовать кнопки телефона  - \"#\" для уменьшения и \"*\" для увеличения "
                            + "масштаба.\n"
                            + "В режиме обзорной карты кнопки \"*\" и \"#\" служат для изменения размера фрагмента "
                            + "карты, на который можно перейти.\n\n"
                            + "GPS\n"
                            + "Если у вас есть встроенный или Bluetooth GPS-приемник, вы можете подключить его к "
                            + "Примерсофт.Атласу. Для этого воспользуйтесь пунктами меню \"Настройки/Найти GPS\". "
                            + "Данная функция позволяет отображать ваше текущее местоположение в Примерсофт.Атласе. "
                            + "Для быстрого перехода к текущему местоположению из режима карты нажмите на кнопку "
                            + "\"6\" на клавиатуре телефона.";
                    // Long help text in a scrolling box with only a Back key.
                    mainMenu.show("Справка", items, false, 0, 5, 0, 0, 0, -1);
                    TitleBar.setTitles("", "Назад");
                } else if (screenState == 31) {
                    items[0] = "© Примерсофт.Атлас\n"
                            + "Версия 1.06\n"
                            + "от 21 сентября 2007 года\n"
                            + "для платформы j2me\n"
                            + "\n"
                            + "copyright © 2004-2007 \"Примерсофт\"\n"
                            + "© Роскартография\n"
                            + "© ЗАО <Геоцентр-Консалтинг>\n"
                            + "© ИА <СМИЛИНК>\n"
                            + "© Донгеоинформатика\n"
                            + "© ФГУП <Уралаэрогеодезия>";
                    mainMenu.show("О программе", items, true, 0, 5, 0, 0, 0, -1);
                    TitleBar.setTitles("", "Назад");
                } else if (screenState != 37 && screenState != 38 && screenState != 39) {
                    // Exit confirmation; "Да" leads through processInput to the exit banner or
                    // straight to shutdown.
                    if (screenState == 8) {
                        items[0] = "Выйти из программы?";
                        mainMenu.show("Выход", items, true, 0, 5, 0, 0, 0, -1);
                        TitleBar.setTitles("Да", "Нет");
                    } else if (screenState != 20 && screenState != 49) {
                        if (screenState == 41) {
                            // The info text goes with a call, the link text with a link; the left
                            // label names the action.
                            if (!callNumber.equals("")) {
                                items[0] = infoText;
                            } else if (!linkUrl.equals("")) {
                                items[0] = linkText;
                            } else {
                                items[0] = "";
                            }
                            mainMenu.show("Информация", items, true, 0, 5, 0, 0, 0, -1);
                            if (!callNumber.equals("")) {
                                TitleBar.setTitles("Звонок", "Выход");
                            } else if (!linkUrl.equals("")) {
                                TitleBar.setTitles("Перейти", "Выход");
                            } else {
                                TitleBar.setTitles("", "Выход");
                            }
                        } else if (screenState == 9) {
                            // Выбор пункта меню
                            int next;
                            // Choices made in a context menu go to handleSubmit, all others to
                            // handleSelection; either returns the next screen.
                            if (prevState != 4 && prevState != 22 && prevState != 24 && prevState != 16
                                    && prevState != 35 && prevState != 62 && prevState != 53 && prevState != 55) {
                                next = handleSelection(mainMenu.getSelectedAction());
                            } else {
                                next = handleSubmit(listMenu.getSelectedAction());
                            }
                            setScreen(next);
                        } else if (screenState == 10) {
                            // Цифровая клавиша в меню
                            int current = screenState;
                            // A digit in a menu: mainMenu decides whether it chose an entry, and
                            // when it did and input mode is off, that entry's screen opens if it
                            // differs from 10.
                            if (mainMenu.processKey(screenState, prevState)) {
                                screenState = handleSelection(screenState);
                                if (!mainMenu.inputMode && screenState != current) {
                                    setScreen(screenState);
                                }
                            }
                        } else if (screenState == 12) {
                            // Screen 12 leads straight to the map.
                            setScreen(1);
                        } else if (screenState == 17) {
                            updatePrompted = true;
                            // remoteVersion is formatted digit by digit: for 107, 107 / 100 = 1,
                            // 10 - 10 = 0 and 107 - 100 = 7 give "1.07".
                            items[0] = "Для скачивания доступна новая версия приложения.\n"
                                    + "Вы желаете обновить вашу версию 1.06 приложения на версию "
                                    + remoteVersion / 100 + "." + (remoteVersion / 10 - 10 * (remoteVersion / 100))
                                    + (remoteVersion - 10 * (remoteVersion / 10));
                            mainMenu.show("Новая версия", items, true, 0, 6, 0, 0, 0, -1);
                            TitleBar.setTitles("Да", "Нет");
                        } else if (screenState == 18) {
                            // Manual update notice with the link.
                            items[0] = "Для обновления приложения нужно самостоятельно скачать новую версию по адресу "
                                    + jadUrl;
                            mainMenu.show("Ошибка", items, true, 0, 6, 0, 0, 0, -1);
                            TitleBar.setTitles("", "Выход");
                        } else if (screenState == 19) {
                            // Forced-update screen shown when 106 is below the server minimum.
                            items[0] = "Для продолжения работы необходимо обновить версию приложения";
                            mainMenu.show("Ошибка", items, true, 0, 6, 0, 0, 0, -1);
                            TitleBar.setTitles("Обновить", "Выход");
                        } else if (screenState == 33) {
                            items[0] = "Во избежание чрезмерных расходов на трафик приложение не работает "
                                    + "через WAP точку доступа.\nПожалуйста, Настройте на телефоне GPRS-интернет.";
                            mainMenu.show("Ошибка", items, true, 0, 6, 0, 0, 0, -1);
                            TitleBar.setTitles("Настройки", "Выход");
                        } else if (screenState == 65) {
                            items[0] = "Доступ в интернет отсутствует. Вы можете получить инструкции по Настройке "
                                    + "телефона или Продолжить работу в локальном режиме. При необходимости загрузки "
                                    + "данных приложение повторит попытку доступа в интернет.";
                            mainMenu.show("Ошибка", items, true, 0, 6, 0, 0, 0, -1);
                            TitleBar.setTitles("Настройки", "Продолжить");
                        } else if (screenState == 66) {
                            // Shown by shutdown while data are being saved; no soft keys.
                            items[0] = "Подождите! Идет сохранение информации...";
                            mainMenu.show("Информация", items, true, 0, 6, 0, 0, 0, -1);
                            TitleBar.setTitles("", "");
                        }
                    } else {
                        // Баннер
                        if (screenState == 49) {
                            // Banner screens: 49 over the map has Back, the exit banner 20 has
                            // Exit; the left label depends on whether a call or a link is
                            // configured.
                            gpsStatus = 1;
                        }
                        String rightTitle = "Выход";
                        if (screenState == 49) {
                            rightTitle = "Назад";
                        }
                        if (!callNumber.equals("")) {
                            TitleBar.setTitles("Звонок", rightTitle);
                        } else if (!linkUrl.equals("")) {
                            TitleBar.setTitles("Перейти", rightTitle);
                        } else {
                            TitleBar.setTitles("", rightTitle);
                        }
                    }
                } else {
                    // Search progress screens 37 to 39 only offer "Прервать".
                    TitleBar.setTitles("", "Прервать");
                }
            } else {
                // Processing error screens: the status box is closed and the message has only an
                // OK key.
                if (screenState == 60) {
                    items[0] = "Недостаточно памяти для обработки данных";
                } else {
                    items[0] = "Ошибка обработки данных";
                }
                statusMenu.resetState(0);
                mainMenu.show("Информация", items, true, 0, 6, 0, 0, 0, -1);
                TitleBar.setTitles("Ок", "");
            }
        } else {
            // Меню списка устройств
            mainMenu.selectedItem = mainMenu.current - mainMenu.firstSelectable;
            // Device menu for screens 53 and 55: choose the device or search again.
            String[] deviceActions = new String[2];
            deviceActions[0] = "<a=0>Выбрать</a>";
            deviceActions[1] = "<a=1>Обновить</a>";
            listMenu.show("", deviceActions, false, 0, 6, 6, 1, 0, menuCursor);
            TitleBar.setTitles("Меню", "Отменить");
        }
        needsRedraw = true;
    }

    /**
     * True when flag bit 1 is set together with bit 2 or bit 4. Example: flags 5 give true, 1 and
     * 6 give false.
     */
    private boolean hasViewChoice() {
        if ((mapEngine.getMapFlags() & 1) != 0 && ((mapEngine.getMapFlags() & 2) != 0 || (mapEngine.getMapFlags() & 4) != 0)) {
            return true;
        }
        return false;
    }

    // Обработка выбора в контекстном меню
    private int handleSubmit(int index) {
        // Carries out entry index of the context menu named by prevState and returns the next
        // screen, or index itself when nothing matched.
        listMenu.resetState(0);
        // Query menu: 0 starts the search with a progress box and no left key and returns 37; 1
        // drops the result lists and returns to the map.
        if (prevState == 4) {
            switch (index) {
                case 0: {
                    streetNames = null;
                    houseNames = null;

                    String[] messages = new String[3];
                    messages[0] = "Поиск...";
                    messages[1] = "Запрос: " + mainMenu.inputValues[mainMenu.activeInput];
                    messages[2] = "Загрузка... 100%";
                    statusMenu.show("", messages, false, 4, 7, 0, 0, 0, -1);
                    statusMenu.lines[statusMenu.lines.length - 1] = "Загрузка... 0%";
                    TitleBar.setTitles("", "Прервать");
                    downloadPercent = 0;
                    MapRequest.search(mainMenu.inputValues[mainMenu.activeInput], mapId, this);
                    TitleBar.hasLeft = false;
                    index = 37;
                    break;
                }
                case 1:
                    streetNames = null;
                    houseNames = null;
                    index = 1;
                    break;
                default:
                    break;
            }
        } else if (prevState == 62) {
            switch (index) {
                case 0: {
                    // The time is sent as hour:minute in the default time zone without zero
                    // padding, so 9:05 becomes "9:5".
                    Calendar calendar = Calendar.getInstance();
                    Date now = new Date();
                    calendar.setTime(new Date(now.getTime()));
                    StringBuffer stampBuf = new StringBuffer();
                    stampBuf.append(calendar.get(Calendar.HOUR_OF_DAY));
                    stampBuf.append(':');
                    stampBuf.append(calendar.get(Calendar.MINUTE));
                    // Field order in the request differs from the form: street, direction, speed,
                    // then the start field after the time, and length last.
                    MapRequest.sendTrafficReport(mapId, mainMenu.inputValues[0], mainMenu.inputValues[1], mainMenu.inputValues[3],
                            stampBuf.toString(), mainMenu.inputValues[2], cityCode, mainMenu.inputValues[4], this);
                    String[] messages = new String[1];
                    messages[0] = "\nСообщение отправлено\n ";
                    statusMenu.show("", messages, true, 1, 7, 0, 0, 0, -1);
                    // The confirmation hides after 2 s; both Send and Back return to the map.
                    scheduleTask(4);
                    break;
                }
                case 1:
                    break;
                default:
                    return index;
            }
            index = 1;
        } else if (prevState == 22) {
            switch (index) {
                case 0: {
                    // In input mode entry 0 searches again for the typed text and returns 38.
                    if (mainMenu.inputMode) {
                        houseNames = null;

                        String[] messages = new String[3];
                        messages[0] = "Поиск...";
                        messages[1] = "Запрос: " + mainMenu.inputValues[mainMenu.activeInput];
                        messages[2] = "Загрузка... 100%";
                        statusMenu.show("", messages, false, 4, 7, 0, 0, 0, -1);
                        statusMenu.lines[statusMenu.lines.length - 1] = "Загрузка... 0%";
                        TitleBar.setTitles("", "Прервать");
                        downloadPercent = 0;
                        MapRequest.search(mainMenu.inputValues[mainMenu.activeInput], mapId, this);
                        TitleBar.hasLeft = false;
                        index = 38;
                        break;
                    }
                    // Переход к улице
                    int selected = mainMenu.selectedItem;
                    // Outside input mode entry 0 goes to the selected street, adds it to the
                    // recent list and shows its name label at coordinates relative to the city
                    // offset.
                    addRecent(streetNames[selected], streetCoords[selected][3], streetCoords[selected][0],
                            streetCoords[selected][1], streetCoords[selected][2]);
                    showPlace(selected, 0);
                    TileRecord label = new TileRecord();
                    label.name = streetNames[selected];
                    label.x = (int) (streetCoords[selected][1] - mapEngine.getCity().offsetX);
                    label.y = (int) (streetCoords[selected][2] - mapEngine.getCity().offsetY);
                    String[] labelText = new String[1];
                    labelText[0] = label.name;
                    hintMenu.show("", labelText, false, 2, 7, 1, 0, 0, -1);
                    mapEngine.setLabel(label);
                    saveMapState();
                    index = 1;
                    break;
                }
                case 1: {
                    // Entry 1 in input mode is Back to the map.
                    if (mainMenu.inputMode) {
                        index = 1;
                        break;
                    }
                    // Запрос домов на улице
                    mainMenu.streetName = streetNames[mainMenu.selectedItem];
                    // Otherwise entry 1 requests the houses of the selected street: its name goes
                    // into the input, the caret to its end, and screen 39 shows progress.
                    String[] messages = new String[3];
                    messages[0] = "Поиск...";
                    messages[1] = "Запрос: " + mainMenu.streetName;
                    messages[2] = "Загрузка... 100%";
                    statusMenu.show("", messages, false, 4, 7, 0, 0, 0, -1);
                    statusMenu.lines[statusMenu.lines.length - 1] = "Загрузка... 0%";
                    TitleBar.setTitles("", "Прервать");
                    downloadPercent = 0;
                    mainMenu.inputValues[mainMenu.activeInput] = mainMenu.streetName;
                    mainMenu.cursorPos[mainMenu.activeInput] = mainMenu.inputValues[mainMenu.activeInput].length();
                    MapRequest.requestHouses(mapId, streetCoords[mainMenu.selectedItem][0], this);
                    TitleBar.hasLeft = false;
                    index = 39;
                    break;
                }
                default:
                    break;
            }
        } else if (prevState == 24) {
            // House menu Back returns to the street list in input mode and to the map otherwise.
            if (mainMenu.inputMode) {
                index = 21;
            } else {
                index = 1;
            }
        } else if (prevState == 16) {
            switch (index) {
                case 0:
                    // Going to a point also turns points on so it is visible.
                    pushPoints();
                    showPoints = true;
                    moveToPoint(mainMenu.selectedItem);
                    index = 1;
                    break;
                case 1:
                    // Deleting rebuilds the markers only when points are shown and returns to the
                    // point list.
                    MarkerTable.remove(mainMenu.current - mainMenu.firstSelectable);
                    mapEngine.clearMarkers();
                    hintMenu.resetState(0);
                    if (showPoints) {
                        pushPoints();
                    }
                    index = 6;
                    break;
                default:
                    break;
            }
        } else if (prevState == 35) {
            switch (index) {
                case 0: {
                    // Saves a point at the map centre with the typed name, zoom and map id; Back
                    // returns to choosing a place.
                    TileRecord center = mapEngine.getCenter();
                    MarkerTable.add(center.x, center.y, mainMenu.inputValues[mainMenu.activeInput], mapEngine.getZoomShift(),
                            mapEngine.getMapId());
                    pushPoints();
                    showPoints = true;
                    index = 1;
                    break;
                }
                case 1:
                    index = 14;
                    break;
                default:
                    break;
            }
        } else if (prevState == 53 || prevState == 55) {
            switch (index) {
                case 0:
                    // Device menu: choose connects and starts following (screen 54), refresh
                    // restarts the search (screen 51).
                    mapEngine.selectDevice(mainMenu.current - mainMenu.firstSelectable);
                    gpsTracking = true;
                    mapEngine.setTracking(gpsTracking);
                    index = 54;
                    break;
                case 1:
                    deviceNames = null;
                    index = 51;
                    mapEngine.searchDevices(this);
                    break;
                default:
                    break;
            }
        }
        return index;
    }

    // Восстанавливает сохраненный вид текущей карты
    private void restoreView() {
        // Looks up the row for the current mapId; only the first matching row is used.
        int count = savedViews.length;
        boolean found = false;

        for (int i = 0; i < count; i++) {
            if (savedViews[i][0] == mapId) {
                // savedViews rows are map id, zoom, x, y, map type, and traffic flag (1 on). A map
                // with no row keeps the engine's current view with traffic off.
                zoomLevel = savedViews[i][1];
                centerX = savedViews[i][2];
                centerY = savedViews[i][3];
                mapType = savedViews[i][4];
                showTraffic = savedViews[i][5] == 1;
                found = true;
                break;
            }
        }

        if (!found) {
            zoomLevel = mapEngine.getZoomShift();
            TileRecord center = mapEngine.getCenter();
            centerX = center.x;
            centerY = center.y;
            mapType = mapEngine.getMode();
            showTraffic = false;
        }
    }

    // Сохраняет вид текущей карты
    private void saveView() {
        // Updates the row of the current map, or inserts a new row at index 0 when there is none.
        // Example: two rows and a new map give three rows with the new one first.
        boolean found = false;
        int count = savedViews.length;

        for (int i = 0; i < count; i++) {
            if (savedViews[i][0] == mapId) {
                TileRecord center = mapEngine.getCenter();
                savedViews[i][0] = mapId;
                savedViews[i][1] = mapEngine.getZoomShift();
                savedViews[i][2] = center.x;
                savedViews[i][3] = center.y;
                savedViews[i][4] = mapEngine.getMode();
                if (showTraffic) {
                    savedViews[i][5] = 1;
                } else {
                    savedViews[i][5] = 0;
                }
                found = true;
                break;
            }
        }

        if (!found) {
            int[][] newCache = new int[count + 1][6];
            System.arraycopy(savedViews, 0, newCache, 1, count);
            savedViews = newCache;
            TileRecord center = mapEngine.getCenter();
            savedViews[0][0] = mapId;
            savedViews[0][1] = mapEngine.getZoomShift();
            savedViews[0][2] = center.x;
            savedViews[0][3] = center.y;
            savedViews[0][4] = mapEngine.getMode();
            if (showTraffic) {
                savedViews[0][5] = 1;
                return;
            }
            savedViews[0][5] = 0;
        }
    }

    // Обработка выбора в основном меню
    private int handleSelection(int index) {
        // Carries out the action id of the chosen main-menu entry for the menu named by prevState
        // and returns the next screen. In input mode the id is returned unchanged.
        listMenu.resetState(0);
        if (mainMenu.inputMode) {
            return index;
        }
        if (prevState == 6) {
            // Point list ids start at 1, so id n goes to point n - 1.
            moveToPoint(index - 1);
            index = 1;
        } else if (prevState == 13) {
            // Переход к последнему адресу
            int selected = mainMenu.current - mainMenu.firstSelectable - 1;
            // The recent list has one line above its entries, hence the extra -1; the map switches
            // to the map stored with the entry.
            showPlace(selected, 2);
            TileRecord label = new TileRecord();
            label.name = recentNames[selected];
            label.x = (int) (recentCoords[selected][1] - mapEngine.getCity().offsetX);
            label.y = (int) (recentCoords[selected][2] - mapEngine.getCity().offsetY);
            String[] labelText = new String[1];
            labelText[0] = label.name;
            hintMenu.show("", labelText, false, 2, 7, 1, 0, 0, -1);
            mapEngine.setLabel(label);
            index = 1;
        } else if (prevState == 11) {
            // Смена города
            saveView();
            // The current view is saved first so returning to this city restores it. If the engine
            // cannot select the map, index stays unchanged and is returned as the next screen.
            if (mapEngine.selectMapByIndex(index - 1)) {
                if (mapEngine.getMapId() != -1) {
                    mapId = mapEngine.getMapId();
                }
                restoreView();
                mapEngine.setMapType(mapType);
                mapEngine.moveTo(zoomLevel, centerX, centerY);
                if (!mapEngine.hasTraffic()) {
                    showTraffic = false;
                }
                // The engine keeps its traffic layer across maps, so it is toggled only where it
                // differs from the view's setting.
                if (showTraffic != mapEngine.isTrafficVisible()) {
                    mapEngine.toggleTraffic();
                }
                // Turning traffic on requests fresh data; off cancels the notice hide and hides
                // the notice.
                if (showTraffic) {
                    trafficRequestSent = false;
                    MapRequest.requestTraffic(mapId, this);
                } else {
                    cancelTask(99);
                    noticeMenu.resetState(0);
                }
                if (showPoints) {
                    pushPoints();
                }
                hintMenu.resetState(0);
                // Following GPS stops because the position may lie outside the new map.
                gpsTracking = false;
                mapEngine.setTracking(gpsTracking);
                saveMapState();
                index = 1;
            }
        } else if (prevState == 21) {
            // A street choice opens its context menu.
            index = 22;
        } else if (prevState == 23) {
            // Переход к дому
            int selected = mainMenu.current - mainMenu.firstSelectable - 1;
            // If mainMenu.streetName is null the label and recent entry use the house name alone.
            String houseName = houseNames[selected].trim();
            // The recent entry joins street and house with a space, while the label below uses a
            // comma.
            String fullName = mainMenu.streetName + " " + houseName;
            if (mainMenu.streetName == null) {
                fullName = houseName;
            }
            addRecent(fullName, 5, houseCoords[selected][0], houseCoords[selected][1], houseCoords[selected][2]);
            showPlace(selected, 1);
            TileRecord label = new TileRecord();
            if (mainMenu.streetName != null) {
                label.name = mainMenu.streetName + ", " + houseName;
            } else {
                label.name = houseName;
            }
            label.x = (int) (houseCoords[selected][1] - mapEngine.getCity().offsetX);
            label.y = (int) (houseCoords[selected][2] - mapEngine.getCity().offsetY);
            String[] labelText = new String[1];
            labelText[0] = label.name;
            hintMenu.show("", labelText, false, 2, 7, 1, 0, 0, -1);
            mapEngine.setLabel(label);
            index = 1;
        } else if (prevState == 3) {
            if (index == 25) {
                // Choosing the overview puts the engine into overview mode; other ids pass through
                // as screen numbers.
                mapEngine.setOverview(true);
                index = 25;
            }
        } else if (prevState == 47) {
            switch (index) {
                case 0:
                    // Map types 1, 2 and 4 are the bits hasViewChoice tests.
                    mapEngine.setMapType(1);
                    break;
                case 1:
                    mapEngine.setMapType(2);
                    break;
                case 2:
                    mapEngine.setMapType(4);
                    break;
                default:
                    break;
            }
            saveMapState();
            index = 1;
        } else if (prevState == 57) {
            if (index == 1002) {
                // Disconnects whether or not the map follows the position (gpsTracking).
                String[] messages = new String[1];
                // The message is drawn before the receiver is stopped, and the position is no
                // longer treated as known afterwards.
                messages[0] = "\nИдет отключение gps приемника\n ";
                statusMenu.show("", messages, true, 1, 7, 0, 0, 0, -1);
                needsRedraw = true;
                repaint();
                mapEngine.stopLocationTracking();
                gpsTracking = false;
                mapEngine.setTracking(gpsTracking);
                gpsReady = false;
                index = 1;
            } else if (index == 51) {
                // Starting a search returns 51 unchanged, the search screen.
                deviceNames = null;
                mapEngine.searchDevices(this);
            } else if (index == 56) {
                mainMenu.resetState(0);
                mapEngine.connectGps(gpsAddress, this);
                index = 54;
            }
        } else if (prevState == 26 && index == 1001) {
            // Same GPS key logic as on the map; the state is saved in every case.
            if (gpsReady) {
                gpsTracking = !gpsTracking;
                mapEngine.setTracking(gpsTracking);
                if (gpsTracking) {
                    mapEngine.centerOnGps();
                }
                index = 1;
            } else if (!gpsConnected) {
                if (!gpsAddress.equals("")) {
                    mapEngine.connectGps(gpsAddress, this);
                    index = 54;
                } else {
                    deviceNames = null;
                    index = 51;
                    mapEngine.searchDevices(this);
                }
            }
            saveMapState();
        }
        return index;
    }

    /**
     * Pushes or clears markers before flipping the flag, then saves the setting.
     */
    private void togglePoints() {
        if (!showPoints) {
            pushPoints();
        } else {
            mapEngine.clearMarkers();
            hintMenu.resetState(0);
        }
        showPoints = !showPoints;
        saveMapState();
    }

    // Последовательная загрузка: проверка соединения, старт, карта
    public final void connect() {
        // Below 0 the connection checker runs under timeout slot 0; a checker already running is
        // left alone.
        if (loadStage < 0) {
            scheduleTask(0);
            if (checker == null) {
                checker = new ConnectionChecker(instance);
                checkerThread = new Thread(checker);
                checkerThread.start();
                return;
            }
        } else {
            // Stage 0 sends the start request under slot 1 with version 106, screen size and city
            // code; following GPS marks a reconnect for when the map opens.
            if (loadStage < 1) {
                scheduleTask(1);
                if (gpsTracking) {
                    gpsRestartPending = true;
                }
                platformTag = "midp2bsg";
                MapRequest.requestStart(106, platformTag, screenWidth, screenHeight, cityCode, this);
                return;
            }
            // Stage 1 requests map data under slot 2; at stage 2 there is nothing left to load.
            if (loadStage < 2) {
                scheduleTask(2);
                MapRequest.requestMap(this);
            }
        }
    }

    /**
     * Manual retry: stops the pending timeout, clears the error flag and repeats the current
     * startup step.
     */
    public final void retry() {
        cancelTask(0);
        networkError = false;
        connect();
        needsRedraw = true;
    }

    // Переход к сохраненной точке
    private void moveToPoint(int index) {
        // Point coordinates are used as stored, without the city offset that showPlace subtracts.
        zoomLevel = MarkerTable.zooms[index];
        centerX = MarkerTable.xs[index];
        centerY = MarkerTable.ys[index];
        mapId = MarkerTable.mapIds[index];
        mapEngine.selectMap(mapId);
        mapEngine.moveTo(zoomLevel, centerX, centerY);
    }

    // Переход к найденному объекту: 0 - улица, 1 - дом, 2 - последний адрес
    private void showPlace(int index, int listType) {
        // List type 0 uses a street row, 1 a house row and 2 a recent row, which also switches
        // mapId. The row's kind picks the engine's zoom for that kind of place (houses always use
        // kind 5), and the centre is moved by the city offset.
        int kind = 0;
        if (listType == 0) {
            centerX = streetCoords[index][1];
            centerY = streetCoords[index][2];
            kind = streetCoords[index][3];
        } else if (listType == 1) {
            centerX = houseCoords[index][1];
            centerY = houseCoords[index][2];
            kind = 5;
        } else if (listType == 2) {
            centerX = recentCoords[index][1];
            centerY = recentCoords[index][2];
            kind = recentCoords[index][3];
            mapId = recentCoords[index][4];
        }
        mapEngine.selectMap(mapId);
        switch (kind) {
            case 1:
                zoomLevel = mapEngine.getRegionZoom();
                break;
            case 5:
                zoomLevel = mapEngine.getHouseZoom();
                break;
            case 8:
                zoomLevel = mapEngine.getDistrictZoom();
                break;
            case 9:
                zoomLevel = mapEngine.getStationZoom();
                break;
            case 11:
                zoomLevel = mapEngine.getStreetZoom();
                break;
            case 12:
                zoomLevel = mapEngine.getCityZoom();
                break;
            default:
                zoomLevel = mapEngine.getDefaultZoom();
                break;
        }
        mapEngine.moveTo(zoomLevel, centerX - mapEngine.getCity().offsetX, centerY - mapEngine.getCity().offsetY);
    }

    /**
     * Shows a point's name in the label box, or hides the box for null.
     */
    public final void showPointInfo(TileRecord label) {
        if (label == null) {
            hintMenu.resetState(0);
            return;
        }
        String[] messages = new String[1];
        messages[0] = label.name;
        hintMenu.show("", messages, false, 2, 7, 1, 0, 0, -1);
    }

    /**
     * Accessors that let the timer tasks read and set private fields of the canvas.
     */
    static int getNoticeState(MapCanvas canvas) {
        return canvas.noticeState;
    }

    static Image setStartupImage(MapCanvas canvas, Image image) {
        canvas.startupImage = image;
        return image;
    }

    static String getPlatformTag(MapCanvas canvas) {
        return canvas.platformTag;
    }

    static boolean opensMapAfterWait(MapCanvas canvas) {
        return canvas.waitOpensMap;
    }
}
