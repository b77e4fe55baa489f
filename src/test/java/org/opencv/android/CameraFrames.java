package org.opencv.android;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.util.function.IntBinaryOperator;

import org.opencv.core.Mat;

/** Test access to the camera behind a JavaCameraView: feeds it NV21 preview frames. */
public final class CameraFrames {

    private CameraFrames() {
    }

    public static Camera cameraOf(CameraBridgeViewBase view) {
        return ((JavaCameraView) view).mCamera;
    }

    public static Mat shownFrame(CameraBridgeViewBase view) {
        return view.mShownFrame;
    }

    /** Sends one preview frame whose luma at (x, y) is given; chroma is neutral. */
    public static void deliver(CameraBridgeViewBase view, IntBinaryOperator luma) {
        int width = view.mFrameWidth;
        int height = view.mFrameHeight;
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv21[y * width + x] = (byte) luma.applyAsInt(x, y);
            }
        }
        for (int i = width * height; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        shadowOf(cameraOf(view)).invokePreviewCallback(nv21);
    }

    /** A crossing: dark vertical stripes. */
    public static final IntBinaryOperator ZEBRA = (x, y) -> x % 64 < 24 ? 40 : 200;
    /** Parallel edges that are no crossing: one dark bar. */
    public static final IntBinaryOperator BAR = (x, y) -> y >= 100 && y < 124 ? 40 : 200;
    public static final IntBinaryOperator BLANK = (x, y) -> 200;
    public static final IntBinaryOperator NIGHT = (x, y) -> 16;
}
