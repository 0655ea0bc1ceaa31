package com.lanviza.valvivik;

import android.util.Log;

public class AdbPairingNative {
    /**
     * Set only by the static initializer, so it never changes after class load.
     */
    private static boolean sLibraryLoaded = false;
    
    static {
        // Catching the link error lets the class load without the library; its native methods
        // would then throw UnsatisfiedLinkError, so check isLibraryLoaded before calling them.
        try {
            System.loadLibrary("adb_pairing_jni");
            sLibraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            sLibraryLoaded = false;
            Log.e("AdbPairingNative", "Failed to load native library", e);
        }
    }
    
    /**
     * Check if native library is loaded successfully
     */
    public static boolean isLibraryLoaded() {
        return sLibraryLoaded;
    }
    
    /**
     * Check if native pairing functionality is available
     */
    public static native boolean isAvailable();
    
    /**
     * Perform ADB pairing
     * @param host Target host
     * @param port Target port
     * @param pairingCode Pairing code
     * @return Result string
     */
    public static native String pair(String host, int port, String pairingCode);
}
