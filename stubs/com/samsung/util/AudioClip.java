// Stand-in for the phone maker's device API (com.samsung.util): the sound chip is a device and is not
// rebuilt. It accepts any clip bytes and plays nothing.
package com.samsung.util;

public class AudioClip {
    public AudioClip(int type, byte[] data, int offset, int length) {
    }

    public void play(int loop, int volume) {
    }
}
