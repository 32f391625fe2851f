/*
 * Settings screen built from the preferences XML after writing its defaults; the language
 * category, which TtsPreferenceFragment fills with voice lists, is removed here.
 */
package calmevio.tts;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

public class EngineSettings extends android.preference.PreferenceActivity {
	@SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Log.v("VxTTS_EngineSettings", "onCreate()");
	    // Passing false writes the defaults only on the first call, so stored user choices are
	    // kept.
	    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		addPreferencesFromResource(R.xml.preferences);
		Preference languagePreference = findPreference(this.getString(R.string.pref_language_key));
		if (languagePreference != null) getPreferenceScreen().removePreference(languagePreference);
	}
}
