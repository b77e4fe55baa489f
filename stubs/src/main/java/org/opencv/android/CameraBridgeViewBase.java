// Stand-in for OpenCV's Android camera view (stubs/): the camera is a device, driven here through
// android.hardware.Camera. Keeps the listener, the frame size cap and the view options, and hands
// each camera frame to the listener. Nothing is drawn: the returned frame is kept for the caller.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {

    public static final int CAMERA_ID_ANY = -1;
    public static final int CAMERA_ID_BACK = 99;

    public interface CvCameraViewFrame {
        Mat rgba();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    protected int mCameraIndex;
    protected int mMaxWidth = -1;
    protected int mMaxHeight = -1;
    protected int mFrameWidth;
    protected int mFrameHeight;
    protected boolean mFpsMeterEnabled;
    protected int mUserRotation;
    protected boolean mUserView;
    protected Mat mShownFrame;
    private CvCameraViewListener2 mListener;

    public CameraBridgeViewBase(Context context, int cameraId) {
        super(context);
        mCameraIndex = cameraId;
    }

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCameraIndex = CAMERA_ID_ANY;
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    /** Frames larger than this on either side are not chosen; -1 leaves that side free. */
    public void setMaxFrameSize(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public void enableFpsMeter() {
        mFpsMeterEnabled = true;
    }

    public void setUserRotation(int rotation) {
        mUserRotation = rotation;
    }

    public void setUserView(boolean userView) {
        mUserView = userView;
    }

    /** Opens the camera and reports the chosen frame size to the listener. */
    public void enableView() {
        if (connectCamera(mMaxWidth, mMaxHeight) && mListener != null) {
            mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
        }
    }

    /** Closes the camera, if open, and tells the listener. */
    public void disableView() {
        if (disconnectCamera() && mListener != null) {
            mListener.onCameraViewStopped();
        }
    }

    public abstract void turnFlashlightOn();

    protected abstract boolean connectCamera(int maxWidth, int maxHeight);

    /** True when a camera was open. */
    protected abstract boolean disconnectCamera();

    protected void deliverFrame(CvCameraViewFrame frame) {
        if (mListener != null) {
            mShownFrame = mListener.onCameraFrame(frame);
        } else {
            mShownFrame = frame.rgba();
        }
    }
}
