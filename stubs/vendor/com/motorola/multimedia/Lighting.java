// Compile-time stand-in for a phone vendor's backlight API (the real class exists only on that
// vendor's phones). It is on no run or test class path: TileCache.detectPlatform probes for it.
package com.motorola.multimedia;

public class Lighting {
    public static void backlightOn() {}
    public static void backlightOff() {}
}
