/*
 * Rebuilds the TTS service's native engine when external storage is mounted or voice data is
 * reported installed, rereading the data path from preferences and reloading the voice list.
 */
package calmevio.tts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

class MediaMountedReceiver extends BroadcastReceiver {
    final TtsService service;
    MediaMountedReceiver(TtsService ttsService) { service = ttsService; }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ((action.equalsIgnoreCase("android.intent.action.MEDIA_MOUNTED"))
            || (action.equalsIgnoreCase("android.speech.tts.engine.TTS_DATA_INSTALLED"))) {
            // The old engine is destroyed before a new one replaces it; a stored path wins over
            // the external-storage default.
            if (service.synthesisProxy != null) service.synthesisProxy.destroy();
            final String defaultPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + service.getString(R.string.path_value);
            service.dataPath = service.preferences.getString(service.pathKey, defaultPath);
            service.initSynthesisProxy();
        };
    }
}
