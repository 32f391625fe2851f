package calmevio.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
	private static Activity startTtsActivity(String action) {
		return Robolectric.buildActivity(TtsActivity.class, new Intent(action)).create().get();
	}

	@Test
	public void sampleTextIsReturned() {
		final Activity activity = startTtsActivity("android.speech.tts.engine.GET_SAMPLE_TEXT");
		assertTrue(activity.isFinishing());
		assertEquals(0, shadowOf(activity).getResultCode());
		assertEquals(activity.getString(R.string.sampleText),
			shadowOf(activity).getResultIntent().getStringExtra("sampleText"));
	}

	@Test
	public void buildParamsUsesLibraryAndDataPathSettings() {
		final Application context = RuntimeEnvironment.getApplication();
		final String library = context.getApplicationInfo().dataDir + "/lib/libttsengine.so";
		assertEquals("library=" + library + " dataPath="
			+ Environment.getExternalStorageDirectory().getAbsolutePath() + "/calmevio/tts",
			TtsActivity.buildParams(context));
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("path", "/voices").commit();
		assertEquals("library=" + library + " dataPath=/voices", TtsActivity.buildParams(context));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void engineSettingsStoresRateAsFloatWithoutLanguages() {
		final EngineSettings settings = Robolectric.setupActivity(EngineSettings.class);
		assertNull(settings.findPreference("languages"));
		assertNotNull(settings.findPreference("volume"));
		((FloatPreference) settings.findPreference("rate")).setText("150");
		assertEquals(150f, PreferenceManager.getDefaultSharedPreferences(settings)
			.getFloat("rate", 0f), 0f);
	}

	@Test
	public void engineVocalizerFinishesAtOnce() {
		assertTrue(Robolectric.buildActivity(EngineVocalizer.class).create().get().isFinishing());
	}
}
