/*
 * Loads maketc and then maketcimpl at class initialisation, so that native makeTonecurve can link.
 */
package com.sonyericsson.album.fullscreen.iqi;

public class ToneCurve {
    static {
        System.loadLibrary("maketc");
        System.loadLibrary("maketcimpl");
    }
    public static native int[] makeTonecurve(int[] in, int[] out);
}
