/*
 * Shows an HTML agreement in a WebView and records acceptance as the boolean "accept" in the
 * shared preferences named by MainActivity.prefsName, then closes. On every resume the stored
 * value decides whether the accept button is enabled, so after acceptance it stays disabled on
 * later visits.
 */
package com.lorritra.assistantsz;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.smartphone_sombies.assistantsz.pro.R;

public class AgreementActivity extends AppCompatActivity
{
	private static final String LOG_TAG = "ContentValues";

	SharedPreferences prefs;
	Button acceptButton;
	private boolean accepted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);

		prefs = getSharedPreferences(MainActivity.prefsName, MODE_PRIVATE);

		WebView agreementView = (WebView)findViewById(R.id.textView_agreement);
		String data = getString(R.string.agreement);
		// The HTML string is loaded directly as UTF-8 text, with no base URL and no history URL.
		agreementView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);

		acceptButton = (Button)findViewById(R.id.button_accept);
		acceptButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.d(LOG_TAG, "Нажата кнопка Accept");
				try
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("accept", true);
					// commit() writes synchronously, so the flag is stored before the screen
					// finishes.
					editor.commit();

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
	public void onResume()
	{
		super.onResume();

		try
		{
			// When the key is absent, accepted keeps its field value, which is false on a new
			// instance.
			if (prefs.contains("accept"))
			{
				accepted = prefs.getBoolean("accept", false);
			}
			if (accepted)
			{
				acceptButton.setEnabled(false);
			}
			else
			{
				acceptButton.setEnabled(true);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
