/*
 * Client acts as the framework's TextToSpeech client. It wraps TtsService's binder in the
 * ITextToSpeechService interface and registers itself as the callback under its own caller token.
 * It then waits on a latch until an utterance ends. The speak test takes the voice folder, text,
 * language and country from system properties with defaults, and passes rate 100. It prints either
 * the sample rate and the audio size or the errors TtsService logged.
 */
package calmevio.tts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.speech.tts.ITextToSpeechCallback;
import android.speech.tts.ITextToSpeechService;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start, with Robolectric as Android's host: checks the voice data, then binds
 * TtsService and speaks the text as the framework does. See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakExample {
	/** The framework's client of one caller: records the audio and how an utterance ended. */
	static class Client extends ITextToSpeechCallback.Stub {
		/**
		 * This token identifies the client to the service; setCallback, speak and stop all pass
		 * it, so callbacks come back to this object.
		 */
		final IBinder caller = new Binder();
		final ITextToSpeechService tts;
		/**
		 * The first of onSuccess, onStop or onError releases await; a later end only overwrites
		 * end, since the count stays at zero.
		 */
		final CountDownLatch ended = new CountDownLatch(1);
		final ByteArrayOutputStream audio = new ByteArrayOutputStream();
		/**
		 * When set, the first audio chunk triggers stop, which TtsServiceTest uses to check that
		 * synthesis ends early.
		 */
		boolean stopAtFirstAudio;
		int sampleRate;
		String end;

		Client(TtsService service) throws RemoteException {
			tts = ITextToSpeechService.Stub.asInterface(
				service.onBind(new Intent("android.intent.action.TTS_SERVICE")));
			tts.setCallback(caller, this);
		}
		/** Queues the text; language, country and rate go in the request's params. */
		void speak(String text, String language, String country, int rate) throws RemoteException {
			final Bundle params = new Bundle();
			params.putString("language", language);
			params.putString("country", country);
			params.putInt("rate", rate);
			// The text also serves as the utterance id passed back to the callbacks.
			tts.speak(caller, text, 1, params, text);
		}
		/**
		 * Returns false if no end arrives within ten seconds.
		 */
		boolean await() throws InterruptedException { return ended.await(10, TimeUnit.SECONDS); }
		private void end(String how) { end = how; ended.countDown(); }
		@Override public void onStart(String id) { }
		@Override public void onSuccess(String id) { end("success"); }
		@Override public void onStop(String id, boolean started) { end("stop"); }
		@Override public void onError(String id, int code) { end("error " + code); }
		/**
		 * Only the sample rate is kept; format and channels are ignored.
		 */
		@Override public void onBeginSynthesis(String id, int rate, int format, int channels) {
			sampleRate = rate;
		}
		@Override public void onAudioAvailable(String id, byte[] bytes) throws RemoteException {
			audio.write(bytes, 0, bytes.length);
			if (stopAtFirstAudio) tts.stop(caller);
		}
		@Override public void onRangeStart(String id, int start, int end, int frame) { }
	}

	/** Points the data path setting at a folder of voice files. */
	static void useVoices(File folder) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("path", folder.getAbsolutePath()).commit();
	}

	@Test
	public void speak() throws Exception {
		// The voices system property overrides the stub folder, so real voice data can be tried
		// without changing code.
		useVoices(new File(System.getProperty("voices", "stubs/voices")));
		final Activity check = Robolectric.buildActivity(TtsActivity.class,
			new Intent("android.speech.tts.engine.CHECK_TTS_DATA")).create().get();
		System.out.println("Voices: "
			+ shadowOf(check).getResultIntent().getStringArrayListExtra("availableVoices"));
		final Client client = new Client(Robolectric.buildService(TtsService.class).create().get());
		client.speak(System.getProperty("text", "Hello world"), System.getProperty("language", "eng"),
			System.getProperty("country", "USA"), 100);
		// On timeout, the service's error log lines show why no end arrived.
		if (client.await()) System.out.printf("Sample rate %d Hz, %d bytes of audio (%s)%n",
			client.sampleRate, client.audio.size(), client.end);
		else for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VxTTS_TtsService"))
			if (item.type == Log.ERROR) System.out.println("Error: " + item.msg);
	}
}
