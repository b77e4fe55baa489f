/*
 * Shows a message screen with an up button and finishes it after four seconds.
 * ZombieService.messageShown is raised in onCreate and onResume and lowered in onStop and
 * onDestroy. The flag therefore drops as soon as the screen stops being visible, not only when it
 * is destroyed.
 */
package com.lorritra.assistantsz;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.smartphone_sombies.assistantsz.pro.R;

public class MessageActivity extends AppCompatActivity
{
	private final Handler handler = new Handler();

	private Runnable finishRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before the content view is set, so this runs first.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try
		{
			ZombieService.messageShown = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// The delay is 4 * 1000 ms, that is four seconds.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					finishRunnable = this;
					handler.removeCallbacks(finishRunnable);
					finish();
				}
				catch (Exception ex)
				{

				}
			}
		}, 4 * 1000);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try
		{
			ZombieService.messageShown = false;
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
			ZombieService.messageShown = true;
		}
		catch (Exception ex)
		{

		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		try
		{
			ZombieService.messageShown = false;
		}
		catch (Exception ex)
		{

		}
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// Up closes this screen directly instead of navigating to a parent activity.
		finish();
		return false;
	}
}
