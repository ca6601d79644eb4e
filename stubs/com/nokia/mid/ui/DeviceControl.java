// Stand-in for the Nokia phone API (com.nokia.mid.ui), which no registry serves: the backlight is
// the device's, so setting it does nothing here.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
