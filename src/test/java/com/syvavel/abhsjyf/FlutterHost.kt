package com.syvavel.abhsjyf

import android.Manifest
import android.app.Application
import android.provider.CalendarContract
import devicecalendar.CalendarProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Flutter engine and the Dart caller around CalendarPlugin, for the example and the tests:
 * registers the calendar provider stand-in, attaches the plug-in through a binding and sends calls
 * on the plug-in's channel.
 */
class FlutterHost {
  val application: Application = RuntimeEnvironment.getApplication()
  private val messenger = BinaryMessenger()
  private val binding = FlutterPlugin.FlutterPluginBinding(application, messenger)
  private val plugin = CalendarPlugin()

  init {
    Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
    plugin.onAttachedToEngine(binding)
  }

  /** What a person who allows calendar access does. */
  fun grant() = shadowOf(application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

  fun call(method: String, arguments: Map<String, Any?>? = null): Reply =
    Reply().also { messenger.send("com.syvavel.abhsjyf/calendar", MethodCall(method, arguments), it) }

  fun detach() = plugin.onDetachedFromEngine(binding)
}

/** What came back to Dart for one call. */
class Reply : MethodChannel.Result {
  var value: Any? = null
  var errorCode: String? = null
  private var errorMessage: String? = null
  var notImplemented = false

  override fun success(result: Any?) { value = result }

  override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
    this.errorCode = errorCode
    this.errorMessage = errorMessage
  }

  override fun notImplemented() { notImplemented = true }

  override fun toString() = when {
    notImplemented -> "notImplemented"
    errorCode != null -> "error $errorCode: $errorMessage"
    else -> value.toString()
  }
}
