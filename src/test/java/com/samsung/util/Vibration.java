package com.samsung.util;

/** Test copy of the device stand-in (test classes come first on the MIDlet's class path): counts the calls. */
public class Vibration {
    public static int starts, stops;

    public Vibration() {
    }

    public static void start(int duration, int strength) {
        starts++;
    }

    public static void stop() {
        stops++;
    }
}
