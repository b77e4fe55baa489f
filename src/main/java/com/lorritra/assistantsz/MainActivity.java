/*
 * Runs a live camera screen that looks for pairs of parallel line segments (stripe patterns and
 * wall-like edges) and warns with vibration, a sound and a message screen when a pair matches.
 * Each frame goes through onCameraFrame, then processFrame (gray mean, flash control, thresholding
 * of the tilt-selected band into binaryFrame), then detectLines (Hough segments, pair tests
 * against the current and remembered frames, drawing), which ends with drawGuides. The
 * accelerometer callback sets tiltRatio and the orientation listener sets orientation, and both
 * are read during frame processing. A 100 ms Handler loop started in onCreate counts down the
 * notification cooldowns and the flash hold. onResume reads the settings and allocates the slot
 * arrays before enabling the camera, which then triggers onCameraViewStarted to allocate the Mats.
 */
package com.lorritra.assistantsz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.OrientationEventListener;
import android.view.SurfaceView;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import com.smartphone_sombies.assistantsz.pro.R;

/**
 * Camera callbacks, sensor callbacks and the Handler timer all read and write the fields below.
 * Only tiltRatio is coordinated, through the processing flag and the listener's lock.
 */
public class MainActivity extends Activity implements CameraBridgeViewBase.CvCameraViewListener2 {

	Context context;

	SharedPreferences prefs;
	/**
	 * Settings file opened in onCreate with MODE_PRIVATE. onResume reads every setting from it.
	 */
	public static String prefsName="com.smartphone_sombies.assistant_sz_settings";
	
	final int valueThree=3;
	final int valueTwo=2;
	final int valueOne=1;
	final int valueZero=0;
	
	
	/**
	 * frameRgba is replaced by the camera's own Mat on each frame. grayFrame and binaryFrame are
	 * allocated at frame size in onCameraViewStarted. lines is created and released inside each
	 * detectLines call.
	 */
	private Mat frameRgba; // camera frame in RGBA
	private Mat grayFrame; // gray
	private Mat binaryFrame; 
	private Mat lines;
	
	/**
	 * Set in onCameraViewStarted. Every band bound, margin and percentage test is derived from
	 * these two values.
	 */
	private int frameHeight, frameWidth;
	
	/**
	 * Parallel jagged arrays indexed [slot][segment], forming a ring with one row per remembered
	 * frame. A row stays null until a frame has written it. onResume reallocates them with
	 * slotCount rows.
	 */
	Point[][] startPoints; 
	Point[][] endPoints;   
	Scalar[][] lineColors;
	float[][] lineAngles;
	boolean[][] lineDrawn;
	
	private CameraBridgeViewBase cameraView;
	
	/**
	 * Takes values 0 to 3. Orientations 0 and 2 select a band of columns; 1 and 3 select a band of
	 * rows.
	 */
	private int orientation=0; // set by the orientation listener

	/**
	 * Segment angles are measured so that 0 degrees is a vertical segment in the image and ±90 is
	 * a horizontal one. maxAngle and sideAngle split that range for the pair tests.
	 */
	final double angleTolerance=7.0;
	final double angleLimit=30.0;
	final double minAngle=5.0;
	final double maxAngle=60.0;
	final double sideAngle=30.0;
	
	private int countLimit=50;
	private int pixelLimit=10000;
	
	private int maxLineGap=20; // maximal allowed gap between collinear points
	
	/**
	 * This is a percentage. maxLineGapFor also divides by its level argument.
	 */
	private int maxLineGapRatio=5; // maximal allowed gap between collinear points, in % of frame height
	
	private int zebraSpacing=40;
	private int zebraLength=40;
	/**
	 * All ratios below are percentages of the frame width or height. Which dimension applies
	 * depends on the orientation branch in detectLines.
	 */
	private int minZebraRatio=25;
	private int maxZebraRatio=45;
	
	private int minWidthRatio=5;
	private int maxWidthRatio=25;
	private int minZebraLenRatio=50;
	
	private int minDistRatio=5;
	private int maxDistRatio=15;
	
	/**
	 * slotCount is how many frames are remembered for comparison. slot is the row the current
	 * frame writes, and it advances modulo slotCount at the end of each detectLines call.
	 */
	private int slotCount=1;
	private int slot=0;
	
	// things set in options
	
	private int hideLeft=0;
	/**
	 * Margins in percent of a frame dimension. The vertical tests require all four segment ends to
	 * lie strictly between these margins.
	 */
	private int hideRight=0;
	
	private boolean showRaw=false;
	private boolean useCanny=false;
	private boolean useBlur=false;

	
	private boolean detectVertical=true;
	private boolean detectHorizontal=true;
	private boolean detectZebra=true;

	private boolean vibrateEnabled=true;
	private boolean soundEnabled=true;
	private boolean messageEnabled=true;
	private float volume=1f;
	
	final int levelOne=1;
	final int levelTwo=2;
	final int levelThree=3;
	final int levelFour=4;
	final int levelFive=5;
	
	// source allows up to 10 values of frame sizes
	
	private int frameSize=4;
	
	/**
	 * Selects one of three threshold pipelines in processFrame: 1, 2, or any other value.
	 */
	private int binaryMode=1;

	/**
	 * Fraction of the frame that is analysed. It is either 0, which skips processing, or a value
	 * between 0.3 and 1, as set by the accelerometer callback.
	 */
	private double tiltRatio=0.9;
	
	// fields for move detection
	

	private double accelX=0,accelY=0,accelZ=0;
	/**
	 * True while a frame is being processed. During that time the sensor callback leaves tiltRatio
	 * unchanged, so the band bounds stay the same for the whole frame.
	 */
	private volatile boolean processing=false;
	
