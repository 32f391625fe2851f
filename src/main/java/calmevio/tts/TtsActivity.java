/*
 * Handles the TTS engine's check-data and sample-text intents in a short-lived activity that sets
 * a result and finishes. The check loads the proxy library, asks native code for the available
 * voices using a parameter string built from preferences, and expands each voice into the
 * language, country and voice keys reported back.
 */
package calmevio.tts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.TreeSet;

public class TtsActivity extends Activity {
	/**
	 * Builds the engine's space-separated key=value string: the native library path under the
	 * app's data dir, and the data path from preferences or else external storage plus the
	 * configured suffix.
	 */
	public static String buildParams(Context context) {
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
		final SharedPreferences settings =
			PreferenceManager.getDefaultSharedPreferences(context);
	    final String defaultPath = Environment.getExternalStorageDirectory()
	    	.getAbsolutePath() + context.getString(R.string.path_value);
	    final String dataPath = settings.getString(context.getString(R.string.path_key), defaultPath);
		String params = String.format("library=%s dataPath=%s",
			String.format("%s/lib/lib%s.so", context.getApplicationInfo().dataDir,
				context.getString(R.string.library)), dataPath);
		// Below Ice Cream Sandwich the stored volume, rate, pitch and text-logging settings are
		// also passed; floats are rounded, so a stored 72.5 is sent as 73, and logText goes as 1
		// or 0.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final int volume = Math.round(settings.getFloat(
				context.getString(R.string.volume_key),	Float.parseFloat(
				context.getString(R.string.volume_value))));
			final int rate = Math.round(settings.getFloat(
				context.getString(R.string.rate_key), Float.parseFloat(
				context.getString(R.string.rate_value))));
			final int pitch = Math.round(settings.getFloat(
				context.getString(R.string.pitch_key), Float.parseFloat(
				context.getString(R.string.pitch_value))));
			final boolean logText = settings.getBoolean(
				context.getString(R.string.log_text_key), false);
			params += String.format(" volume=%d rate=%d pitch=%d logText=%d",
				volume, rate, pitch, logText ? 1 : 0);
		};
	    return params;
	}
	private final native String getAvailableLanguages(String params);
	private static String replaceHyphens(String value) {
		// Turns '-' into the non-breaking hyphen U+2011 so hyphens inside a voice name can't be
		// taken for key separators.
		return value.replace('-', '\u2011');
	};
    private void returnSampleText() {
        final Intent returnData = new Intent();
        returnData.putExtra("sampleText", this.getString(R.string.sampleText));
        setResult(0, returnData);
    }
	private void checkTtsData() {
	    final Intent returnData = new Intent();
	    final ArrayList<String> availableVoices = loadLanguages();
	    returnData.putStringArrayListExtra("availableVoices", availableVoices);
	    returnData.putStringArrayListExtra("unavailableVoices", new ArrayList<String>());
	    // The result is a pass only if at least one voice was found.
	    setResult(availableVoices.size() > 0 ? TextToSpeech.Engine.CHECK_VOICE_DATA_PASS
	    	: TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, returnData);
	}
	/**
	 * Each locale is read as a 3-letter language, a separator, a 3-letter country, a separator,
	 * then the voice. For "eng-USA-v-a'b" the keys are "eng", "eng-USA", "eng-USA-v‑a" (up to the
	 * apostrophe) and "eng-USA-v‑a'b", with voice hyphens replaced; the TreeSet sorts and drops
	 * duplicates. A null answer gives an empty list, which checkTtsData reports as a fail.
	 */
	private ArrayList<String> loadLanguages() {
		System.loadLibrary(getString(R.string.proxy));
		final String locales = getAvailableLanguages(buildParams(this));
		ArrayList<String> languages;
		if(locales == null) languages = new ArrayList<String>();
		else {
			final TreeSet<String> keys = new TreeSet<String>();
			for (String locale : locales.split(" ")) {
				final String voice = replaceHyphens(locale.substring(8));
				keys.add(locale.substring(0, 3));
				keys.add(locale.substring(0, 7));
				int pos = voice.indexOf('\'');
				if (pos > -1) keys.add(locale.substring(0, 8) + voice.substring(0, pos));
				keys.add(locale.substring(0, 8) + voice);
			}
			languages = new ArrayList<String>(keys);
		}
		return languages;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		final String action = getIntent().getAction();
		if ("android.speech.tts.engine.CHECK_TTS_DATA".equals(action)) checkTtsData();
		else if ("android.speech.tts.engine.GET_SAMPLE_TEXT".equals(action)) returnSampleText();
		finish();
	}
}
