/*
 * Starts ZombieService when a broadcast arrives, but only if the "service" preference is true and
 * the service is not already running. The receiving context is kept in a field so that
 * isServiceRunning and the worker thread can reach it. The start call itself runs on a new thread.
 */
package com.lorritra.assistantsz;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class OnBootReceiver extends BroadcastReceiver
{
	Context context;

	private SharedPreferences getPrefs(Context context, String pName)
	{
		return context.getSharedPreferences(pName, Context.MODE_PRIVATE);
	}

	/**
	 * Reads "service" from the app preferences; a missing key or any exception gives false, so the
	 * service is then not started.
	 */
	private boolean isServiceEnabled(Context context)
	{
		try
		{
			SharedPreferences prefs = getPrefs(context, MainActivity.prefsName);
			return prefs.getBoolean("service", false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	private boolean isServiceRunning(Class<?> serviceClass)
	{
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// A service counts as running when its fully qualified class name equals that of any
		// service the ActivityManager lists.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (serviceClass.getName().equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;

		try
		{
			if (isServiceEnabled(this.context) && (!isServiceRunning(ZombieService.class)))
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Intent serviceIntent = new Intent(OnBootReceiver.this.context, ZombieService.class);
							OnBootReceiver.this.context.startService(serviceIntent);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}).start();
			}
		}
		catch (Exception ex)
		{

		}
	}
}
