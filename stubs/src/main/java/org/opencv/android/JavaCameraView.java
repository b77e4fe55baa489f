// Stand-in for OpenCV's Android Java camera view (stubs/): opens android.hardware.Camera, picks
// the largest preview size within the cap, and turns each NV21 preview frame into an RGBA Mat for
// the listener.
package org.opencv.android;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Opens android.hardware.Camera, takes the largest supported preview size within the cap, and
 * converts each NV21 preview frame to RGBA, handing it to deliverFrame within the same callback;
 * OpenCV's JavaCameraView instead queues frames in buffers for a worker thread that draws them.
 */
public class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {

    protected Camera mCamera;
    private Mat mYuvFrame;
    private Mat mRgbaFrame;

    public JavaCameraView(Context context, int cameraId) {
        super(context, cameraId);
    }

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean connectCamera(int maxWidth, int maxHeight) {
        disconnectCamera();
        try {
            // Camera.open() is the first back-facing camera.
            if (mCameraIndex == CAMERA_ID_ANY || mCameraIndex == CAMERA_ID_BACK) {
                mCamera = Camera.open();
            } else {
                mCamera = Camera.open(mCameraIndex);
            }
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            return false;
        }
        Camera.Parameters params = mCamera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            boolean fits = (maxWidth < 0 || size.width <= maxWidth) && (maxHeight < 0 || size.height <= maxHeight);
            if (fits && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        if (best != null) {
            params.setPreviewSize(best.width, best.height);
            mCamera.setParameters(params);
            mFrameWidth = best.width;
            mFrameHeight = best.height;
        } else {
            mFrameWidth = 0;
            mFrameHeight = 0;
        }
        mYuvFrame = new Mat(mFrameHeight + mFrameHeight / 2, mFrameWidth, CvType.CV_8UC1);
        mRgbaFrame = new Mat(mFrameHeight, mFrameWidth, CvType.CV_8UC4);
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        return true;
    }

    @Override
    protected boolean disconnectCamera() {
        if (mCamera == null) {
            return false;
        }
        mCamera.stopPreview();
        mCamera.setPreviewCallback(null);
        mCamera.release();
        mCamera = null;
        return true;
    }

    @Override
    public void turnFlashlightOn() {
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mFrameWidth == 0 || data == null || data.length < mYuvFrame.total()) {
            return;
        }
        mYuvFrame.put(0, 0, data);
        Imgproc.cvtColor(mYuvFrame, mRgbaFrame, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        deliverFrame(new CvCameraViewFrame() {
            @Override
            public Mat rgba() {
                return mRgbaFrame;
            }
        });
    }
}
