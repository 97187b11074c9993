/*
 * Drives CalendarPlugin through FlutterHost as Dart would, one channel call per step, and checks
 * both the Reply each call gives and the rows the provider then holds. Most tests grant calendar
 * access first; the last one checks what each kind of call answers without it.
 */
package com.syvavel.abhsjyf

import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarPluginTest {
  /**
   * A new FlutterHost per test registers a new provider with its own in-memory database, so rows
   * and ids start over each time; that is why the app calendar is expected to get id 1.
   */
  private lateinit var host: FlutterHost

  @Before
  fun attach() {
    host = FlutterHost()
  }

  /**
   * Sends addCalendarEvent for a one-hour event (endTime = start + HOUR) tagged with taskId; tests
   * read the Reply's value as the new event's id.
   */
  private fun add(taskId: String, title: String = "Review", start: Long = START) = host.call(
    "addCalendarEvent",
    mapOf("title" to title, "description" to "d", "startTime" to start, "endTime" to start + HOUR, "taskId" to taskId)
  )

  /** What the provider holds: the given columns of each row, as strings. */
  private fun rows(uri: Uri, vararg columns: String): List<List<String?>> =
    host.application.contentResolver.query(uri, arrayOf(*columns), null, null, null)!!.use { c ->
      generateSequence { if (c.moveToNext()) columns.indices.map { c.getString(it) } else null }.toList()
    }

  @Test
  fun engineLifecycle_callsReachThePluginUntilDetached() {
    assertEquals(false, host.call("checkCalendarPermission").value)
    assertTrue(host.call("syncEverything").notImplemented)
    host.detach()
    // After detach every call comes back notImplemented, as the messenger answers when no handler
    // is registered for the channel.
    assertTrue(host.call("checkCalendarPermission").notImplemented)
  }

  @Test
  fun permission_answersWhetherAccessIsGrantedNow() {
    // Answers whether access is held at that moment: false before grant, true after, with no
    // prompt in between.
    assertEquals(false, host.call("requestCalendarPermission").value)
    host.grant()
    assertEquals(true, host.call("checkCalendarPermission").value)
    assertEquals(true, host.call("requestCalendarPermission").value)
  }

  @Test
  fun isCalendarAvailable_needsAccessAndACalendar() {
    assertEquals(false, host.call("isCalendarAvailable").value)
    host.grant()
    // Access alone is not enough: this turns true only once the first add has created the app
    // calendar.
    assertEquals(false, host.call("isCalendarAvailable").value)
    add("t1")
    assertEquals(true, host.call("isCalendarAvailable").value)
  }

  @Test
  fun addCalendarEvent_answersTheIdAndSetsAReminderAtTheStart() {
    host.grant()
    val id = add("t1", "Lesson 1").value
    // The task id is stored in CUSTOM_APP_URI, and the answered id is the event row's _ID.
    assertEquals(listOf(listOf("$id", "Lesson 1", "$START", "${START + HOUR}", "t1")),
      rows(Events.CONTENT_URI, Events._ID, Events.TITLE, Events.DTSTART, Events.DTEND, Events.CUSTOM_APP_URI))
    // One reminder per event, 0 minutes before the start, as an alert.
    assertEquals(listOf(listOf("$id", "0", "${Reminders.METHOD_ALERT}")),
      rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, Reminders.MINUTES, Reminders.METHOD))
  }

  @Test
  fun addCalendarEvent_createsTheAppCalendarOnceAndReusesIt() {
    host.grant()
    add("t1")
    add("t2")
    val calendars = rows(Calendars.CONTENT_URI, Calendars._ID, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.CAL_SYNC1)
    // Two adds leave one calendar row whose CAL_SYNC1 is set, which the provider accepts only from
    // a sync adapter whose URI names the account.
    assertEquals(listOf(listOf("1", "艾宾浩斯复习助手", "LOCAL", "com.syvavel.abhsjyf")), calendars)
    assertEquals(listOf(listOf("1"), listOf("1")), rows(Events.CONTENT_URI, Events.CALENDAR_ID))
  }

  @Test
  fun updateCalendarEvent_changesTheEventsOfThatTaskId() {
    host.grant()
    add("t1", "Old")
    add("t2", "Other")
    val args = mapOf("taskId" to "t1", "title" to "New", "description" to "d", "startTime" to START + DAY, "endTime" to START + DAY + HOUR)
    // The answer counts the changed events, here only t1's row; t2 keeps its title and start.
    assertEquals(1, host.call("updateCalendarEvent", args).value)
    assertEquals(listOf(listOf("New", "${START + DAY}", "t1"), listOf("Other", "$START", "t2")),
      rows(Events.CONTENT_URI, Events.TITLE, Events.DTSTART, Events.CUSTOM_APP_URI))
  }

  @Test
  fun getCalendarEvents_answersOneTaskOrAll() {
    host.grant()
    val id = add("t1", "Lesson 1").value
    add("t2", "Lesson 2")
    val expected = mapOf("id" to id, "title" to "Lesson 1", "description" to "d", "startTime" to START, "endTime" to START + HOUR, "taskId" to "t1")
    assertEquals(listOf(expected), host.call("getCalendarEvents", mapOf("taskId" to "t1")).value)
    // An empty taskId answers every event, here in insertion order.
    assertEquals(listOf("Lesson 1", "Lesson 2"),
      (host.call("getCalendarEvents", mapOf("taskId" to "")).value as List<*>).map { (it as Map<*, *>)["title"] })
  }

  @Test
  fun removeCalendarEvent_deletesByEventIdThroughEitherMethod() {
    host.grant()
    val first = add("t1").value
    val second = add("t2").value
    // removeCalendarEvent takes an event id under the key taskId; removeCalendarEventById takes it
    // under calendarId, and removing an id already gone answers 0.
    assertEquals(1, host.call("removeCalendarEvent", mapOf("taskId" to "$first")).value)
    assertEquals(listOf(listOf("$second")), rows(Events.CONTENT_URI, Events._ID))
    assertEquals(1, host.call("removeCalendarEventById", mapOf("calendarId" to "$second")).value)
    assertEquals(0, host.call("removeCalendarEventById", mapOf("calendarId" to "$second")).value)
    assertEquals(emptyList<Any>(), rows(Events.CONTENT_URI, Events._ID))
  }

  @Test
  fun clearAllAppEvents_answersWhetherAnyWereDeleted() {
    host.grant()
    assertEquals(true, host.call("clearAllAppEvents").value)
    add("t1")
    add("t2")
    assertEquals(true, host.call("clearAllAppEvents").value)
    assertEquals(emptyList<Any>(), rows(Events.CONTENT_URI, Events._ID))
    assertEquals(false, host.call("clearAllAppEvents").value)
  }

  @Test
  fun withoutAccess_writesFailAndReadsAreEmpty() {
    // Without access, adding fails with NO_CALENDAR, while update and remove fail with
    // PERMISSION_DENIED.
    assertEquals("NO_CALENDAR", add("t1").errorCode)
    val update = mapOf("taskId" to "t1", "title" to "New", "startTime" to START, "endTime" to START + HOUR)
    assertEquals("PERMISSION_DENIED", host.call("updateCalendarEvent", update).errorCode)
    assertEquals("PERMISSION_DENIED", host.call("removeCalendarEvent", mapOf("taskId" to "1")).errorCode)
    // Reads do not fail without access: they answer an empty list.
    assertEquals(emptyList<Any>(), host.call("getCalendarEvents", mapOf("taskId" to "")).value)
  }

  private companion object {
    /**
     * Times are epoch milliseconds; HOUR is 3,600,000 and DAY is 86,400,000.
     */
    const val START = 1_798_761_600_000L
    const val HOUR = 3_600_000L
    const val DAY = 24 * HOUR
  }
}
