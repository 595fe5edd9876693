// Compile-time stand-in for a phone vendor's backlight API (the real class exists only on that
// vendor's phones). It is on no run or test class path: TileCache.detectPlatform probes for it.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {}
}
