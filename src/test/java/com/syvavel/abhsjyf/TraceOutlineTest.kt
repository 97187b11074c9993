/*
 * Calls each outline of the tracing library once inside a Robolectric application and checks the
 * object it gives back, or the change it makes to the object passed in.
 */
package com.syvavel.abhsjyf

import android.app.Notification
import android.media.AudioManager
import android.view.View
import android.webkit.TracingConfig
import androidx.tracing.`Trace$$ExternalSyntheticApiModelOutline0` as Outline
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TraceOutlineTest {
  @Test
  fun outlines_buildOrForwardToTheirObjects() {
    assertTrue(Outline.m() is Notification.DecoratedMediaCustomViewStyle)
    val focus = Outline.m(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build()
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.focusGain)
    // setup() takes the activity through create, start and resume, so it is fully running before
    // it is passed on.
    val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
    // assertSame needs the very dispatcher instance, not merely an equal one.
    assertSame(activity.onBackInvokedDispatcher, Outline.m(activity))
    val user = Outline.m("com.syvavel.abhsjyf", 12, 10001)
    assertEquals(listOf<Any>("com.syvavel.abhsjyf", 12, 10001), listOf<Any>(user.packageName, user.pid, user.uid))
    assertTrue(Outline.m_2().build() is TracingConfig)
    val view = FlutterView(RuntimeEnvironment.getApplication())
    Outline.m(view, View.IMPORTANT_FOR_AUTOFILL_NO)
    assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, view.importantForAutofill)
    // Nothing comes back to check here; the test passes as long as the call does not throw.
    Outline.m_3()
  }
}
