// Stand-in for OpenCV's Android loader (stubs/): the served OpenCV build for the JVM carries the
// native library, and this hands on to its loader.
package org.opencv.android;

public class OpenCVLoader {

    /** Loads OpenCV's native library; true when it is loaded. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