	private int frameCounter=0, lastFrameCounter=0;
	private boolean destroyed = false;
	
	/**
	 * Uses integer division. With n=4 and a height of 400 it returns 100, which detectLines passes
	 * as the minimum Hough segment length.
	 */
	private int divideHeight(int n) {
		return frameHeight / n;
	}
	
	private int houghThreshold(int level) {
		return 10; // test value 
	}
	
	/**
	 * Example: ratio 5, height 400, level 4 gives 2000/400 = 5 px. The integer division yields 0
	 * whenever ratio*height is below level*100.
	 */
	private int maxLineGapFor(int level) {
		return (maxLineGapRatio*frameHeight)/(level*100);
	}
	
	/**
	 * Counted in 100 ms ticks by the Handler loop, which stops each one at 0. notifyObstacle uses
	 * a channel only while its counter is 0.
	 */
	private int soundCooldown=0;
	private int vibrateCooldown=0;
	private int messageCooldown=0;
	
	OrientationEventListener orientationListener;
	private SensorEventListener tiltListener; // accelerometer listener, unregistered at destroy

	private boolean flashEnabled=true;
	private boolean hasFlash=false;
	private boolean flashOn=false;

	/**
	 * Compared with the frame's mean gray level expressed as a percentage.
	 */
	private final double flashLightThreshold=35.0;

