// Stand-in for the Flutter engine's activity, which no reachable registry serves: a plain Activity.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
