/*
 * Builds the notification settings screen from its own preferences XML, backed by the same shared
 * preferences file as the other settings screens. onCreate inflates the screen and then binds each
 * key in the three arrays by preference type, seeding summaries for list and text entries and
 * registering this class for changes. onPreferenceChange rewrites the summary of a changed list or
 * text preference and returns true in every case, so each new value is stored.
 */
package com.lorritra.assistantsz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import com.smartphone_sombies.assistantsz.pro.R;

public class SettingsNotification extends AppCompatPreferenceActivity implements Preference.OnPreferenceChangeListener
{
	Context context;

	private SharedPreferences prefs;


	/**
	 * Switch keys only get the change listener; their summaries are not changed.
	 */
	private String[] switchKeys = {
			"notification_message", "notification_icon", "notification_vibro", "notification_sound"
	};

	private String[] listKeys = {
			"source", "b_w"
	};

	/**
	 * These text preferences show the raw typed string as their summary, both on start and after
	 * each edit.
	 */
	private String[] editTextKeys = {
			"minZebraLenRatio", "lineVoteThreshold", "minLineSize", "maxLineGap", "maxLineGapRatio",
			"minDistRatio", "maxDistRatio", "frameNumber"
	};

	/**
	 * Each type string picks one cast; if a key exists but its preference is of another class, the
	 * cast throws and the exception is ignored.
	 */
	protected void bindPreference(String type, String key)
	{
		try
		{
			if (type.equals("ListPreference"))
			{
				ListPreference listPreference = (ListPreference)findPreference(key);
				if (listPreference != null)
				{
					if (listPreference.getEntry() != null)
					{
						// Left unset when the stored value matches none of the list's values, so
						// the XML summary stays.
						listPreference.setSummary(listPreference.getEntry());
					}
					listPreference.setOnPreferenceChangeListener(this);
				}
				return;
			}
			if (type.equals("EditTextPreference"))
			{
				EditTextPreference editTextPreference = (EditTextPreference)findPreference(key);
				if (editTextPreference != null)
				{
					editTextPreference.setSummary(editTextPreference.getText());
					editTextPreference.setOnPreferenceChangeListener(this);
				}
				return;
			}
			if (type.equals("SwitchPreference"))
			{
				SwitchPreference switchPreference = (SwitchPreference)findPreference(key);
				if (switchPreference != null)
				{
					switchPreference.setOnPreferenceChangeListener(this);
				}
				return;
			}
		}
		catch (Exception ex)
		{

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			context = this;

			prefs = getSharedPreferences(MainActivity.prefsName, MODE_PRIVATE);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// Must run before addPreferencesFromResource so the inflated preferences use this
			// file.
			getPreferenceManager().setSharedPreferencesName(MainActivity.prefsName);
			addPreferencesFromResource(R.xml.preferences_notification);

			for (int i = 0; i < listKeys.length; i++)
			{
				bindPreference("ListPreference", listKeys[i]);
			}
			for (int i = 0; i < editTextKeys.length; i++)
			{
				bindPreference("EditTextPreference", editTextKeys[i]);
			}
			for (int i = 0; i < switchKeys.length; i++)
			{
				bindPreference("SwitchPreference", switchKeys[i]);
			}
		}
		catch (Exception ex)
		{

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value)
	{
		try
		{
			if (preference.getClass().getName().equals("android.preference.ListPreference"))
			{
				ListPreference listPreference = (ListPreference)preference.getPreferenceManager().findPreference(preference.getKey());
				// The value is read as a 1-based position in the entries, so value "1" shows the
				// first entry. A non-numeric or out-of-range value throws before the summary is
				// set.
				preference.setSummary(listPreference.getEntries()[Integer.parseInt(value.toString()) - 1]);

				// Only a list with the key "connection" reaches this branch; it disables the
				// "server" text field for value "1" and enables it for "2".
				if (preference.getKey().equals("connection"))
				{
					EditTextPreference edit = (EditTextPreference)preference.getPreferenceManager().findPreference("server");

					if (value.equals("1"))
					{
						edit.setEnabled(false);
					}
					else if (value.equals("2"))
					{
						edit.setEnabled(true);
					}
					else if (value.equals("3"))
					{

					}
				}
			}
			else if (preference.getClass().getName().equals("android.preference.EditTextPreference"))
			{
				// An EditTextPreference passes its new value as a String, so the cast holds.
				preference.setSummary((CharSequence)value);
			}
			else if (preference.getClass().getName().equals("android.preference.SwitchPreference"))
			{
				try
				{
					if (preference.getKey().equals("notification_message"))
					{
						if (value.equals(true))
						{

						}

					}
				}
				catch (Exception ex)
				{

				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Returning true stores the new value even when updating the summary threw.
		return true;
	}
}
