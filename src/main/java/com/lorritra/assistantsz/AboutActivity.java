/*
 * Fills an about screen with five text rows, each a heading and a value from string resources on
 * two lines, and makes four of them open a link when tapped. Each row is looked up by id and
 * skipped when the layout lacks it. A tapped row builds a URI by putting a scheme in front of its
 * value string and hands it to the system as an ACTION_VIEW intent. Any failure to start it, such
 * as no app able to handle the URI, is caught and only printed.
 */
package com.lorritra.assistantsz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.smartphone_sombies.assistantsz.pro.R;

public class AboutActivity extends AppCompatActivity
{
	/**
	 * Set in onCreate before any listener is attached, so the anonymous click listeners can start
	 * activities through it.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		context = this;

		TextView ver_text = (TextView)findViewById(R.id.textView_version);
		if (ver_text != null) {
			// The version row only shows text; no click action is attached to it.
			ver_text.setText(getString(R.string.ver_) + "\n" + getString(R.string.ver_paid));
		}

		TextView manuf_text = (TextView)findViewById(R.id.textView_manuf_);
		if (manuf_text != null)
		{
			manuf_text.setText(getString(R.string.manuf_) + "\n" + getString(R.string.manuf));
			manuf_text.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// The value string has no scheme, so one is prefixed here, while the same
						// bare value is what the row displays.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + getString(R.string.manuf)));
						context.startActivity(intent);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}

		TextView send_letter = (TextView)findViewById(R.id.textView_send_letter_);
		if (send_letter != null)
		{
			send_letter.setText(getString(R.string.send_letter_) + "\n" + getString(R.string.send_letter));
			send_letter.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// A mailto: URI lets the system offer an email app with the value as the
						// recipient.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + getString(R.string.send_letter)));
						context.startActivity(intent);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}

		TextView facebook = (TextView)findViewById(R.id.textView_facebook);
		if (facebook != null)
		{
			facebook.setText(getString(R.string.facebook_) + "\n" + getString(R.string.facebook));
			facebook.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.facebook)));
						context.startActivity(intent);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}

		TextView translate = (TextView)findViewById(R.id.textView_translate);
		if (translate != null)
		{
			translate.setText(getString(R.string.translate_) + "\n" + getString(R.string.translate));
			translate.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.translate)));
						context.startActivity(intent);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
	}
}
