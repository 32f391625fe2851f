/*
 * Preference screen that, from Ice Cream Sandwich on, shows TtsPreferenceFragment in place of the
 * activity content; on older versions the screen is left empty.
 */
package calmevio.tts;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

@SuppressLint("NewApi")
public class TtsPreferenceActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getFragmentManager()
			.beginTransaction()
			.replace(android.R.id.content, new TtsPreferenceFragment())
			.commit();
	    };
	}
}
