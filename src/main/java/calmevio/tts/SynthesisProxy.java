/*
 * Java wrapper over a native speech engine: the constructor loads the named library and creates
 * the engine from a parameter string, and the other methods pass settings, language and synthesis
 * calls through to it.
 */
package calmevio.tts;

import android.speech.tts.SynthesisCallback;
import android.util.Log;

public class SynthesisProxy {
	private final native int create(String params);
	final native int destroy();
	private final native int setProperty(int key, int value);
	/**
	 * Volume, rate and pitch all go through the one native setProperty, each under its own fixed
	 * key.
	 */
	final int setVolume(int value) {return setProperty(8, value);};
	final int setSpeechRate(int value) {return setProperty(9, value);};
	final int setPitch(int value) { return setProperty(10, value); };
	final native String getAvailableLanguages();
	final native String getVoiceDetail(String voice);
	final native String[] getLanguage();
	final native int loadLanguage(String lang, String country, String variant);
	final native int isLanguageAvailable(String lang, String country, String variant);
	final native int stop();
	final native int synthesizeText(String text, SynthesisCallback callback);
	@Override
	protected void finalize() throws Throwable{
		try { destroy(); } finally { super.finalize(); }
	}
	private int data = 0;
	SynthesisProxy(final String library, final String params) {
	  try {
	    System.loadLibrary(library);
		create(params);
	  } catch (Throwable e) {
		Log.e("VxTTS_SynthesisProxy",
			String.format("Library \"%s\" failed to load.\n%s", library, e.getMessage()));
      }
	}
}
