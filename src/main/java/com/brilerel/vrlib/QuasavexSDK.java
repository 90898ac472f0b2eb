/*
 * Exposes static entry points into a native library for headset settings: headwear, pupillary
 * point, CPU level, single buffering, keyed numeric config and version strings. The capitalized
 * methods only forward to their native counterparts, and the static block loads the library on
 * first class use.
 */
package com.brilerel.vrlib;

public class QuasavexSDK {
    public static native void changeHeadwear(int hw);
    public static native void setPupillaryPoint(boolean autoPp);
    public static native void setCpuLevel(int cpuLevel);
    public static native void setSingleBuffer(int singleBuffer);
    public static native float getFloatConfig(int key);
    public static native int getIntConfig(int key);
    public static native String[] gethmdVersioninfo();

    public static void SetCpuLevel(int cpuLevel){
        setCpuLevel(cpuLevel);
    }
    public static void SetSingleBuffer(int singleBuffer){
        setSingleBuffer(singleBuffer);
    }
    public static float GetFloatConfig(int key){
        return getFloatConfig(key);
    }
    public static int GetIntConfig(int key){
        return getIntConfig(key);
    }

    static {
        // Runs once at class initialization, before any native method can run; if the library is
        // not found, an UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("Pvr_UnitySDK");
    }

}
