/*
 * Static helpers that each wrap one Android platform constructor or call, so a caller reaches the
 * newer API through a single static method. The empty one is the exception. No state is shared and
 * no call order is needed.
 */
package androidx.tracing;

import android.app.Notification;
import android.media.AudioFocusRequest;
import android.media.session.MediaSessionManager;
import android.webkit.TracingConfig;
import android.window.OnBackInvokedDispatcher;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Notification.DecoratedMediaCustomViewStyle m() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static /* synthetic */ AudioFocusRequest.Builder m(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    /**
     * Returns the activity's own dispatcher for back-navigation callbacks. This needs a platform
     * level that provides OnBackInvokedDispatcher.
     */
    public static /* synthetic */ OnBackInvokedDispatcher m(FlutterActivity flutterActivity) {
        return flutterActivity.getOnBackInvokedDispatcher();
    }

    /**
     * Package name, pid and uid are passed to the constructor unchanged.
     */
    public static /* synthetic */ MediaSessionManager.RemoteUserInfo m(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static /* synthetic */ TracingConfig.Builder m_2() {
        return new TracingConfig.Builder();
    }

    /**
     * The mode should be one of the View IMPORTANT_FOR_AUTOFILL constants.
     */
    public static /* synthetic */ void m(FlutterView flutterView, int mode) {
        flutterView.setImportantForAutofill(mode);
    }

    /**
     * Has no body, so calling it has no effect.
     */
    public static /* synthetic */ void m_3() {
    }
}
