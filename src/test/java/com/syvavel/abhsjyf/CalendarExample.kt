package com.syvavel.abhsjyf

import android.media.AudioManager
import android.view.View
import androidx.tracing.`Trace$$ExternalSyntheticApiModelOutline0` as Outline
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterView
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The example: does the engine's part and the Dart caller's. It sends each call of the file named by
 * -Dcalls (default example/calls.txt) on the plug-in's channel and prints what came back, then calls
 * each platform outline once. A line is a method name and optionally a JSON object of arguments, or
 * `!grant`, the person allowing calendar access.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarExample {
  @Test
  fun run() {
    val host = FlutterHost()
    File(System.getProperty("calls") ?: "example/calls.txt").forEachLine { raw ->
      val line = raw.trim()
      when {
        line.isEmpty() -> {}
        line == "!grant" -> { host.grant(); println("!grant") }
        else -> {
          val method = line.substringBefore(' ')
          val json = line.substringAfter(' ', "").trim()
          // Like Flutter's codec, JSONObject gives Integer for numbers that fit an Int, else Long.
          val arguments = if (json.isEmpty()) null else JSONObject(json).let { o ->
            o.keys().asSequence().associateWith { key -> o.opt(key).takeUnless { it == JSONObject.NULL } }
          }
          println("$method -> ${host.call(method, arguments)}")
        }
      }
    }
    host.detach()

    val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
    val view = FlutterView(host.application)
    println("m() -> ${Outline.m()}")
    println("m(AUDIOFOCUS_GAIN) -> ${Outline.m(AudioManager.AUDIOFOCUS_GAIN)}")
    println("m(flutterActivity) -> ${Outline.m(activity)}")
    val user = Outline.m("com.syvavel.abhsjyf", 12, 10001)
    println("m(\"com.syvavel.abhsjyf\", 12, 10001) -> ${user.packageName} pid=${user.pid} uid=${user.uid}")
    println("m_2() -> ${Outline.m_2()}")
    Outline.m(view, View.IMPORTANT_FOR_AUTOFILL_NO)
    println("m(flutterView, IMPORTANT_FOR_AUTOFILL_NO) -> importantForAutofill=${view.importantForAutofill}")
    Outline.m_3()
    println("m_3() -> nothing")
  }
}
