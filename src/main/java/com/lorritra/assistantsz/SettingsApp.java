/*
 * Builds a settings screen from the preferences XML, stored in the shared preferences file named
 * by MainActivity.prefsName, and keeps summaries in step with values. onCreate inflates the
 * screen, then binds each key in the three arrays by type, which seeds list and text summaries and
 * registers this class as change listener. onPreferenceChange updates those summaries and always
 * returns true, so every change is kept.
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

public class SettingsApp extends AppCompatPreferenceActivity implements Preference.OnPreferenceChangeListener
{
	Context context;

	private SharedPreferences prefs;

	/**
	 * bindPreference casts by the type string it is given, so each key must sit in the array
	 * matching its type in the XML; otherwise the cast throws and is swallowed.
	 */
	private String[] switchKeys = {
			"obstaclesScreenLock", "crosswalkScreenLock"
	};

	private String[] listKeys = {
			"sencetivity"
	};

	private String[] editTextKeys = {
			"hideLeft", "hideRight"
	};

	/**
	 * An unknown type string or a key missing from the screen does nothing.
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
					// getEntry() is null when the stored value matches no entry; the summary from
					// the XML is then kept.
					if (listPreference.getEntry() != null)
					{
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

			// The file name must be set before inflating, so the preferences read and write that
			// file rather than the default one.
			getPreferenceManager().setSharedPreferencesName(MainActivity.prefsName);
			addPreferencesFromResource(R.xml.preferences);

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
			ex.printStackTrace();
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
			// The check compares exact class names, so a subclass of these types matches no
			// branch.
			if (preference.getClass().getName().equals("android.preference.ListPreference"))
			{
				ListPreference listPreference = (ListPreference)preference.getPreferenceManager().findPreference(preference.getKey());
				// The entry index is the value minus one, so list values must be "1", "2" and so
				// on in entry order; value "2" shows the second entry. A non-numeric value throws,
				// is caught below, and leaves the summary as it was.
				preference.setSummary(listPreference.getEntries()[Integer.parseInt(value.toString()) - 1]);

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
				preference.setSummary((CharSequence)value);
			}
			else if (preference.getClass().getName().equals("android.preference.SwitchPreference"))
			{
				try
				{
					if (preference.getKey().equals("obstaclesScreenLock"))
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

		return true;
	}
}
