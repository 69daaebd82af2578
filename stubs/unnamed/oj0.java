// Stand-in for the Flutter embedding: the FlutterActivity.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.a;

public class oj0 extends Activity {

    /** The engine handed to b, through which the Dart side reaches the messenger. */
    public a e;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub hands b a bare engine at once, unlike FlutterActivity, which attaches a
        // running engine first.
        b(new a());
    }

    /** configureFlutterEngine: subclasses register their channels here. */
    public void b(a flutterEngine) {
        e = flutterEngine;
    }
}