	/**
	 * Reset to flashHoldTicks on every bright frame and counted down by the timer. The flash can
	 * therefore turn on only after about 2 s with no bright frame.
	 */
	private int flashHoldCounter=0;
	private int flashHoldTicks=20;   // 20 intervals * 100 ms = 2 sec


	
	/**
	 * Requires grayFrame to hold the current frame. It leaves the thresholded band in binaryFrame
	 * for detectLines to read.
	 */
	private void processFrame() {
		try {
			
			Scalar s=Core.mean(grayFrame);
			double farMean=s.val[0];
			// Maps the mean gray level from 0..255 to a percentage. For example, a mean of 89.25
			// gives 35.0, which equals the threshold and counts as bright.
			double lightness=100.0*farMean/255;
			
			if(hasFlash) {
			    // The text is drawn onto the frame that is displayed, showing the lightness and
			    // the flash state.
			    Imgproc.putText(frameRgba, "light="+String.format("%.1f", lightness)+"% "+flashOn,
			            new Point(40,60),Imgproc.FONT_HERSHEY_SCRIPT_SIMPLEX,1.0,new Scalar(255,0,0),2);

			    if(lightness >= flashLightThreshold) 
			    	flashHoldCounter=flashHoldTicks;
			    
			    // Once set, flashOn is cleared only in onCameraViewStarted in this class, so the
			    // torch call is not repeated while it stays set.
			    if(flashEnabled && lightness < flashLightThreshold && !flashOn && flashHoldCounter==0) {
			        flashOn=true;
			        cameraView.turnFlashlightOn();
			    }
			    
			}
			
			// copy only the part of the frame selected by the tilt
			if(orientation==1) {
				// Example with height 400 and tilt 0.9: orientation 1 copies rows 40..400 and
				// orientation 3 copies rows 0..360. Orientation 0 copies the right-hand columns
				// and 2 the left-hand ones. Pixels outside the band keep older content until the
				// zeroing below.
				grayFrame.submat((int)(frameHeight*(1.0-tiltRatio)), frameHeight, 0, frameWidth).
							copyTo(binaryFrame.submat((int)(frameHeight*(1.0-tiltRatio)), frameHeight, 0, frameWidth));
			}
			else if(orientation==3) {
				grayFrame.submat(0, (int)(frameHeight*(0.0+tiltRatio)), 0, frameWidth).
							copyTo(binaryFrame.submat(0, (int)(frameHeight*(0.0+tiltRatio)), 0, frameWidth));
			}
			else if(orientation==0) {
				grayFrame.submat(0, frameHeight, (int)(frameWidth*(1.0-tiltRatio)), frameWidth).
							copyTo(binaryFrame.submat(0, frameHeight, (int)(frameWidth*(1.0-tiltRatio)), frameWidth));
			}
			
			else if(orientation==2) {
				grayFrame.submat(0, frameHeight, 0, (int)(frameWidth*(0.0+tiltRatio))).
							copyTo(binaryFrame.submat(0, frameHeight, 0, (int)(frameWidth*(0.0+tiltRatio))));
			}
			
			
			
			
			// Mode 1 applies an inverted Gaussian threshold with a 7-pixel block and offset 7.
			// Mode 2 applies a non-inverted 3-pixel threshold with offset -1.5 and then a 2x2
			// erosion. Any other value applies mode 1 followed by the erosion.
			if(binaryMode==1) Imgproc.adaptiveThreshold(binaryFrame, binaryFrame, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 7, 7);
			else if(binaryMode==2) {
				Imgproc.adaptiveThreshold(binaryFrame, binaryFrame, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 3, -1.5);
				Imgproc.erode(binaryFrame, binaryFrame, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2,2)));
			}
			else {
				Imgproc.adaptiveThreshold(binaryFrame, binaryFrame, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 7, 7);
				Imgproc.erode(binaryFrame, binaryFrame, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2,2)));
			}
			
			
			// The blur runs after thresholding, so the image is no longer two-valued when Canny or
			// Hough read it.
			if(useBlur) Imgproc.blur(binaryFrame, binaryFrame, new Size(3,3));
			
			if(useCanny) {
				// The Canny limits scale with the frame's mean gray level. For example, a mean of
				// 120 gives limits of 79.2 and 159.6.
				double limit1= 0.66 * farMean;
				double limit2= 1.33 * farMean;
				Imgproc.Canny(binaryFrame, binaryFrame, limit1 , limit2);
			}
			
			// Zeroing the one-pixel image border keeps border pixels out of the Hough input.
			binaryFrame.rowRange(0, 1).setTo(new Scalar(0)); 
			binaryFrame.rowRange(frameHeight-1, frameHeight).setTo(new Scalar(0));
			binaryFrame.colRange(0, 1).setTo(new Scalar(0)); 
			binaryFrame.colRange(frameWidth-1, frameWidth).setTo(new Scalar(0));
			
			if(orientation==1) {
				// Clears everything outside the band plus one line inside it. With height 400 and
				// tilt 0.9, orientation 1 clears rows 0..40, which includes the first copied row
				// 40. Orientation 3 clears rows 359..399, which overlaps the last copied row 359.
				binaryFrame.rowRange(0, (int)(frameHeight*(1.0-tiltRatio))+1).setTo(new Scalar(0));
			}
			
			else if(orientation==3) {
				binaryFrame.rowRange((int)(frameHeight*(tiltRatio))-1, frameHeight).setTo(new Scalar(0));
			}
			
			else if(orientation==0) {
				binaryFrame.colRange(0, (int)(frameWidth*(1.0-tiltRatio)+1)).setTo(new Scalar(0));
			}
			
			else if(orientation==2) {
				binaryFrame.colRange((int)(frameWidth*(tiltRatio))-1, frameWidth).setTo(new Scalar(0));
			}
			
			
			

			
		} catch(Exception e) {}
	}
	
	/**
	 * Each call starts a new thread and player. The player releases itself on completion, and a
	 * failure such as create returning null is only printed.
	 */
	private void playHornSound(final float volume) {
		Thread t=new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					MediaPlayer mp = MediaPlayer.create(context, R.raw.horn_short);
					mp.setVolume(volume, volume);
					mp.setOnCompletionListener(MediaPlayer::release);
					mp.start();
					
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	private void playAttentionSound(final float volume) {
		Thread t=new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					MediaPlayer mp = MediaPlayer.create(context, R.raw.attention);
					mp.setVolume(volume, volume);
					mp.setOnCompletionListener(MediaPlayer::release);
					mp.start();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}
	
	/**
	 * Runs on its own thread, like the sound calls, so the frame callback does not wait for it.
	 */
	private void vibrate(final int milliseconds) {
		Thread t=new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(milliseconds);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Code 1 is used for stripe pairs and any other code for the remaining tests. Each channel is
	 * gated separately by its enabled flag and its own counter. For example, code 1 vibrates for
	 * 700 ms and then blocks vibration for 10 ticks (1 s). The message does not depend on the
	 * code.
	 */
	private void notifyObstacle(int code) {
		if(vibrateEnabled && vibrateCooldown==0) {
			if(code==1) {
				vibrateCooldown=10; //1 sec
				vibrate(700); 
			} else {
				vibrateCooldown=3;
				vibrate(100); 
			}
		}
		
		if(soundEnabled && soundCooldown==0) {
			if(code==1) {
				soundCooldown=20; //2 sec
				playHornSound(volume);
			} else {
				soundCooldown=20;
				playAttentionSound(volume);
			}
		}

		if(messageEnabled && messageCooldown==0) {
			messageCooldown=50; //5 sec
			startMessageActivity();
		}
	}
	
	/**
	 * Called from the frame callback. It starts MessageActivity again each time the message
	 * cooldown allows it.
	 */
	private void startMessageActivity() {
		try {
			Intent intent = new Intent(context, MessageActivity.class);
			startActivity(intent);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds segments in binaryFrame and stores them in the current slot. It then tests every new
	 * segment against the others of this frame and against every segment of the remembered frames,
	 * draws the visible segments, advances the slot and draws the guides. All new segments start
	 * in the given color until a matching pair recolors them.
	 */
	private void detectLines(Scalar color) {
		try {
			lines = new Mat();
			
			// probabilistic Hough transform: 1 px and 1 degree resolution
			Imgproc.HoughLinesP(binaryFrame, lines, 1, Math.PI / 180,this.houghThreshold(4), divideHeight(4), this.maxLineGapFor(4)); 
			
			if(lines.rows() > 0) {	// lines found
				// Fresh rows of the exact segment count replace whatever the oldest remembered
				// frame left in this slot.
				this.startPoints[slot] = new Point[lines.rows()];
				this.endPoints[slot] = new Point[lines.rows()];
				this.lineColors[slot] = new Scalar[lines.rows()];
				this.lineAngles[slot] = new float[lines.rows()];
				this.lineDrawn[slot] = new boolean[lines.rows()];
				for (int x = 0; x < lines.rows(); x++) { 
					double[] vec = lines.get(x, 0);
					double x1 = vec[0],
					y1 = vec[1],
					x2 = vec[2],
					y2 = vec[3];
					startPoints[slot][x] = new Point(x1,y1);
					endPoints[slot][x] = new Point(x2,y2);

					// atan(dx/dy) gives 0 for a vertical segment and ±90 for a horizontal one,
					// because dy=0 yields ±Infinity. For example, (0,0)-(10,10) gives 45.
					// Reversing a segment's direction leaves the angle unchanged because the ratio
					// does not change.
					lineAngles[slot][x]=  (float) Math.toDegrees(Math.atan((x2-x1)/(y2-y1)));//angle
					
					lineColors[slot][x] = color;
					lineDrawn[slot][x] = true;
				}
				

				// Only the first matching pair in a frame triggers a notification. Its code (1 or
				// 0) therefore depends on which test matches first in loop order.
				boolean abnormalityFound=false;
				
				for(int i=0;i<this.startPoints[slot].length;i++) {
					
					for(int fslot=0;fslot<slotCount;fslot++) {
						if(this.startPoints[fslot]==null) continue; // a slot no frame has filled yet
						int j=0;
						if(fslot==slot) j=i+1;  // for the same slot, we avoid comparing same segments and making comparison of a segment with itself
						
						for(;j<this.startPoints[fslot].length;j++) {
							
							double angleDiff=Math.abs(this.lineAngles[slot][i]-this.lineAngles[fslot][j]);
							// Folds the difference into 0..90. For example, 85 and -85 differ by
							// 170, which becomes 10, because near-horizontal segments with
							// opposite signs are almost parallel.
							if(angleDiff>90) angleDiff=180-angleDiff;
							
							double firstLen=Math.sqrt(Math.pow(this.startPoints[slot][i].x-this.endPoints[slot][i].x,2)+
								Math.pow(this.startPoints[slot][i].y-this.endPoints[slot][i].y,2));
							
							double secondLen=Math.sqrt(Math.pow(this.startPoints[fslot][j].x-this.endPoints[fslot][j].x,2)+
									Math.pow(this.startPoints[fslot][j].y-this.endPoints[fslot][j].y,2));
							
							// A zero-length segment is given length 1, so lenRatio stays finite
							// and the distance division below has a nonzero base.
							if(secondLen==0) secondLen=1;
							
							
								
								
								double lenRatio=firstLen/secondLen;
								

								// On the first new segment (i==0), each remembered segment is
								// hidden. A later match sets it visible again, so segments from
								// earlier frames are drawn only if they pair with a segment of
								// this frame.
								if(fslot!=slot && i==0) lineDrawn[fslot][j]=false; // turn off lines from previous frame

								double dist=0;
								
								// Uses Heron's formula on the triangle formed by the shorter
								// segment's midpoint and the longer segment's ends; twice the area
								// divided by the base gives the midpoint's perpendicular distance
								// to the longer line. Example: base (0,0)-(0,100) and midpoint
								// (30,50) give dist1=dist2=58.31 and s=108.31, so the area is 1500
								// and dist is 30. For collinear points, rounding can make
								// areaSquared negative, giving NaN, which fails every range test.
								if(secondLen>=firstLen) {
									double midX=(startPoints[slot][i].x+endPoints[slot][i].x)/2;
									double midY=(startPoints[slot][i].y+endPoints[slot][i].y)/2;
									double dist1=Math.sqrt(Math.pow(midX-startPoints[fslot][j].x,2)+
											Math.pow(midY-startPoints[fslot][j].y,2));
									double dist2=Math.sqrt(Math.pow(midX-endPoints[fslot][j].x,2)+
											Math.pow(midY-endPoints[fslot][j].y,2));
									double semiPerimeter=(dist1+dist2+secondLen)/2;
									double areaSquared=(semiPerimeter-dist2)*((semiPerimeter-dist1)*semiPerimeter)*(semiPerimeter-secondLen);
									double area=Math.sqrt(areaSquared);
									
									dist=2*area/secondLen;
								} else {
									// here we swich shorter to longer
									double midX=(startPoints[fslot][j].x+endPoints[fslot][j].x)/2;
									double midY=(startPoints[fslot][j].y+endPoints[fslot][j].y)/2;
									double dist1=Math.sqrt(Math.pow(midX-startPoints[slot][i].x,2)+
											Math.pow(midY-startPoints[slot][i].y,2));
									double dist2=Math.sqrt(Math.pow(midX-endPoints[slot][i].x,2)+
											Math.pow(midY-endPoints[slot][i].y,2));
									double semiPerimeter=(dist1+dist2+firstLen)/2;
									double areaSquared=(semiPerimeter-dist2)*((semiPerimeter-dist1)*semiPerimeter)*(semiPerimeter-firstLen);
									double area=Math.sqrt(areaSquared);
									
									dist=2*area/firstLen;
								}
							
							// Stripe test for orientations 0 and 2. For example, with a width of
							// 400, a spacing of 40 gives 10%, which lies inside 5..25%. Each
							// stripe must also span at least minZebraLenRatio percent of the
							// height.
							if(orientation==0 || orientation==2) {
									// test for zebra stripes
									// angle difference <5 degree
									// stripe angle <30 degrees
									// stripe width from 5% to 25 of frame width	
									
									
									if(detectZebra)
									if(
											angleDiff<5 && this.lineAngles[slot][i]>-sideAngle && this.lineAngles[slot][i]<sideAngle &&
											(100.0*dist/frameWidth)>=minWidthRatio && (100.0*dist/frameWidth)<=maxWidthRatio &&
											lenRatio>0.66 && lenRatio<1.5 &&
											(100.0*firstLen/frameHeight)>=minZebraLenRatio && (100.0*secondLen/frameHeight)>=minZebraLenRatio) {
										// Segments of the current frame turn red. A matched
										// segment from an earlier frame turns cyan and is made
										// visible again.
										lineColors[slot][i]=new Scalar(255,0,0);
										if(fslot==slot) lineColors[fslot][j]=new Scalar(255,0,0); 
										else {
											lineColors[fslot][j]=new Scalar(0,255,255); // previous slot line 
											lineDrawn[fslot][j]=true;
										}
										
										if(!abnormalityFound) {
											abnormalityFound=true;
											this.notifyObstacle(1); // notify as an obstacle
										}
									}	
									
									// test for walls zebra
									// angle difference <7 degree
									// distance between stripes 5% to 15% of slot capture
									// ends should lie between the hidden margins
									
							
									if(detectVertical)
									if(angleDiff<angleTolerance) {
											// Example: height 400 and hideRight 10 give margins of
											// 40 and 360. The integer division happens before
											// assignment to double, so a height of 333 with 15%
											// gives 49, not 49.95.
											double minHide,maxHide;
											
											if(orientation==0) {
												minHide=(frameHeight*hideRight)/100;
												maxHide=frameHeight-(frameHeight*hideRight)/100;
											} else {
												minHide=(frameHeight*hideLeft)/100;
												maxHide=frameHeight-(frameHeight*hideLeft)/100;
											}
											
											// Requires a near-horizontal segment (|angle| > 60),
											// all four ends strictly inside the margins, a spacing
											// of 5..15% of the height, and lengths within a factor
											// of 2. Only segment i's angle is checked; j stays
											// within angleTolerance of it.
											if(
												(lineAngles[slot][i]>maxAngle || lineAngles[slot][i]<-maxAngle) && 
												startPoints[slot][i].y>minHide && startPoints[slot][i].y<maxHide && 
												startPoints[fslot][j].y>minHide && startPoints[fslot][j].y<maxHide &&
												endPoints[slot][i].y>minHide && endPoints[slot][i].y<maxHide && 
												endPoints[fslot][j].y>minHide && endPoints[fslot][j].y<maxHide &&
												(100.0*dist/frameHeight)>=minDistRatio && (100.0*dist/frameHeight)<=maxDistRatio &&
												lenRatio>0.5 && lenRatio<2.0
												) {
												
												lineColors[slot][i]=new Scalar(255,0,0);
												if(fslot==slot) lineColors[fslot][j]=new Scalar(255,0,0);
												else {
													lineColors[fslot][j]=new Scalar(0,255,255); // previous slot line 
													lineDrawn[fslot][j]=true;
												}
												
												if(!abnormalityFound) {
													abnormalityFound=true;
													this.notifyObstacle(0); // notify as an obstacle
												}
												
												
											}
									}
									
									
									// angle difference <5 degree
									// distance between stripes 5% to 15% of slot capture
									
									
									
									if(detectHorizontal)
									if(
										angleDiff<5 && this.lineAngles[slot][i]>-maxAngle && this.lineAngles[slot][i]<maxAngle &&
										(100.0*dist/frameWidth)>=minDistRatio && (100.0*dist/frameWidth)<=maxDistRatio &&
										lenRatio>0.5 && lenRatio<2.0
										) {
										
										// Reached for near-vertical pairs (|angle| < 60) with a
										// spacing of 5..15% of the frame width and lengths within
										// a factor of 2.
										lineColors[slot][i]=new Scalar(255,0,0);
										if(fslot==slot) lineColors[fslot][j]=new Scalar(255,0,0);
										else {
											lineColors[fslot][j]=new Scalar(0,255,255); // previous slot line 
											lineDrawn[fslot][j]=true;
										}
										
										if(!abnormalityFound) {
											abnormalityFound=true;
											this.notifyObstacle(0); // notify as an obstacle
										}
										
										
									}
								
							}
							// Mirrors the tests above with the axes swapped. Stripes must be near
							// horizontal here, their spacing is measured against the height and
							// their length against the width.
							if(orientation==1 || orientation==3) {
								
								if(detectZebra)
								if(
										angleDiff<5 && 
										(lineAngles[slot][i]>maxAngle || lineAngles[slot][i]<-maxAngle) &&
										(100.0*dist/frameHeight)>=minWidthRatio && (100.0*dist/frameHeight)<=maxWidthRatio &&
										lenRatio>0.66 && lenRatio<1.5 &&
										(100.0*firstLen/frameWidth)>=minZebraLenRatio && (100.0*secondLen/frameWidth)>=minZebraLenRatio) {
									lineColors[slot][i]=new Scalar(255,0,0);
									if(fslot==slot) lineColors[fslot][j]=new Scalar(255,0,0);
									else {
										lineColors[fslot][j]=new Scalar(0,255,255); // previous slot line 
										lineDrawn[fslot][j]=true;
									}
									
									if(!abnormalityFound) {
										abnormalityFound=true;
										this.notifyObstacle(1); // notify as an obstacle
									}
								}	
								
								// test for walls zebra
								// angle difference <7 degree
								// distance between stripes 5% to 15% of slot capture
								// ends should lie between the hidden margins
								
						
								if(detectVertical)
								if(angleDiff<angleTolerance) {
											double minHide,maxHide;
											
											// In this branch the margins apply to x coordinates;
											// orientation 1 uses hideLeft and 3 uses hideRight.
											if(orientation==1) {
												minHide=(frameWidth*hideLeft)/100;
												maxHide=frameWidth-(frameWidth*hideLeft)/100;
											} else {
												minHide=(frameWidth*hideRight)/100;
												maxHide=frameWidth-(frameWidth*hideRight)/100;
											}
											
											// Requires near-vertical segments (|angle| < 30) with
											// a spacing of 5..15% of the frame width.
											if(
												lineAngles[slot][i]>-sideAngle && lineAngles[slot][i]<sideAngle &&
												startPoints[slot][i].x>minHide && startPoints[slot][i].x<maxHide && 
												startPoints[fslot][j].x>minHide && startPoints[fslot][j].x<maxHide &&
												endPoints[slot][i].x>minHide && endPoints[slot][i].x<maxHide && 
												endPoints[fslot][j].x>minHide && endPoints[fslot][j].x<maxHide &&
												(100.0*dist/frameWidth)>=minDistRatio && (100.0*dist/frameWidth)<=maxDistRatio &&
												lenRatio>0.5 && lenRatio<2.0
												) {
												
													lineColors[slot][i]=new Scalar(255,0,0);
													if(fslot==slot) lineColors[fslot][j]=new Scalar(255,0,0);
													else {
														lineColors[fslot][j]=new Scalar(0,255,255); // previous slot line 
														lineDrawn[fslot][j]=true;
													}
													
													if(!abnormalityFound) {
														abnormalityFound=true;
														this.notifyObstacle(0); // notify as an obstacle
													}
												
												
											}
										}
								
								// angle difference <5 degree
								// distance between stripes 5% to 15% of slot capture
								
								
								
								if(detectHorizontal)
								if(
									angleDiff<5 && 
									(this.lineAngles[slot][i]>sideAngle || this.lineAngles[slot][i]<-sideAngle) &&
									(100.0*dist/frameHeight)>=minDistRatio && (100.0*dist/frameHeight)<=maxDistRatio &&
									lenRatio>0.5 && lenRatio<2.0
									) {
									
									// Reached for pairs steeper than 30 degrees from horizontal in
									// angle terms (|angle| > 30) with a spacing of 5..15% of the
									// height.
									lineColors[slot][i]=new Scalar(255,0,0);
									if(fslot==slot) lineColors[fslot][j]=new Scalar(255,0,0);
									else {
										lineColors[fslot][j]=new Scalar(0,255,255); // previous slot line 
										lineDrawn[fslot][j]=true;
									}
									
									if(!abnormalityFound) {
										abnormalityFound=true;
										this.notifyObstacle(0); // notify as an obstacle
									}
									
									
								}
							
						}
							
							
						}
					}
					
					
				}

				
				// Drawing happens only when this frame found segments. All of this frame's
				// segments are drawn, plus only those remembered segments that matched one of
				// them.
				for(int fslot=0;fslot<slotCount;fslot++) {
					if(this.startPoints[fslot]==null) continue;
					for(int i=0;i<this.startPoints[fslot].length;i++) {
						if(lineDrawn[fslot][i])	{
							Imgproc.line(frameRgba, startPoints[fslot][i], endPoints[fslot][i], lineColors[fslot][i], 3); 
						}
					}
				}
				
			} else {
				// With no segments, this slot is emptied, so later frames have nothing from this
				// frame to compare against, and nothing is drawn.
				this.startPoints[slot] = new Point[0];
				this.endPoints[slot] = new Point[0];
				this.lineColors[slot] = new Scalar[0];
				this.lineAngles[slot] = new float[0];
				this.lineDrawn[slot] = new boolean[0];
			}
			
			// Advances the ring. With slotCount 3 the write order is 0, 1, 2, 0, and so on.
			slot++;
			if(slot>=slotCount) slot=0;
			
			

			// Drawn after the segments, so the guide lines appear on top.
			drawGuides(new Scalar(0,255,0));
			
			
			lines.release();
			lines = null;
		} catch(Exception e) {}
	}
	

	private void drawGuides(Scalar color) {
		try {
			// draw guide lines through view 
			
			if(orientation==0) {
			
				Imgproc.line(frameRgba, 
						new Point(frameWidth*(1.0-tiltRatio),0),
						new Point(frameWidth*(1.0-tiltRatio),frameHeight), 
						new Scalar(0,255,0), 2);
				
				Imgproc.line(frameRgba, 
						new Point( frameWidth*(1.0-tiltRatio)+2, 0),
						new Point( frameWidth*(1.0-tiltRatio)+2, frameHeight), 
						new Scalar(255,0,0), 2);
				
			}
			
			if(orientation==2) {
				
				Imgproc.line(frameRgba, 
						new Point(frameWidth*(tiltRatio),0),
						new Point(frameWidth*(tiltRatio),frameHeight), 
						new Scalar(0,255,0), 2);
				
				Imgproc.line(frameRgba, 
						new Point( frameWidth*(tiltRatio)-2, 0),
						new Point( frameWidth*(tiltRatio)-2, frameHeight), 
						new Scalar(255,0,0), 2);
				
			}
			
			
			if(orientation==1) {
				
				Imgproc.line(frameRgba, 
						new Point(0,frameHeight*(1.0-tiltRatio)),
						new Point(frameWidth,frameHeight*(1.0-tiltRatio)), 
						new Scalar(0,255,0), 2);
				
				Imgproc.line(frameRgba, 
						new Point( 0,frameHeight*(1.0-tiltRatio)+2),
						new Point( frameWidth,frameHeight*(1.0-tiltRatio)+2), 
						new Scalar(255,0,0), 2);
				
			}
			
			if(orientation==3) {
				
				Imgproc.line(frameRgba, 
						new Point(0,frameHeight*(tiltRatio)),
						new Point(frameWidth,frameHeight*(tiltRatio)), 
						new Scalar(0,255,0), 2);
				
				Imgproc.line(frameRgba, 
						new Point( 0,frameHeight*(tiltRatio)-2),
						new Point( frameWidth,frameHeight*(tiltRatio)-2), 
						new Scalar(255,0,0), 2);
				
			}
		} catch(Exception e) {}
	}
	
	

	@Override
	public void onCameraViewStopped() {
		try {
			// onCameraViewStarted allocates these again for the next start.
			frameRgba.release();
			grayFrame.release();
			binaryFrame.release();
		} catch(Exception e) {}
	}

	@Override
	public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
		try {
			frameRgba = inputFrame.rgba();
			// A tiltRatio of 0, set while accelZ is negative, returns the camera frame
			// unprocessed: no segments and no notifications.
			if(tiltRatio>0)  {
			
				Imgproc.cvtColor(frameRgba, grayFrame, Imgproc.COLOR_RGB2GRAY, 4);
				
				// While this flag is set, the accelerometer callback leaves tiltRatio alone.
				// processFrame and drawGuides recompute band bounds from it several times per
				// frame. The callback tests the flag and writes the ratio under its own lock, so
				// once the flag is set here no write is under way.
				synchronized(tiltListener) { processing=true; }
				processFrame();
				
				detectLines(new Scalar(0, 255, 0));
				
				// Cleared after detection so the sensor callback can update tiltRatio before the
				// next frame.
				processing=false;
				
				
			}
			
			// Segments and guides are drawn on frameRgba, so the raw view shows only the
			// thresholded band without them.
			if(showRaw) return binaryFrame; // show transformed frame
			return frameRgba;
		} catch(Exception e) { return frameRgba; }
	}

	@Override
	public void onCameraViewStarted(int width, int height) {	
		try {
			
			frameWidth  = width;
			frameHeight = height;
			
			frameRgba=new Mat(height,width,CvType.CV_8UC4);
			grayFrame=new Mat(height,width,CvType.CV_8UC1);
			binaryFrame=new Mat(height,width,CvType.CV_8UC1);
			
			// Starting with a full hold keeps the flash off for the first 2 s after the camera
			// starts. A restarted camera has its torch off, so the flash may be turned on again.
			flashHoldCounter=flashHoldTicks;
			flashOn=false;
			
		} catch(Exception e) {}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
		
			setContentView(R.layout.activity_main);
			
			context=this;
			
			prefs=getSharedPreferences(prefsName,MODE_PRIVATE);
	
			// Mats are created only in camera callbacks, which start after enableView in onResume,
			// so the library is loaded before first use.
			OpenCVLoader.initDebug(); // synchronous library load
			
			
			cameraView = findViewById(R.id.view);
			cameraView.enableFpsMeter();
			cameraView.setVisibility(SurfaceView.VISIBLE);
			cameraView.setCvCameraViewListener(this);
			
	
			SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			
			// The listener is kept in tiltListener so that onCameraFrame can lock it and onDestroy
			// can unregister it.
			sensorManager.registerListener(
					tiltListener = new SensorEventListener() {
						
						@Override
						public synchronized void onSensorChanged(SensorEvent event) {
							try {
								accelX=event.values[0];
								accelY=event.values[1];
								accelZ=event.values[2];
								
								if(!processing) {
									
									// Example: accelZ 0 gives 0.3 and accelZ 5 gives 0.3 +
									// 1.05·0.5 = 0.825. At 6.667 the formula reaches 1.0, where
									// the first branch takes over.
									if(accelZ<0) tiltRatio=0;
									else {
										// map the tilt to the share of the frame that is analysed
										if(accelZ>=6.666666666666667) tiltRatio=1;
										else tiltRatio=0.3+1.0499999999999998*accelZ/10;	
										if(tiltRatio>1) tiltRatio=1;
									}
								}
								
							} catch(Exception e) { e.printStackTrace();}
						}
						
						@Override
						public void onAccuracyChanged(Sensor sensor, int accuracy) {}
					}, 
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
					SensorManager.SENSOR_DELAY_GAME);
	
			orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			    @Override
			    public void onOrientationChanged(int angle) {
			        try {
			        	
			        	// Angles 41–49, 131–139, 221–229 and 311–319, and the unknown value -1,
			        	// match no range and leave orientation unchanged.
			        	if( (angle>=0 && angle<=40) || (angle>=320 && angle<=360)) orientation=0;
			        	if(angle>=140 && angle<=220) orientation=2;
			        	if(angle>=230 && angle<=310) orientation=1;
			        	if(angle>=50 && angle<=130) orientation=3;
			        	
			        } catch(Exception e) {}
			    }
			};
	
			if (orientationListener.canDetectOrientation()) {
			    orientationListener.enable();
			} else {
			    orientationListener.disable();
			}
		
			// The Handler runs on the main thread. Each tick decrements every positive counter and
			// reposts itself 100 ms later.
			final Handler handler = new Handler();
			destroyed=false;
			handler.postDelayed(new Runnable(){
	
	     		@Override
	     	    public void run() {
	
	     			if( soundCooldown>0 ) soundCooldown--;
	     			if( vibrateCooldown>0 ) vibrateCooldown--;
	     			if( messageCooldown>0 ) messageCooldown--;

	     			if(flashHoldCounter>0) flashHoldCounter--;
	     			
	     			// After onDestroy sets destroyed, the loop ends on its next tick.
	     			if(destroyed) handler.removeCallbacks(this);
	     			else handler.postDelayed(this, 100);
	     		}
	     	}, 100);
		} catch(Exception e) {}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			
			if(prefs.contains("hideLeft")) {
				String level=prefs.getString("hideLeft", "0");
				hideLeft=Integer.parseInt(level);
			}
			
			if(prefs.contains("hideRight")) {
				String level=prefs.getString("hideRight", "0");
				hideRight=Integer.parseInt(level);
			}
			
			if(prefs.contains("maxLineGap")) {
				String mG=prefs.getString("maxLineGap", "20");
				maxLineGap=Integer.parseInt(mG);
			}

			if(prefs.contains("checkBox_rowData")) {
				showRaw=prefs.getBoolean("checkBox_rowData", false);
			}
			
			if(prefs.contains("maxLineGapRatio")) {
				String mGR=prefs.getString("maxLineGapRatio", "5");
				maxLineGapRatio=Integer.parseInt(mGR);
			}
			
			if(prefs.contains("checkBox_canny")) useCanny=prefs.getBoolean("checkBox_canny", false);
			if(prefs.contains("checkBox_blur")) useBlur=prefs.getBoolean("checkBox_blur", false);
			
			if(prefs.contains("maxDistRatio")) {
				String dist=prefs.getString("maxDistRatio", "15");
				maxDistRatio=Integer.parseInt(dist);
			}
			
			if(prefs.contains("minDistRatio")) {
				String dist=prefs.getString("minDistRatio", "5");
				minDistRatio=Integer.parseInt(dist);
			}
			
			if(prefs.contains("minZebraLenRatio")) {
				String dist=prefs.getString("minZebraLenRatio", "50");
				minZebraLenRatio=Integer.parseInt(dist);
			}
			
			// user may cancel detection if there is too many detections
			if(prefs.contains("verticalObstacles")) {
				detectVertical=prefs.getBoolean("verticalObstacles", true);
			}
			
			// user may cancel detection if there are frequent false detections
			if(prefs.contains("horizontalObstacles")) {
				detectHorizontal=prefs.getBoolean("horizontalObstacles", true);
			}
			
			if(prefs.contains("horizontalZebraObstacles")) {
				detectZebra=prefs.getBoolean("horizontalZebraObstacles", true);
			}
			
			if(prefs.contains("notification_sound")) soundEnabled=prefs.getBoolean("notification_sound", true);
			
			int vol=99;
			if(prefs.contains("volume")) {
				vol=prefs.getInt("volume", 99);
			}
			
			// Maps the 0..99 slider to a logarithmic volume. For example, 99 gives 1, 90 gives 1 −
			// log 10/log 100 = 0.5, and 0 gives 0.
			volume=(float) (1-Math.log(100-vol)/Math.log(100));
			
			if(prefs.contains("notification_vibro")) vibrateEnabled=prefs.getBoolean("notification_vibro", true);
			
			if(prefs.contains("notification_message")) messageEnabled=prefs.getBoolean("notification_message", true);
			
			int detectModeInt=0;
			if(prefs.contains("seekbar")) {
				detectModeInt=prefs.getInt("seekbar", 0);
			}
			
	    	// A seekbar value of 0..6 becomes mode 1..7. Each mode overrides the blur and Canny
	    	// checkboxes read above. Any other value leaves slotCount and both flags as they were.
	    	if(++detectModeInt==levelOne) {// 1. one slot
	    		this.slotCount=1;
				this.useBlur=false;
				this.useCanny=false;
	    	}
	    	
	    	if(detectModeInt==levelTwo) {  // 2. two slots
				this.slotCount=2;
				this.useBlur=false;
				this.useCanny=false;
	    	}
	    	
	    	if(detectModeInt==levelThree) { // 3. three slots
				this.slotCount=3;
				this.useBlur=false;
				this.useCanny=false;
	    	}
	    	
	    	if(detectModeInt==levelFour) {// 4. one slot with canny
				this.slotCount=1;
				this.useBlur=false;
	    		this.useCanny=true;
	    	}
	    	
	    	if(detectModeInt==levelFive) {  // 5. two slots with canny
				this.slotCount=2;
				this.useBlur=false;
	    		this.useCanny=true;
	    	}
	    	
	    	if(detectModeInt==6) { // 6. three slots with canny
				this.slotCount=3;
				this.useBlur=false;
	    		this.useCanny=true;
	    	}
	    	
	    	if(detectModeInt==7) {// 7. two slots with blur
	    		this.slotCount=2;
				this.useBlur=true;
				this.useCanny=false;
	    	}
	    	
			
			this.binaryMode=1;
			// Stored as a string setting, so it is parsed. Values other than 1 and 2 select the
			// third pipeline in processFrame.
			if(prefs.contains("b_w")) binaryMode=Integer.parseInt(prefs.getString("b_w","1"));
			
			if(prefs.contains("source")) {
				frameSize=Integer.parseInt(prefs.getString("source","4"));
			}
			
			if(prefs.contains("flash")) flashEnabled=prefs.getBoolean("flash", true);
			hasFlash=getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		} catch(Exception e) {}
		
		
		try {
			// The arrays are reallocated on every resume, which drops all remembered segments, and
			// writing restarts at slot 0.
			if(slotCount<1) slotCount=1;
			
			this.startPoints = new Point[slotCount][];
			this.endPoints = new Point[slotCount][];
			this.lineColors = new Scalar[slotCount][];
			this.lineAngles = new float[slotCount][];
			this.lineDrawn = new boolean[slotCount][];
			
			this.slot=0;
			
			// Values 1..10 cap the frame at n·100 px in each dimension. Any other value makes no
			// call.
			if(frameSize==1) cameraView.setMaxFrameSize(100,100);
			if(frameSize==2) cameraView.setMaxFrameSize(200,200);
			if(frameSize==3) cameraView.setMaxFrameSize(300,300);
			if(frameSize==4) cameraView.setMaxFrameSize(400,400);
			if(frameSize==5) cameraView.setMaxFrameSize(500,500);
			if(frameSize==6) cameraView.setMaxFrameSize(600,600);
			if(frameSize==7) cameraView.setMaxFrameSize(700,700);
			if(frameSize==8) cameraView.setMaxFrameSize(800,800);
			if(frameSize==9) cameraView.setMaxFrameSize(900,900);
			if(frameSize==10) cameraView.setMaxFrameSize(1000,1000);
			
			// Starts the camera, which leads to onCameraViewStarted and then to frame callbacks.
			cameraView.enableView();
			
		} catch(Exception e) {}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
		
			if (cameraView != null)
				cameraView.disableView();
		
		} catch(Exception e) {}
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			destroyed = true;
			
			if (cameraView != null)
				cameraView.disableView();
			
			if(orientationListener!=null) orientationListener.disable();
			((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(tiltListener);
		} catch(Exception e) {}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		try {
			if (cameraView != null)
				cameraView.disableView();
		} catch(Exception e) {}
	}

}
