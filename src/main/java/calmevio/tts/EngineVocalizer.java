/*
 * Activity that ends as soon as it is created, showing no screen and setting no result.
 */
package calmevio.tts;

import android.app.Activity;
import android.os.Bundle;

public class EngineVocalizer extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
