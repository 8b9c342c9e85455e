// Stand-in for the phone maker's device API (com.samsung.util): the vibrator is a device and is not
// rebuilt. Its calls do nothing.
package com.samsung.util;

public class Vibration {
    public Vibration() {
    }

    public static void start(int duration, int strength) {
    }

    public static void stop() {
    }
}
