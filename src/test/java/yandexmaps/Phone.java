package yandexmaps;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: the phone. Runs the MIDlet in MicroEmulator, headless and in this JVM (system class
 * loader, so tests see its statics), presses keys through MicroEmulator's display and records what
 * the MIDlet hands to platformRequest.
 */
public class Phone implements EmulatorContext {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    static final Vector platformRequests = new Vector();
    private static Phone current;

    private final DisplayComponent display = new NoUiDisplayComponent();
    private final InputMethod input = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fonts = new J2SEFontManager();

    /** Starts the MIDlet with the phone's store kept in memory. */
    static void start() {
        current = new Phone();
        Common emulator = new Common(current);
        emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--usesystemclassloader", "--rms", "memory",
                "yandexmaps.YandexMapsMidlet"})), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    /** Starts the map-service stand-in with the given options and points the client at it. */
    static standin.MapService service(String... options) throws java.io.IOException {
        String[] args = new String[options.length + 4];
        String address = java.net.InetAddress.getByName(MapRequest.host).getHostAddress();
        System.arraycopy(new String[] {"--port", "0", "--bind", address}, 0, args, 0, 4);
        System.arraycopy(options, 0, args, 4, options.length);
        standin.MapService service = standin.MapService.start(args);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.port()));
        return service;
    }

    /** Starts the stand-in and the MIDlet, and waits for the map. */
    static standin.MapService startOnline(String... options) throws Exception {
        standin.MapService service = service(options);
        start();
        waitScreen(1, 30);
        return service;
    }

    /** Presses and releases a key, then gives the MIDlet's loop time to take it. */
    static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Waits up to the given seconds for the screen, failing the test otherwise. */
    static void waitScreen(int screen, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && MapCanvas.screenState != screen; i++) {
            Thread.sleep(100);
        }
        org.junit.Assert.assertEquals(screen, MapCanvas.screenState);
    }

    /** The screen as MicroEmulator last drew it, saved as a PNG in the build folder. */
    static java.awt.image.BufferedImage shot(String name) throws java.io.IOException {
        java.awt.image.BufferedImage image = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                current.display.getDisplayImage()).getImage();
        javax.imageio.ImageIO.write(image, "png", new java.io.File(System.getProperty("shot.dir"), name + ".png"));
        return image;
    }

    public DisplayComponent getDisplayComponent() {
        return display;
    }

    public InputMethod getDeviceInputMethod() {
        return input;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fonts;
    }

    public InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        platformRequests.addElement(url);
        return false;
    }
}
