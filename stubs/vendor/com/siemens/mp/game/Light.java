// Compile-time stand-in for a phone vendor's backlight API (the real class exists only on that
// vendor's phones). It is on no run or test class path: TileCache.detectPlatform probes for it.
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {}
    public static void setLightOff() {}
}
