/*
 * Android text-to-speech service that drives the native engine through SynthesisProxy. On create
 * it reads volume, rate, pitch, data path and per-language voice choices from preferences, builds
 * the proxy and loads the voice list into static fields the settings fragment reads. A preference
 * listener keeps those values current and rebuilds the engine when the data path changes, as the
 * media receiver does on mount or data install. Each synthesis request loads its language,
 * possibly replaced by the user's preferred voice, sets volume, scaled rate and pitch, then hands
 * the text and callback to the engine.
 */
package calmevio.tts;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TtsService extends android.speech.tts.TextToSpeechService
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Logs the reason and fails the request through the callback.
	 */
	private static void reportError(SynthesisCallback callback, String description) {
		Log.e("VxTTS_TtsService", description);
		callback.error();
	}
	SynthesisProxy synthesisProxy;
	/**
	 * Returned by onGetLanguage when there is no engine or it reports no language.
	 */
	private final String[] emptyLanguage = {"", "", ""};
	/**
	 * Static so TtsPreferenceFragment can read them; loadVoices replaces both whole.
	 */
	static String[] languages = new String[0];
	static Map<String, String> voiceDetails = new HashMap<String, String>();
	String dataPath;
	String pathKey;
	private boolean logText;
	private String logTextKey;
	private float defaultPitch;
	private String pitchKey;
	private float pitch;
	private String rateKey;
	private float defaultRate;
	private float rate;
	private String volumeKey;
	SharedPreferences preferences;
	/**
	 * Language and locale keys without an apostrophe, the ones that can carry a preferred voice.
	 */
	private Set<String> languageKeys = new TreeSet<String>();
	/**
	 * Maps such a key to the full voice key the user picked; wrapped as a synchronized map since
	 * preference callbacks write it and onLoadLanguage reads it.
	 */
	private Map<String, String> preferredVoices =
		Collections.synchronizedMap(new HashMap<String, String>());
	private float volume;
	private float defaultVolume;
	private final BroadcastReceiver mediaReceiver = new MediaMountedReceiver(this);
	private static String replaceHyphens(String value) {
		return value.replace('-', '\u2011');
	};
	private static String restoreHyphens(String value) {
		return value.replace('\u2011', '-');
	};
	private void registerMediaReceiver() {
		IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_MOUNTED");
		intentFilter.addDataScheme("file");
		registerReceiver(mediaReceiver, intentFilter);
		registerReceiver(mediaReceiver,
			new IntentFilter("android.speech.tts.engine.TTS_DATA_INSTALLED"));
	};
	private void unregisterMediaReceiver() { unregisterReceiver(mediaReceiver); };
	/**
	 * Builds the same library and data path parameters as TtsActivity.buildParams, without the
	 * older-version extras; dataPath must be set first. Replacing synthesisProxy does not destroy
	 * the old one, so both callers destroy it beforehand.
	 */
	final void initSynthesisProxy() {
		final String params = String.format("library=%s dataPath=%s",
			String.format("%s/lib/lib%s.so", this.getApplicationInfo().dataDir,
				this.getString(R.string.library)), dataPath);
		final String library = this.getString(R.string.proxy);
		synthesisProxy = new SynthesisProxy(library, params);
		loadVoices();
	}
	/**
	 * Reads defaults from resources, then stored values; registering the listener here keeps
	 * volume, rate, pitch and logging in step after start.
	 */
	private void loadPreferences() {
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);
		volumeKey = this.getString(R.string.volume_key);
		defaultVolume = Float.parseFloat(this.getString(R.string.volume_value));
		volume = preferences.getFloat(volumeKey, defaultVolume);
		rateKey = this.getString(R.string.rate_key);
		defaultRate = Float.parseFloat(this.getString(R.string.rate_value));
		rate = preferences.getFloat(rateKey, defaultRate);
		pitchKey= this.getString(R.string.pitch_key);
		defaultPitch = Float.parseFloat(this.getString(R.string.pitch_value));
		pitch = preferences.getFloat(pitchKey, defaultPitch);
		pathKey = this.getString(R.string.path_key);
	    final String defaultPath = Environment.getExternalStorageDirectory()
	    	.getAbsolutePath() + this.getString(R.string.path_value);
		dataPath = preferences.getString(pathKey, defaultPath);
		logTextKey = this.getString(R.string.log_text_key);
		logText = preferences.getBoolean(logTextKey, false);
	}
	private synchronized void loadVoices() {
		if (synthesisProxy != null) {
			final String locales = synthesisProxy.getAvailableLanguages();
			if (locales != null) {
				final Map<String, String> voiceDetails =
					new HashMap<String, String>();
				final TreeSet<String> keys = new TreeSet<String>();
				// For voice "v-a'b" under eng-USA, voiceDetails maps "v‑a'b" to the engine's
				// detail text and the keys get "eng", "eng-USA", "eng-USA-v‑a" and
				// "eng-USA-v‑a'b", the same expansion as TtsActivity.loadLanguages.
				for (final String locale : locales.split(" ")) {
					final String voice = locale.substring(8);
					final String voiceDetail = synthesisProxy.getVoiceDetail(voice);
					final String _voice = replaceHyphens(voice);
					voiceDetails.put(_voice, voiceDetail);
					keys.add(locale.substring(0, 3));
					keys.add(locale.substring(0, 7));
					int pos = _voice.indexOf('\'');
					if (pos > -1) keys.add(locale.substring(0, 8) + _voice.substring(0, pos));
					keys.add(locale.substring(0, 8) + _voice);
				}
				TtsService.voiceDetails = voiceDetails;
				TtsService.languages = keys.toArray(new String[0]);
				// Keys without an apostrophe become selectable; a stored choice is kept only if it
				// still names a loaded key, otherwise it is deleted so a vanished voice is not
				// requested.
				for (String key : keys) if (key.indexOf('\'') > -1) continue; else {
					languageKeys.add(key);
					final String locale = preferences.getString(key, null);
					if (locale != null)
						if (keys.contains(locale)) preferredVoices.put(key, locale);
						else {
							final SharedPreferences.Editor editor = preferences.edit();
							editor.remove(key);
							editor.commit();
						}
				}
			}
		}
	}
	@Override
	public void onCreate() {
	    Log.v("VxTTS_TtsService", "onCreate()");
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (synthesisProxy != null) {
		      Log.v("VxTTS_TtsService", "synthesisProxy != null");
		      synthesisProxy.destroy();
		    }
		    // Preferences must load first: initSynthesisProxy needs dataPath and loadVoices reads
		    // saved voice choices. Below Ice Cream Sandwich none of this runs.
		    loadPreferences();
			initSynthesisProxy();
		    super.onCreate();
			// Volume is applied once here and again before each request.
			synthesisProxy.setVolume(Math.round(this.volume));
			registerMediaReceiver();
	    }
	}
	@Override
	public void onDestroy() {
	    Log.v("VxTTS_TtsService", "onDestroy()");
		// Tears down in reverse order: receiver, preference listener, then the native engine.
		unregisterMediaReceiver();
    	preferences.unregisterOnSharedPreferenceChangeListener(this);
		if(synthesisProxy != null) synthesisProxy.destroy();
	    super.onDestroy();
	}
	@Override
	protected String[] onGetLanguage() {
		String[] language = (synthesisProxy == null) ?
			emptyLanguage : synthesisProxy.getLanguage();
		if(language == null) language = emptyLanguage;
	    Log.v("VxTTS_TtsService", String.format("onGetLanguage(%s, %s, %s)",
	        language[0], language[1], language[2]));
	    // The variant is returned with U+2011 for hyphens; onIsLanguageAvailable and
	    // onLoadLanguage restore them before calling the engine.
	    language[2] = replaceHyphens(language[2]);
	    return language;
	}
	@Override
	protected int onIsLanguageAvailable(String lang, String country, String variant) {
		final String _variant = restoreHyphens(variant);
		int result = (synthesisProxy == null) ?
			TextToSpeech.LANG_NOT_SUPPORTED : synthesisProxy.isLanguageAvailable(lang, country, _variant);
	    Log.v("VxTTS_TtsService", String.format(
	    		"onIsLanguageAvailable(%s, %s, %s) = %d", lang, country, _variant, result));
	    return result;
	}
	@Override
	protected int onLoadLanguage(String lang, String country, String variant) {
	    int result = TextToSpeech.LANG_NOT_SUPPORTED;
		if (synthesisProxy != null) {
			// The lookup key joins the non-empty parts with '-', so eng, USA and v‑a give
			// "eng-USA-v‑a". A stored choice such as "eng-USA-v‑a'b" splits on '-' into exactly
			// three parts only because voice hyphens are U+2011.
			String key = lang;
			if ((country != null) && (country.length() > 0)) key += "-" + country;
			if ((variant != null) && (variant.length() > 0)) key += "-" + variant;
			String locale = preferredVoices.get(key);
			if (locale == null)	result = synthesisProxy.loadLanguage(lang, country, restoreHyphens(variant));
			else {
				Log.v("VxTTS_TtsService", String.format(
					"Loading prefered voice %s", restoreHyphens(locale)));
				final String[] id = locale.split("-");
				result = synthesisProxy.loadLanguage(id[0], id[1], restoreHyphens(id[2]));
			    // Caps the result at what was asked for: the language alone when no country was
			    // given, and language and country when no variant was given.
			    if (country.length() == 0) result = Math.min(result, TextToSpeech.LANG_AVAILABLE);
			    else if (variant.length() == 0)
			    	result = Math.min(result, TextToSpeech.LANG_COUNTRY_AVAILABLE);
			}
		}
	    Log.v("VxTTS_TtsService",
	        String.format("onLoadLanguage(%s, %s, %s) = %d", lang, country, restoreHyphens(variant), result));
	    return result;
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the key that changed is reread; for a language key, a removed preference stores
		// null, which onLoadLanguage treats as no choice.
		if (volumeKey.equals(key)) this.volume = sharedPreferences.getFloat(volumeKey, defaultVolume);
		else if (rateKey.equals(key)) this.rate = sharedPreferences.getFloat(rateKey, defaultRate);
		else if (pitchKey.equals(key)) this.pitch = sharedPreferences.getFloat(pitchKey, defaultPitch);
		else if (logTextKey.equals(key)) this.logText = sharedPreferences.getBoolean(logTextKey, false);
		else if (languageKeys.contains(key)) {
			final String locale = sharedPreferences.getString(key, null);
			preferredVoices.put(key, locale);
		}
		// A new data path rebuilds the engine from it, as newly installed voice data does.
		else if (pathKey.equals(key)) mediaReceiver.onReceive(this,
			new Intent("android.speech.tts.engine.TTS_DATA_INSTALLED"));

	}
    @Override
    protected void onStop() {
		Log.v("VxTTS_TtsService", "onStop()");
		if(synthesisProxy != null) synthesisProxy.stop();
    }
	/**
	 * Spells the UTF-8 bytes of text in hex, each followed by a space: "Aé" gives "41 C3 A9 ".
	 */
	private static String toHexString(String text) {
		String result = "";
		Charset charset = Charset.forName("UTF-8");
		byte[] buffer = text.getBytes(charset);
		for (byte b: buffer) result += String.format("%X ", b);
		return result;
	};
	/**
	 * Synchronized on the service, like loadVoices, so a voice reload and a request never overlap.
	 * Each step runs only if the one before returned 0, or a non-negative language result; the
	 * first failure ends the request through callback.error().
	 */
	@Override
	protected synchronized void onSynthesizeText(
		SynthesisRequest request, SynthesisCallback callback) {
		if(synthesisProxy == null) reportError(callback, "engine is NULL");
		else {
		    String lang = request.getLanguage();
		    String country = request.getCountry();
		    String var = request.getVariant();
		    final int langResult = onLoadLanguage(lang, country, var);
			if (langResult < 0) reportError(callback,
				String.format("loadLanguage(%s, %s, %s) = %d",
					lang, country, var, langResult));
			else {
				int result = synthesisProxy.setVolume(Math.round(this.volume));
				if (result != 0) reportError(callback,
					String.format("setVolume(%d) = %d", Math.round(this.volume), result));
				else {
			        // Request rate and pitch are scaled by the stored percentages: a request rate
			        // of 150 with a stored rate of 80 gives round(150 * 80 / 100) = 120.
			        int speechRate=Math.round(request.getSpeechRate() * this.rate / 100f);
					result = synthesisProxy.setSpeechRate(speechRate);
					if (result != 0) reportError(callback,
						String.format("setSpeechRate(%d) = %d", speechRate, result));
					else {
						int pitch = Math.round(request.getPitch() * this.pitch / 100f);
						result = synthesisProxy.setPitch(pitch);
						if (result != 0) reportError(callback,
							String.format("setPitch(%d) = %d", pitch, result));
						else {
							String text = request.getText();
							// Empty text is sent as a single space so the engine always gets some
							// text.
							if (text.length() == 0 ) text = " ";
							if (logText) {
								Log.v("VxTTS_TtsService", text);
								Log.v("VxTTS_TtsService", TtsService.toHexString(text));
							}
							result = synthesisProxy.synthesizeText(text, callback);
							if (result != 0) reportError(callback,
								String.format("synthesize() = %X", result));
						}
					}
				}
			}
		}
	}
	/**
	 * Returns the sorted key array from the latest loadVoices; the array itself is shared, not
	 * copied.
	 */
	static synchronized String[] getVoices() {return languages;};
};
