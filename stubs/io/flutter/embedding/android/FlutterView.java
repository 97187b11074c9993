// Stand-in for the Flutter engine's view, which no reachable registry serves: a plain view made
// from a Context, drawing nothing.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
    }
}
