/*
 * Asks for the app password and clears StartActivity.passwordRequired when the typed text equals
 * the stored "app_password". The screen finishes after every attempt, right or wrong. On resume it
 * also finishes at once when the flag is already cleared, so that shared flag decides whether the
 * user gets past.
 */
package com.lorritra.assistantsz;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.smartphone_sombies.assistantsz.pro.R;

public class PasswordActivity extends Activity
{
	private static final String LOG_TAG = "ContentValues";

	SharedPreferences prefs;
	EditText passwordField;
	Button passwordButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);

		prefs = getSharedPreferences(MainActivity.prefsName, MODE_PRIVATE);

		passwordField = findViewById(R.id.txtPassword_);

		passwordButton = findViewById(R.id.button_password);
		passwordButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.d(LOG_TAG, "Нажата кнопка Password");
				try
				{
					String appPass = "";
					if (prefs.contains("app_password"))
					{
						appPass = prefs.getString("app_password", "");

					}
					// The comparison is exact and case-sensitive; on a mismatch the flag keeps its
					// value and the screen still closes.
					if (passwordField.getText().toString().equals(appPass))
					{
						StartActivity.passwordRequired = false;
					}
					finish();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(LOG_TAG, "PasswordActivity onDestroy");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(LOG_TAG, "PasswordActivity onPause");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(LOG_TAG, "PasswordActivity onResume");

		// A cleared flag closes the screen without asking for input.
		if (!StartActivity.passwordRequired)
		{
			finish();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.d(LOG_TAG, "PasswordActivity onStop");
	}
}
