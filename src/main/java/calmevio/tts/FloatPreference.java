/*
 * Stores the text typed into an EditTextPreference as a float: persistString parses it before
 * writing, and getPersistedString turns the stored float back into text for the edit box.
 */
package calmevio.tts;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Edits a number as text and stores it as a float, which is how TtsService reads volume, rate
 * and pitch.
 */
public class FloatPreference extends EditTextPreference {
	public FloatPreference(Context context, AttributeSet attrs) { super(context, attrs); }
	/**
	 * Only called when a value is stored, so the default is never parsed.
	 */
	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return String.valueOf(getPersistedFloat(0f));
	}
	@Override
	protected boolean persistString(String value) {
		// Text that is not a number makes Float.parseFloat throw NumberFormatException, so nothing
		// is stored.
		return persistFloat(Float.parseFloat(value));
	}
}
