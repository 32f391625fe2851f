/*
 * Settings fragment that adds, under the language category, one list preference per language or
 * locale key with at least two voices, letting the user pick the voice used for it. Voice keys
 * come from TtsService's static lists, grouped by prefix, and each list's chosen value is stored
 * under its key for the service to read. Every list preference gets this fragment as change
 * listener, which keeps its summary showing the chosen entry.
 */
package calmevio.tts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

@SuppressLint("NewApi")
public class TtsPreferenceFragment extends android.preference.PreferenceFragment
	implements Preference.OnPreferenceChangeListener {
	private static String[] voicePriorities = {
		"premium-high"
		, "embedded-high"
		, "embedded-pro"
		, "embedded-compact"
		};
	/**
	 * Returns the index of the first voice containing the highest-priority pattern found, or 0 if
	 * none matches; with entries {"a (embedded-pro)", "b (premium-high)"} it returns 1.
	 */
	private static int findPreferredIndex(String[] voices) {
	    for(String pattern : voicePriorities)
    		for (int i = 0; i < voices.length; i++)
    			if (voices[i].indexOf(pattern) != -1) return i;
		return 0;
	}
	private static void addToGroup(HashMap<String, List<String>> voiceGroups, String voice, String target) {
		List<String> group = voiceGroups.get(target);
		if (group == null) Log.w("VxTTS_TtsPreferenceFragment", "Something is wrong... " + target);
		else group.add(voice);
	}
	/**
	 * Every entry gets its own group, but only keys holding an apostrophe, which are full voice
	 * keys, are added to groups: their language, language-country and pre-apostrophe prefix
	 * groups. The input is sorted, so those shorter prefix groups already exist when reached; a
	 * missing one is logged by addToGroup.
	 */
	private static HashMap<String, List<String>> groupVoicesByLanguage(String[] voices) {
		HashMap<String, List<String>> voiceGroups = new HashMap<String, List<String>>();
		for(String voice : voices) {
			if (!voiceGroups.containsKey(voice)) voiceGroups.put(voice, new ArrayList<String>());
			int pos = voice.indexOf('\'');
			if (pos > -1) {
				addToGroup(voiceGroups, voice, voice.substring(0, 3));
				addToGroup(voiceGroups, voice, voice.substring(0, 7));
				addToGroup(voiceGroups, voice, voice.substring(0, pos));
			}
		}
		return voiceGroups;
	}
	private void bindChangeListeners(PreferenceGroup group) {
		if (group != null) {
			final int count = group.getPreferenceCount();
			for (int i = 0; i < count; i++) {
				final Preference preference = group.getPreference(i);
				if (preference instanceof PreferenceCategory) {
					bindChangeListeners((PreferenceGroup) preference);
				} else if (preference instanceof ListPreference) {
					preference.setOnPreferenceChangeListener(this);
				}
			}
		}
	}
	private void addLanguagePreferences() {
        final PreferenceCategory preferenceCategory = (PreferenceCategory)
            findPreference(this.getString(R.string.pref_language_key));
        if (preferenceCategory == null) Log.e("VxTTS_TtsPreferenceFragment", "addLanguagePreferences() error: preferenceCategory == null");
        else {
        	preferenceCategory.removeAll();
        	Context context = preferenceCategory.getContext();
        	if (context == null) Log.e("VxTTS_TtsPreferenceFragment", "addLanguagePreferences() error: context == null");
        	else {
    			HashMap<String, List<String>> voiceGroups =
    				groupVoicesByLanguage(TtsService.getVoices());
    			final TreeSet<String> languageKeys = new TreeSet<String>(voiceGroups.keySet());
    			for (String languageKey : languageKeys) {
    				final List<String> voices = voiceGroups.get(languageKey);
    				// Groups with fewer than two voices, including each full voice key's own empty
    				// group, are not shown.
    				if (voices.size() < 2 ) continue;
    				boolean isThreeLetterCode = languageKey.length() == 3;
    				Locale locale;
    				if (isThreeLetterCode) locale = new Locale(languageKey);
    				else locale = new Locale(languageKey.substring(0,  3), languageKey.substring(4, 7));
    				String language = locale.getDisplayLanguage();
    				if (!isThreeLetterCode)
    					language += String.format(" (%s)", locale.getDisplayCountry());
    				String title;
					if (languageKey.length() > 7) title = language + String.format(" %s", languageKey.substring(8));
					else title = language;
					List<String> items = new ArrayList<String>();
					List<String> itemValues = new ArrayList<String>();
					for (String voice : voices) {
						String name = voice.substring(8);
						// Voices with no entry in voiceDetails are left out of the list; the
						// lookup uses the hyphen-replaced name, which is how voiceDetails is
						// keyed.
						String description = TtsService.voiceDetails.get(name);
						if (description != null) {
							items.add(String.format("%s (%s)", name, description));
							itemValues.add(voice);
						}
					}
					String[] entries = items.toArray(new String[] { });
					String[] entryValues = itemValues.toArray(new String[] { });
					// The preferred index is chosen from the display strings, so a pattern may
					// match within the description text.
					int value = findPreferredIndex(entries);
					ListPreference lp = new ListPreference(context);
					lp.setDialogTitle(this.getString(R.string.pref_language_this));
					lp.setDefaultValue(entryValues[value]);
					lp.setEntries(entries);
					lp.setEntryValues(entryValues);
					lp.setKey(languageKey);
					lp.setPersistent(true);
					// ListPreference formats this summary with the current entry, which is why
					// onPreferenceChange doubles any '%' in the entry it sets.
					lp.setSummary("%s");
					lp.setTitle(title);
					preferenceCategory.addPreference(lp);
    			}
    		}
    	}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Log.v("VxTTS_TtsPreferenceFragment", "onCreate()");
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		addLanguagePreferences();
		// Runs after the language lists are added so they get the listener too; categories are
		// walked recursively.
		bindChangeListeners(getPreferenceScreen());
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof ListPreference
        	&& newValue instanceof String) {
        	ListPreference lp = (ListPreference) preference;
        	int pos = lp.findIndexOfValue((String) newValue);
        	CharSequence[] entries = lp.getEntries();
        	String summary = "";
        	if (pos >= 0 && entries.length > pos) {
        		summary = entries[pos].toString().replaceAll("%", "%%"); 
        	}
        	preference.setSummary(summary);
        }
		// Returning true lets every new value be stored.
		return true;
	}
}
