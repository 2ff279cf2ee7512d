// Stand-in for the Vidyo SDK class of that name, which no package registry serves; there is no camera to release.
package com.vidyo.LmiDeviceManager;

public class LmiVideoCapturer {

    public static void onActivityPause() {
    }

    public static void onActivityResume() {
    }
}
