/*
 * Robolectric tests of TtsService against the stub voices. Before each test, the path setting
 * points at stubs/voices and a fresh service is created. The tests then drive it through
 * SpeakExample.Client or call its language methods directly. Audio sizes are checked against
 * BYTES_PER_CHARACTER, so the tests rely on the output length following the text length and the
 * rate.
 */
package calmevio.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TtsServiceTest {
	/** 50 ms of 16-bit audio at 16 kHz: one character at rate 100. */
	private static final int BYTES_PER_CHARACTER = 1600;
	/**
	 * installedVoiceDataReachesEngine replaces this after changing the path.
	 */
	private TtsService service;

	@Before
	public void startService() {
		SpeakExample.useVoices(new File("stubs/voices"));
		service = Robolectric.buildService(TtsService.class).create().get();
	}

	@Test
	public void speechFollowsTextAndStoredRate() throws Exception {
		// The stored rate of 200 doubles the speed of a request at rate 100: 3 characters give 3 ×
		// 1600 / 2 = 2400 bytes instead of 4800.
		PreferenceManager.getDefaultSharedPreferences(service).edit().putFloat("rate", 200f).commit();
		final SpeakExample.Client client = new SpeakExample.Client(service);
		client.speak("abc", "eng", "USA", 100);
		assertTrue(client.await());
		assertEquals("success", client.end);
		assertEquals(16000, client.sampleRate);
		assertEquals(3 * BYTES_PER_CHARACTER / 2, client.audio.size());
	}

	@Test
	public void preferredVoiceWinsAndResultIsCapped() {
		// A known language, country and voice gives 2, with or without a variant; an unknown voice
		// gives 1; an unknown language gives -2.
		assertEquals(2, service.onIsLanguageAvailable("eng", "USA", "anna"));
		assertEquals(2, service.onIsLanguageAvailable("eng", "USA", "anna'soft\u2011voice"));
		assertEquals(1, service.onIsLanguageAvailable("eng", "USA", "carl"));
		assertEquals(-2, service.onIsLanguageAvailable("fra", "", ""));
		// With no stored choice, eng loads eng-GBR-bert'calm; once the eng key holds a voice, that
		// voice wins.
		assertEquals(0, service.onLoadLanguage("eng", "", ""));
		assertArrayEquals(new String[] {"eng", "GBR", "bert'calm"}, service.onGetLanguage());
		PreferenceManager.getDefaultSharedPreferences(service).edit()
			.putString("eng", "eng-USA-anna'soft\u2011voice").commit();
		assertEquals(0, service.onLoadLanguage("eng", "", ""));
		assertArrayEquals(new String[] {"eng", "USA", "anna'soft\u2011voice"}, service.onGetLanguage());
	}

	@Test
	public void stopEndsSynthesisEarly() throws Exception {
		final SpeakExample.Client client = new SpeakExample.Client(service);
		client.stopAtFirstAudio = true;
		client.speak("a long text to stop", "eng", "USA", 100);
		assertTrue(client.await());
		assertEquals("stop", client.end);
		// Stop is sent in the first audio callback, so at most one character's audio arrives.
		assertTrue(client.audio.size() <= BYTES_PER_CHARACTER);
	}

	@Test
	public void changedDataPathReachesEngine() throws Exception {
		final File folder = Files.createTempDirectory("voices").toFile();
		// An empty file named as a voice key is enough for it to be listed.
		new File(folder, "fra-FRA-luc").createNewFile();
		SpeakExample.useVoices(folder);
		// getVoices is static and reads the path setting when called, so no new service is needed.
		assertArrayEquals(new String[] {"fra", "fra-FRA", "fra-FRA-luc"}, TtsService.getVoices());
	}

	@Test
	public void installedVoiceDataReachesEngine() throws Exception {
		final File folder = Files.createTempDirectory("voices").toFile();
		SpeakExample.useVoices(folder);
		// The service is created again while the folder is empty; each voice is added later and
		// announced by broadcast, and idling the main looper delivers the broadcast before the
		// check.
		service = Robolectric.buildService(TtsService.class).create().get();
		new File(folder, "fra-FRA-luc").createNewFile();
		service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(folder)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(List.of(TtsService.getVoices()).contains("fra-FRA-luc"));
		new File(folder, "ita-ITA-gio").createNewFile();
		service.sendBroadcast(new Intent("android.speech.tts.engine.TTS_DATA_INSTALLED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(List.of(TtsService.getVoices()).contains("ita-ITA-gio"));
	}

	@Test
	public void missingLanguageAndRateOutOfRangeEndInError() throws Exception {
		final SpeakExample.Client client = new SpeakExample.Client(service);
		// The first request fails to load its language and the second has an out-of-range rate;
		// both only log errors, so only c yields audio, 1600 bytes.
		client.speak("a", "fra", "FRA", 100);
		client.speak("b", "eng", "USA", 500);
		client.speak("c", "eng", "USA", 100);
		assertTrue(client.await());
		assertEquals(BYTES_PER_CHARACTER, client.audio.size());
		final List<String> errors = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VxTTS_TtsService"))
			if (item.type == Log.ERROR) errors.add(item.msg);
		assertEquals(List.of("loadLanguage(fra, FRA, ) = -2", "setSpeechRate(500) = -1"), errors);
	}
}
