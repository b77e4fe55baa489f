/*
 * Shows a short-lived screen that listens to the accelerometer at the fastest rate and finishes
 * itself about 300 ms after creation. ZombieService.accelShown is set true in onCreate and
 * onResume and cleared in onDestroy. The sensor listener is also removed in onDestroy, so other
 * code can read the flag to tell whether this screen is up.
 */
package com.lorritra.assistantsz;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;

import com.smartphone_sombies.assistantsz.pro.R;

public class AccelActivity extends Activity
{
	private final Handler handler = new Handler();

	private Runnable finishRunnable;

	private SensorManager sensorManager;
	private Sensor accelerometer;

	SensorEventListener sensorListener = new SensorEventListener()
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int i)
		{

		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			try
			{
				switch (event.sensor.getType())
				{
				}
			}
			catch (Exception ex)
			{

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_accel);

		try
		{
			sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// A device without an accelerometer returns null here; no listener is registered, but
			// the screen still opens and closes on its timer.
			if (accelerometer != null)
			{
				sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
			}

			ZombieService.accelShown = true;

			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Removes any pending copy of this runnable from the handler before
						// closing the screen.
						finishRunnable = this;
						handler.removeCallbacks(finishRunnable);
						finish();
					}
					catch (Exception ex)
					{

					}
				}
			}, 300);
		}
		catch (Exception ex)
		{

		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try
		{
			sensorManager.unregisterListener(sensorListener);

			ZombieService.accelShown = false;
		}
		catch (Exception ex)
		{

		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			ZombieService.accelShown = true;
		}
		catch (Exception ex)
		{

		}
	}
}
