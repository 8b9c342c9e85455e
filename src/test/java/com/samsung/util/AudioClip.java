package com.samsung.util;

/** Test copy of the device stand-in (test classes come first on the MIDlet's class path): counts the clips played. */
public class AudioClip {
    public static int plays;

    public AudioClip(int type, byte[] data, int offset, int length) {
    }

    public void play(int loop, int volume) {
        plays++;
    }
}
