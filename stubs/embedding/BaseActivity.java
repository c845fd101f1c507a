/* Stand-in for the Flutter embedding's activity: onCreate makes the engine and its messenger and
   calls configureFlutterEngine, which the app fills to register its channels. */
package embedding;

import android.app.Activity;
import android.os.Bundle;

import engine.EngineHolder;

public class BaseActivity extends Activity {
    public EngineHolder flutterEngine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new EngineHolder();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(EngineHolder engine) {
    }
}
