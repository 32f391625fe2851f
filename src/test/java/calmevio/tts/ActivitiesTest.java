/*
 * Robolectric tests of the engine's activities. They cover TtsActivity answering the framework's
 * GET_SAMPLE_TEXT and CHECK_TTS_DATA intents and building the engine's parameter string, and
 * EngineSettings and TtsPreferenceActivity storing their settings. They also check that
 * EngineVocalizer closes at once. Several tests first point the path setting at stubs/voices
 * through SpeakExample.useVoices, so the voices and languages they expect come from that folder.
 */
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
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
	/**
	 * Only onCreate is run; the assertions show that is enough for TtsActivity to set its result
	 * and finish.
	 */
	private static Activity startTtsActivity(String action) {
		return Robolectric.buildActivity(TtsActivity.class, new Intent(action)).create().get();
	}

	@Test
	public void sampleTextIsReturned() {
		final Activity activity = startTtsActivity("android.speech.tts.engine.GET_SAMPLE_TEXT");
		assertTrue(activity.isFinishing());
		// The result code is 0 here, while the text itself comes back in the result intent's
		// sampleText extra.
		assertEquals(0, shadowOf(activity).getResultCode());
		assertEquals(activity.getString(R.string.sampleText),
			shadowOf(activity).getResultIntent().getStringExtra("sampleText"));
	}

	@Test
	public void buildParamsUsesLibraryAndDataPathSettings() {
		final Application context = RuntimeEnvironment.getApplication();
		final String library = context.getApplicationInfo().dataDir + "/lib/libttsengine.so";
		// With no stored path, the data path is calmevio/tts under external storage; the library
		// path is the app's data folder plus lib/libttsengine.so in both cases.
		assertEquals("library=" + library + " dataPath="
			+ Environment.getExternalStorageDirectory().getAbsolutePath() + "/calmevio/tts",
			TtsActivity.buildParams(context));
		// commit writes synchronously, so the next buildParams call already sees the new path.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("path", "/voices").commit();
		assertEquals("library=" + library + " dataPath=/voices", TtsActivity.buildParams(context));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void engineSettingsStoresRateAsFloatWithoutLanguages() {
		final EngineSettings settings = Robolectric.setupActivity(EngineSettings.class);
		// EngineSettings has the volume and rate settings but no languages group, unlike
		// TtsPreferenceActivity.
		assertNull(settings.findPreference("languages"));
		assertNotNull(settings.findPreference("volume"));
		((FloatPreference) settings.findPreference("rate")).setText("150");
		// The last argument is the delta, so the stored float must be exactly 150; setText went
		// through FloatPreference.persistString.
		assertEquals(150f, PreferenceManager.getDefaultSharedPreferences(settings)
			.getFloat("rate", 0f), 0f);
	}

	@Test
	public void checkTtsDataListsVoiceKeys() throws Exception {
		SpeakExample.useVoices(new File("stubs/voices"));
		Activity activity = startTtsActivity("android.speech.tts.engine.CHECK_TTS_DATA");
		assertEquals(1, shadowOf(activity).getResultCode());
		// The list is sorted, and each language and language-country key appears once even when
		// several voices share it, e.g. eng appears once for bert, anna and their variants.
		assertEquals(List.of("deu", "deu-DEU", "deu-DEU-karl", "eng", "eng-GBR", "eng-GBR-bert",
			"eng-GBR-bert'calm", "eng-USA", "eng-USA-anna", "eng-USA-anna'clear",
			"eng-USA-anna'soft\u2011voice"),
			shadowOf(activity).getResultIntent().getStringArrayListExtra("availableVoices"));
		SpeakExample.useVoices(Files.createTempDirectory("empty").toFile());
		activity = startTtsActivity("android.speech.tts.engine.CHECK_TTS_DATA");
		// An empty voice folder gives result code 0 instead of 1.
		assertEquals(0, shadowOf(activity).getResultCode());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void voiceListsDefaultByPriorityAndChoiceReachesService() {
		SpeakExample.useVoices(new File("stubs/voices"));
		final TtsService service = Robolectric.buildService(TtsService.class).create().get();
		final PreferenceFragment fragment = (PreferenceFragment) Robolectric
			.setupActivity(TtsPreferenceActivity.class).getFragmentManager()
			.findFragmentById(android.R.id.content);
		final PreferenceGroup languages = (PreferenceGroup) fragment.findPreference("languages");
		// The languages group holds 3 preferences; eng-USA-anna is a ListPreference whose values
		// are that voice's variants.
		assertEquals(3, languages.getPreferenceCount());
		final ListPreference list = (ListPreference) fragment.findPreference("eng-USA-anna");
		// With no stored choice, the list shows the default variant, soft‑voice.
		assertEquals("eng-USA-anna'soft\u2011voice", list.getValue());
		// Loading the plain voice name anna gives the list's chosen variant, reported in the third
		// element of onGetLanguage.
		service.onLoadLanguage("eng", "USA", "anna");
		assertEquals("anna'soft\u2011voice", service.onGetLanguage()[2]);
		final String clear = "eng-USA-anna'clear";
		// This mimics a user's choice the way Preference does: the value is only stored if the
		// listener accepts it.
		if (list.getOnPreferenceChangeListener().onPreferenceChange(list, clear)) list.setValue(clear);
		assertEquals("anna'clear (embedded-high)", list.getSummary());
		// The same load now gives clear, so the service reads the stored choice when it loads a
		// language.
		service.onLoadLanguage("eng", "USA", "anna");
		assertEquals("anna'clear", service.onGetLanguage()[2]);
	}

	@Test
	public void engineVocalizerFinishesAtOnce() {
		// EngineVocalizer is already finishing after onCreate.
		assertTrue(Robolectric.buildActivity(EngineVocalizer.class).create().get().isFinishing());
	}
}
