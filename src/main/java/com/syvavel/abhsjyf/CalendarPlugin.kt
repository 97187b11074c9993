/*
 * Connects a Flutter method channel to the Android calendar provider, so Dart code can check
 * calendar access and create, update, list and delete events. onAttachedToEngine must run first:
 * it sets the two lateinit fields that every provider query reads. onMethodCall reads the
 * arguments, using empty strings or 0 when one is missing, and passes the Result to a helper that
 * answers with success or an error code. To create an event, getDefaultCalendarId chooses a
 * calendar: a local calendar under a fixed account name, which it creates through a sync-adapter
 * insert if absent, or else a visible calendar; isCalendarWritable then has to approve it. Each
 * event is tagged with the package name in CUSTOM_APP_PACKAGE and the task id in CUSTOM_APP_URI,
 * and update, listing and clearing find events again through these tags.
 */
package com.syvavel.abhsjyf

import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.TimeZone

/**
 * 艾宾浩斯复习助手 - 日历集成插件
 * 
 * 主要功能：
 * 1. 日历权限管理 - 检查和请求日历相关权限
 * 2. 日历可用性检查 - 确保设备具有可用的日历账户
 * 3. 事件CRUD操作 - 创建、读取、更新、删除日历事件
 * 4. 应用专用日历 - 自动创建和管理专用日历空间
 * 5. 默认日历选择 - 智能选择可用的日历进行操作
 * 
 * 设计特点：
 * 1. 多层降级策略 - 应用专用日历 → 新建应用专用日历 → 其他可用日历 → 错误处理
 * 2. 账户类型识别 - 区分本地、Google、Android等不同类型的日历账户
 * 3. 事件标识管理 - 使用taskId作为事件唯一标识，便于关联复习计划
 * 4. 调试友好 - 详细的中文日志输出，便于问题诊断
 * 5. 权限安全 - 完整的权限检查和异常处理机制
 */
class CalendarPlugin: FlutterPlugin, MethodCallHandler {
  /// Flutter方法通道，用于与Dart端通信
  private lateinit var channel : MethodChannel
  /// 应用上下文，用于访问内容解析器和系统服务
  private lateinit var context: Context

  companion object {
    /// 日志标签，用于Android Logcat过滤
    private const val TAG = "CalendarPlugin"
  }

  /**
   * 插件附加到Flutter引擎时调用
   * 初始化方法通道并绑定处理器
   * 
   * @param flutterPluginBinding Flutter插件绑定信息，包含状态和回调
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The channel name must match the one the Dart side opens, because calls sent on any other
    // name never reach onMethodCall.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.syvavel.abhsjyf/calendar")
    channel.setMethodCallHandler(this)
    // Every helper reaches the provider through this context, so it must be set before any handled
    // call uses it; reading an unset lateinit property throws.
    context = flutterPluginBinding.applicationContext
  }

  /**
   * 处理来自Dart端的方法调用请求
   * 执行相应的日历操作并返回结果
   * 
   * @param call 方法调用信息，包含方法名和参数
   * @param result 结果回调，用于向Dart端返回结果或错误
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.d(TAG, "=== 收到方法调用: ${call.method} ===")
    Log.d(TAG, "参数: ${call.arguments}")
    
    // Each branch passes the Result to exactly one place: it either answers directly or hands the
    // Result to a single helper. Unknown names fall through to notImplemented.
    when (call.method) {
      "requestCalendarPermission" -> {
        // 请求日历权限 - 直接调用权限检查方法
        Log.d(TAG, "请求日历权限...")
        // True only means a Calendars query returned a cursor. Write access is never tried here,
        // so true does not show that events can be inserted.
        val hasPermission = requestCalendarPermission()
        Log.d(TAG, "权限请求结果: $hasPermission")
        result.success(hasPermission)
      }
      "checkCalendarPermission" -> {
        // 检查日历权限状态 - 通过尝试访问日历数据来判断
        Log.d(TAG, "检查日历权限...")
        val hasPermission = checkCalendarPermission()
        Log.d(TAG, "权限检查结果: $hasPermission")
        result.success(hasPermission)
      }
      "isCalendarAvailable" -> {
        // 检查日历是否可用 - 验证设备是否具有可用的日历账户
        Log.d(TAG, "检查日历是否可用...")
        // Stricter than the permission check: it also needs at least one calendar row, so a device
        // with readable but empty calendars answers false.
        val available = isCalendarAvailable()
        Log.d(TAG, "日历可用性检查结果: $available")
        result.success(available)
      }
      "addCalendarEvent" -> {
        // 添加日历事件 - 从Dart端传递的参数中解析事件信息
        val title = call.argument<String>("title") ?: ""
        val description = call.argument<String>("description") ?: ""
        // Missing numbers become 0L rather than an error, so an event sent without times would be
        // stored with DTSTART and DTEND both at epoch millisecond 0.
        val startTime = call.argument<Long>("startTime") ?: 0L
        val endTime = call.argument<Long>("endTime") ?: 0L
        val taskId = call.argument<String>("taskId") ?: ""
        
        Log.d(TAG, "添加日历事件 - 标题: $title, 任务ID: $taskId, 开始时间: $startTime, 结束时间: $endTime")
        // The helper, not this branch, answers the result. On success it sends the new event's row
        // id as a Long, which is the value removeCalendarEvent later matches.
        addCalendarEvent(title, description, startTime, endTime, taskId, result)
      }
      "removeCalendarEvent" -> {
        // 删除日历事件 - 以传入的taskId作为事件ID删除日历事件
        val eventId = call.argument<String>("taskId") ?: ""
        
        // removeCalendarEvent compares this string with Events._ID, so an empty or non-numeric
        // value matches no row and answers 0 instead of an error.
        Log.d(TAG, "删除日历事件 - 任务ID: $eventId")
        removeCalendarEvent(eventId, result)
      }
      "updateCalendarEvent" -> {
        // 更新日历事件 - 根据任务ID更新事件信息
        val taskId = call.argument<String>("taskId") ?: ""
        val title = call.argument<String>("title") ?: ""
        val description = call.argument<String>("description") ?: ""
        val startTime = call.argument<Long>("startTime") ?: 0L
        val endTime = call.argument<Long>("endTime") ?: 0L
        
        Log.d(TAG, "更新日历事件 - 任务ID: $taskId, 标题: $title")
        // The helper finds events through CUSTOM_APP_URI. It overwrites title, description and
        // both times even when they arrived missing and were replaced by empty strings or 0.
        updateCalendarEvent(taskId, title, description, startTime, endTime, result)
      }
      "getCalendarEvents" -> {
        // 获取日历事件 - 根据任务ID查询相关事件
        val taskId = call.argument<String>("taskId") ?: ""
        
        Log.d(TAG, "获取日历事件 - 任务ID: $taskId")
        // An empty taskId does not filter by task. It lists every app-tagged event in the app
        // calendar.
        getCalendarEvents(taskId, result)
      }
      "clearAllAppEvents" -> {
        // 清理所有应用事件 - 删除应用专用日历中的所有事件
        Log.d(TAG, "清理所有应用事件...")
        // Answers a Boolean that reports whether rows were deleted, not a count.
        clearAllAppEvents(result)
      }
      "removeCalendarEventById" -> {
        // 根据事件ID删除日历事件
        val eventId = call.argument<String>("calendarId") ?: ""
        
        Log.d(TAG, "删除日历事件 - 日历ID: $eventId")
        // Same helper as the removeCalendarEvent branch. Only the argument key differs, and the
        // value is still matched against the event row id.
        removeCalendarEvent(eventId, result)
      }
      else -> {
        Log.w(TAG, "未知方法: ${call.method}")
        // On the Dart side this becomes a MissingPluginException for the caller.
        result.notImplemented()
      }
    }
  }

  /**
   * 检查日历功能是否可用
   * 通过实际的权限检查和查询来判断，确保方法的准确性
   * 
   * @return true表示日历可用，false表示不可用
   */
  private fun isCalendarAvailable(): Boolean {
    Log.d(TAG, "=== 开始检查日历可用性 ===")
    
    return try {
      // 首先检查权限
      Log.d(TAG, "步骤1: 检查权限...")
      // A return inside try still leaves the function with false. When this check passes, the
      // Calendars table is queried a second time just below.
      if (!checkCalendarPermission()) {
        Log.w(TAG, "权限检查失败，日历不可用")
        return false
      }
      
      Log.d(TAG, "权限检查通过")
      
      // 尝试查询日历账户
      Log.d(TAG, "步骤2: 查询日历账户...")
      val contentResolver = context.contentResolver
      // A null projection fetches all columns, but only the row count is used.
      val cursor = contentResolver.query(
        CalendarContract.Calendars.CONTENT_URI,
        null,
        null,
        null,
        null
      )
      
      // A non-null cursor with zero rows means access works but no calendar exists, so the result
      // is false even though the permission check passed.
      val available = cursor != null && cursor.count > 0
      Log.d(TAG, "日历账户查询结果: cursor=${cursor}, count=${cursor?.count}, available=$available")
      cursor?.close()
      
      Log.d(TAG, "=== 日历可用性检查完成: $available ===")
      available
    } catch (e: SecurityException) {
      Log.e(TAG, "权限不足异常: ${e.message}")
      false
    } catch (e: Exception) {
      Log.e(TAG, "检查日历可用性异常: ${e.message}")
      false
    }
  }

  /**
   * 检查日历相关权限状态
   * 通过尝试访问日历数据来判断权限是否已授予
   * 
   * @return true表示权限已授予，false表示未授予
   */
  private fun checkCalendarPermission(): Boolean {
    Log.d(TAG, "=== 开始检查日历权限 ===")
    
    return try {
      // 尝试查询日历账户，如果权限不足会抛出SecurityException
      val contentResolver = context.contentResolver
      val uri = CalendarContract.Calendars.CONTENT_URI
      Log.d(TAG, "查询日历URI: $uri")
      
      val cursor = contentResolver.query(
        uri,
        null,
        null,
        null,
        null
      )
      
      // Any non-null cursor counts, including one with zero rows; a null cursor is read as no
      // permission.
      val hasPermission = cursor != null
      Log.d(TAG, "权限检查结果: cursor=${cursor}, hasPermission=$hasPermission")
      cursor?.close()
      Log.d(TAG, "=== 日历权限检查完成: $hasPermission ===")
      hasPermission
    } catch (e: SecurityException) {
      Log.e(TAG, "权限不足异常: ${e.message}")
      false
    } catch (e: Exception) {
      Log.e(TAG, "检查权限异常: ${e.message}")
      false
    }
  }

  /**
   * 请求日历相关权限
   * 注意：实际权限请求需要在Activity中处理，这里只是检查权限状态
   * 
   * @return true表示权限已授予，false表示权限被拒绝
   */
  private fun requestCalendarPermission(): Boolean {
    Log.d(TAG, "=== 开始请求日历权限 ===")
    
    // 注意：实际权限请求需要在Activity中处理
    // 这里只是检查当前权限状态
    val hasPermission = checkCalendarPermission()
    Log.d(TAG, "=== 权限请求完成: $hasPermission ===")
    return hasPermission
  }

  /**
   * 添加日历事件
   * 支持多层降级策略：应用专用日历 → 新建应用专用日历 → 其他可用日历 → 错误处理
   * 
   * @param title 事件标题
   * @param description 事件描述
   * @param startTime 开始时间（毫秒时间戳）
   * @param endTime 结束时间（毫秒时间戳）
   * @param taskId 关联的任务ID，用于事件管理和查询
   * @param result 结果回调，返回事件ID或错误信息
   */
  private fun addCalendarEvent(
    title: String,
    description: String,
    startTime: Long,
    endTime: Long,
    taskId: String,
    result: Result
  ) {
    Log.d(TAG, "=== 开始添加日历事件 ===")
    Log.d(TAG, "事件详情 - 标题: $title, 描述: $description, 任务ID: $taskId")
    Log.d(TAG, "时间详情 - 开始: $startTime, 结束: $endTime")
    
    try {
      val contentResolver = context.contentResolver
      
      // 获取默认日历ID - 使用多层降级策略确保找到可用的日历
      Log.d(TAG, "步骤1: 获取默认日历ID...")
      // This call can create the app calendar as a side effect. On a device without one, a
      // Calendars row is written even if the event insert below fails.
      val calendarId = getDefaultCalendarId()
      Log.d(TAG, "获取到的日历ID: $calendarId")
      
      // -1 is the not-found value shared by every calendar lookup helper in this class.
      if (calendarId == -1L) {
        Log.e(TAG, "没有可用的日历")
        result.error("NO_CALENDAR", "No writable calendar available. Please check if you have a local calendar account.", null)
        return
      }
      
      // 关键检查：确保选中的日历是可写入的本地日历
      if (!isCalendarWritable(calendarId)) {
        // Reached when the chosen calendar has a com.google account type, has no matching row, or
        // the account query threw. This means the Google fallback from getFirstAvailableCalendarId
        // always ends here with CALENDAR_NOT_WRITABLE.
        Log.e(TAG, "选中的日历不可写入")
        result.error("CALENDAR_NOT_WRITABLE", "Selected calendar is not writable. Please use a local calendar account.", null)
        return
      }
      
      // 构建事件数据 - 包含所有必要的字段
      Log.d(TAG, "步骤2: 构建事件数据...")
      val values = ContentValues().apply {
        put(CalendarContract.Events.CALENDAR_ID, calendarId)
        put(CalendarContract.Events.TITLE, title)
        put(CalendarContract.Events.DESCRIPTION, description)
        put(CalendarContract.Events.DTSTART, startTime)
        put(CalendarContract.Events.DTEND, endTime)
        // The provider needs a time zone for events that are not all-day. DTSTART and DTEND stay
        // UTC millisecond instants, and the zone only tells calendar apps how to show them.
        put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id) // 设置时区
        // HAS_ALARM is set before any reminder exists; the reminder row is inserted in step 4
        // below.
        put(CalendarContract.Events.HAS_ALARM, 1) // 启用提醒功能
        put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED)
        // 添加自定义字段用于标识事件来源和关联任务
        put(CalendarContract.Events.CUSTOM_APP_PACKAGE, "com.syvavel.abhsjyf") // 标识事件来源
        // getCalendarEvents and clearAllAppEvents filter on these two tags, and
        // updateCalendarEvent matches on CUSTOM_APP_URI alone. An empty taskId is stored as an
        // empty string.
        put(CalendarContract.Events.CUSTOM_APP_URI, taskId) // 存储关联的任务ID
      }
      Log.d(TAG, "事件数据构建完成: $values")

      // 插入事件到日历 - 使用ContentResolver插入新事件
      Log.d(TAG, "步骤3: 插入事件到日历...")
      val uri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
      Log.d(TAG, "插入结果URI: $uri")
      
      if (uri != null) {
        // The last path segment of the returned URI is the new row id; for example, .../events/42
        // gives 42. A non-numeric segment gives null and the INSERT_FAILED branch, even though the
        // event row already exists.
        val eventId = uri.lastPathSegment?.toLongOrNull()
        Log.d(TAG, "解析事件ID: $eventId")
        
        if (eventId != null) {
          // 添加事件提醒 - 在事件开始时提醒
          Log.d(TAG, "步骤4: 添加事件提醒...")
          // Reminder failures are caught inside addEventReminder, so the event id is returned even
          // if no reminder row was written. 0 minutes asks for the alert at the start time.
          addEventReminder(eventId, 0)
          Log.d(TAG, "=== 日历事件添加成功，事件ID: $eventId ===")
          result.success(eventId)
        } else {
          Log.e(TAG, "无法解析事件ID")
          result.error("INSERT_FAILED", "Failed to get event ID", null)
        }
      } else {
        Log.e(TAG, "事件插入失败")
        result.error("INSERT_FAILED", "Failed to insert event", null)
      }
    } catch (e: SecurityException) {
      Log.e(TAG, "权限被拒绝异常: ${e.message}")
      result.error("PERMISSION_DENIED", "Calendar permission denied", e.message)
    } catch (e: Exception) {
      Log.e(TAG, "添加日历事件异常: ${e.message}")
      result.error("UNKNOWN_ERROR", "Unknown error occurred", e.message)
    }
  }

  /**
   * 删除日历事件
   * 以传入的值作为事件ID（_id）查找并删除对应的日历事件
   * 
   * @param eventId 事件ID，用于查找要删除的事件
   * @param result 结果回调，返回删除的事件数量
   */
  private fun removeCalendarEvent(eventId: String, result: Result) {
    Log.d(TAG, "=== 开始删除日历事件 ===")
    Log.d(TAG, "要删除的任务ID: $eventId")
    
    try {
      val contentResolver = context.contentResolver
      
      // 根据事件ID删除 - 构建查询条件
      val selection = "${CalendarContract.Events._ID} = ?"
      // The id is passed as a bound argument, so it is compared as a value and never becomes part
      // of the SQL text.
      val selectionArgs = arrayOf(eventId)
      
      Log.d(TAG, "查询条件: $selection")
      Log.d(TAG, "查询参数: ${selectionArgs.contentToString()}")
      
      // 先查询要删除的事件
      val cursor = contentResolver.query(
        CalendarContract.Events.CONTENT_URI,
        arrayOf(CalendarContract.Events._ID),
        selection,
        selectionArgs,
        null
      )
      
      var deletedCount = 0
      // Ids are queried first and each row is deleted through its own URI, so deletedCount counts
      // successful per-row deletes. Because _ID is unique, it is at most 1.
      cursor?.use {
        Log.d(TAG, "找到 ${it.count} 个匹配的事件")
        while (it.moveToNext()) {
          val rowId = it.getLong(0)
          Log.d(TAG, "准备删除事件ID: $rowId")
          val deleteUri = CalendarContract.Events.CONTENT_URI.buildUpon()
            .appendPath(rowId.toString())
            .build()
          val deletedRows = contentResolver.delete(deleteUri, null, null)
          Log.d(TAG, "删除结果: $deletedRows")
          if (deletedRows > 0) {
            deletedCount++
          }
        }
      }
      
      Log.d(TAG, "=== 删除完成，共删除 $deletedCount 个事件 ===")
      // Answers 0, not an error, when nothing matched or the query returned a null cursor.
      result.success(deletedCount)
    } catch (e: SecurityException) {
      Log.e(TAG, "权限被拒绝异常: ${e.message}")
      result.error("PERMISSION_DENIED", "Calendar permission denied", e.message)
    } catch (e: Exception) {
      Log.e(TAG, "删除日历事件异常: ${e.message}")
      result.error("UNKNOWN_ERROR", "Unknown error occurred", e.message)
    }
  }

  /**
   * 更新日历事件
   * 根据任务ID更新对应的日历事件信息
   * 
   * @param taskId 任务ID，用于查找要更新的事件
   * @param title 新的事件标题
   * @param description 新的事件描述
   * @param startTime 新的开始时间（毫秒时间戳）
   * @param endTime 新的结束时间（毫秒时间戳）
   * @param result 结果回调，返回更新的事件数量
   */
  private fun updateCalendarEvent(
    taskId: String,
    title: String,
    description: String,
    startTime: Long,
    endTime: Long,
    result: Result
  ) {
    Log.d(TAG, "=== 开始更新日历事件 ===")
    Log.d(TAG, "事件详情 - 任务ID: $taskId, 标题: $title")
    Log.d(TAG, "时间详情 - 开始: $startTime, 结束: $endTime")
    
    try {
      val contentResolver = context.contentResolver
      
      // 根据自定义字段查找要更新的事件
      val selection = "${CalendarContract.Events.CUSTOM_APP_URI} = ? "
      // The selection has no CALENDAR_ID or CUSTOM_APP_PACKAGE clause, so every event in any
      // calendar whose CUSTOM_APP_URI equals taskId is updated. An empty taskId matches events
      // stored with an empty tag.
      val selectionArgs = arrayOf(taskId)
      
      Log.d(TAG, "查询条件: $selection")
      Log.d(TAG, "查询参数: ${selectionArgs.contentToString()}")
      
      // CALENDAR_ID, HAS_ALARM, STATUS and the tag columns are left out, so they keep the values
      // written at insert time.
      val values = ContentValues().apply {
        put(CalendarContract.Events.TITLE, title)
        put(CalendarContract.Events.DESCRIPTION, description)
        put(CalendarContract.Events.DTSTART, startTime)
        put(CalendarContract.Events.DTEND, endTime)
        // The time zone is rewritten with the device's current default zone, which may differ from
        // the zone stored at insert time.
        put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
      }
      
      Log.d(TAG, "更新数据: $values")
      
      // Returns the number of rows changed. When nothing matches, 0 is answered as a success, not
      // an error.
      val updatedCount = contentResolver.update(
        CalendarContract.Events.CONTENT_URI,
        values,
        selection,
        selectionArgs
      )
      
      Log.d(TAG, "=== 更新完成，共更新 $updatedCount 个事件 ===")
      result.success(updatedCount)
    } catch (e: SecurityException) {
      Log.e(TAG, "权限被拒绝异常: ${e.message}")
      result.error("PERMISSION_DENIED", "Calendar permission denied", e.message)
    } catch (e: Exception) {
      Log.e(TAG, "更新日历事件异常: ${e.message}")
      result.error("UNKNOWN_ERROR", "Unknown error occurred", e.message)
    }
  }

  /**
   * 获取日历事件
   * 查询应用专用日历中的事件，支持按任务ID过滤
   * 
   * @param taskId 任务ID，用于过滤特定任务的事件（空字符串表示查询所有）
   * @param result 结果回调，返回事件列表
   */
  private fun getCalendarEvents(taskId: String, result: Result) {
    Log.d(TAG, "=== 开始获取日历事件 ===")
    Log.d(TAG, "查询任务ID: $taskId")
    
    try {
      val contentResolver = context.contentResolver
      
      // 首先尝试获取应用专用日历的事件
      val appCalendarId = getAppCalendarId()
      if (appCalendarId == -1L) {
        Log.d(TAG, "没有应用专用日历，返回空列表")
        result.success(emptyList<Map<String, Any?>>())
        return
      }
      
      // 构建查询条件：只查询应用专用日历中的事件
      val selection = if (taskId.isEmpty()) {
        "${CalendarContract.Events.CALENDAR_ID} = ? AND ${CalendarContract.Events.CUSTOM_APP_PACKAGE} = ?"
      } else {
        "${CalendarContract.Events.CALENDAR_ID} = ? AND ${CalendarContract.Events.CUSTOM_APP_URI} = ? AND ${CalendarContract.Events.CUSTOM_APP_PACKAGE} = ?"
      }
      
      // The order of the arguments must follow the placeholders: calendar id, then taskId when one
      // is given, then the package name.
      val selectionArgs = if (taskId.isEmpty()) {
        arrayOf(appCalendarId.toString(), "com.syvavel.abhsjyf")
      } else {
        arrayOf(appCalendarId.toString(), taskId, "com.syvavel.abhsjyf")
      }
      
      Log.d(TAG, "查询条件: $selection")
      Log.d(TAG, "查询参数: ${selectionArgs.contentToString()}")
      
      // The order of this projection sets the column indexes read below: 0 is _ID and 5 is
      // CUSTOM_APP_URI.
      val cursor = contentResolver.query(
        CalendarContract.Events.CONTENT_URI,
        arrayOf(
          CalendarContract.Events._ID,
          CalendarContract.Events.TITLE,
          CalendarContract.Events.DESCRIPTION,
          CalendarContract.Events.DTSTART,
          CalendarContract.Events.DTEND,
          CalendarContract.Events.CUSTOM_APP_URI
        ),
        selection,
        selectionArgs,
        null
      )
      
      val events = mutableListOf<Map<String, Any?>>()
      cursor?.use {
        Log.d(TAG, "找到 ${it.count} 个事件")
        while (it.moveToNext()) {
          // getString returns null for empty columns such as description, so the map values are
          // typed Any? and nulls reach Dart as they are.
          val event = mapOf(
            "id" to it.getLong(0),
            "title" to it.getString(1),
            "description" to it.getString(2),
            "startTime" to it.getLong(3),
            "endTime" to it.getLong(4),
            "taskId" to it.getString(5)
          )
          events.add(event)
          Log.d(TAG, "事件: ${event["title"]} (ID: ${event["id"]})")
        }
      }
      
      Log.d(TAG, "=== 获取完成，共找到 ${events.size} 个事件 ===")
      result.success(events)
    } catch (e: SecurityException) {
      Log.e(TAG, "权限被拒绝异常: ${e.message}")
      result.error("PERMISSION_DENIED", "Calendar permission denied", e.message)
    } catch (e: Exception) {
      Log.e(TAG, "获取日历事件异常: ${e.message}")
      result.error("UNKNOWN_ERROR", "Unknown error occurred", e.message)
    }
  }

  /**
   * 清理所有应用事件
   * 删除应用专用日历中的所有事件
   * 
   * @param result 结果回调，返回清理是否成功
   */
  private fun clearAllAppEvents(result: Result) {
    Log.d(TAG, "=== 开始清理所有应用事件 ===")
    
    try {
      val contentResolver = context.contentResolver
      
      // 获取应用专用日历ID
      val appCalendarId = getAppCalendarId()
      // A missing app calendar answers true, meaning there was nothing to clear.
      if (appCalendarId == -1L) {
        Log.d(TAG, "没有应用专用日历，无需清理")
        result.success(true)
        return
      }
      
      // 删除应用专用日历中的所有事件
      val selection = "${CalendarContract.Events.CALENDAR_ID} = ? AND ${CalendarContract.Events.CUSTOM_APP_PACKAGE} = ?"
      // One delete call with a selection, unlike removeCalendarEvent, which deletes row by row
      // through per-id URIs.
      val selectionArgs = arrayOf(appCalendarId.toString(), "com.syvavel.abhsjyf")
      
      Log.d(TAG, "清理条件: $selection")
      Log.d(TAG, "清理参数: ${selectionArgs.contentToString()}")
      
      val deletedRows = contentResolver.delete(
        CalendarContract.Events.CONTENT_URI,
        selection,
        selectionArgs
      )
      
      Log.d(TAG, "=== 清理完成，共删除 $deletedRows 个事件 ===")
      // False here only means no tagged row matched in an existing app calendar. Compare the true
      // answered above when there is no app calendar at all.
      result.success(deletedRows > 0)
    } catch (e: SecurityException) {
      Log.e(TAG, "权限被拒绝异常: ${e.message}")
      result.error("PERMISSION_DENIED", "Calendar permission denied", e.message)
    } catch (e: Exception) {
      Log.e(TAG, "清理应用事件异常: ${e.message}")
      result.error("UNKNOWN_ERROR", "Unknown error occurred", e.message)
    }
  }

  /**
   * 获取默认日历ID
   * 使用多层降级策略确保找到可用的日历
   * 
   * 优先级：
   * 1. 应用专用日历（应用自动创建的专用日历空间）
   * 2. 创建新的应用专用日历
   * 3. 其他可用日历（用户现有的日历账户）
   * 4. 错误处理（返回-1）
   * 
   * @return 日历ID，失败时返回-1
   */
  private fun getDefaultCalendarId(): Long {
    Log.d(TAG, "=== 开始获取默认日历ID ===")
    
    return try {
      val contentResolver = context.contentResolver
      
      // 首先尝试查找应用专用的日历
      Log.d(TAG, "步骤1: 尝试获取应用专用日历...")
      // Each step runs only if the one before returned -1. On a fresh device, step 1 finds nothing
      // and step 2 inserts the calendar and returns its id; later calls stop at step 1.
      var calendarId = getAppCalendarId()
      Log.d(TAG, "应用专用日历ID: $calendarId")
      
      if (calendarId != -1L) {
        Log.d(TAG, "=== 使用应用专用日历ID: $calendarId ===")
        return calendarId
      }
      
      // 如果没有找到应用专用日历，尝试创建一个
      Log.d(TAG, "步骤2: 创建应用专用日历...")
      calendarId = createAppCalendar()
      Log.d(TAG, "创建的应用专用日历ID: $calendarId")
      
      if (calendarId != -1L) {
        Log.d(TAG, "=== 使用新创建的应用专用日历ID: $calendarId ===")
        return calendarId
      }
      
      // 如果创建失败，尝试获取其他可用日历
      Log.d(TAG, "步骤3: 尝试获取其他可用日历...")
      // Picks the first visible non-Google calendar, or a Google one as a last resort, which
      // isCalendarWritable then always rejects.
      calendarId = getFirstAvailableCalendarId()
      Log.d(TAG, "其他可用日历ID: $calendarId")
      
      if (calendarId != -1L) {
        Log.d(TAG, "=== 使用其他可用日历ID: $calendarId ===")
        calendarId
      } else {
        Log.w(TAG, "=== 没有找到可用的日历 ===")
        -1L
      }
    } catch (e: Exception) {
      // getFirstAvailableCalendarId has no try of its own, so its exceptions, including
      // SecurityException, end up here as -1.
      Log.e(TAG, "获取默认日历ID异常: ${e.message}")
      -1L
    }
  }

  /**
   * 检查日历是否可写入
   * 根据指定日历的账户类型判断是否允许写入事件
   * 
   * @param calendarId 要检查的日历ID
   * @return true表示可写入，false表示不可写入
   */
  private fun isCalendarWritable(calendarId: Long): Boolean {
    Log.d(TAG, "检查日历ID $calendarId 是否可写入...")
    
    return try {
      val contentResolver = context.contentResolver
      
      // 查询日历的账户信息
      val cursor = contentResolver.query(
        CalendarContract.Calendars.CONTENT_URI,
        arrayOf(
          CalendarContract.Calendars.ACCOUNT_TYPE,
          CalendarContract.Calendars.ACCOUNT_NAME
        ),
        "${CalendarContract.Calendars._ID} = ?",
        arrayOf(calendarId.toString()),
        null
      )
      
      var isWritable = false
      // When no row matches, the cursor loop does nothing and isWritable stays false.
      cursor?.use {
        if (it.moveToFirst()) {
          val accountType = it.getString(0)
          val accountName = it.getString(1)
          Log.d(TAG, "日历账户类型: $accountType, 账户名: $accountName")
          
          // 根据账户类型判断是否可写
          when (accountType) {
            "com.android.calendar" -> {
              // Android系统日历，通常可写
              isWritable = true
              Log.d(TAG, "Android系统日历，可写入")
            }
            // The app calendar is created with this account type, and getAppCalendarId filters on
            // it, so an id from step 1 or 2 always passes.
            CalendarContract.ACCOUNT_TYPE_LOCAL -> {
              // 本地日历，通常可写
              isWritable = true
              Log.d(TAG, "本地日历，可写入")
            }
            "com.google.android.gm", "com.google" -> {
              // Google同步日历，可能不可写
              Log.w(TAG, "Google同步账户，可能不可写入")
              // Both Google account types are rejected, whatever the calendar's own access level
              // is.
              isWritable = false
            }
            else -> {
              // 其他账户类型，尝试写入
              Log.d(TAG, "其他账户类型: $accountType，尝试写入")
              // Any unlisted type counts as writable, and so does a null account type, because
              // when(null) falls to this else branch.
              isWritable = true
            }
          }
        }
      }
      
      Log.d(TAG, "日历 $calendarId 可写入性: $isWritable")
      isWritable
    } catch (e: Exception) {
      Log.e(TAG, "检查日历可写入性异常: ${e.message}")
      false
    }
  }

  /**
   * 获取主日历ID
   * 查找isPrimary=1的日历，优先选择本地账户，其次为第一个Google账户
   * 
   * @return 主日历ID，未找到时返回-1
   */
  private fun getPrimaryCalendarId(): Long {
    Log.d(TAG, "查询主日历...")
    
    val contentResolver = context.contentResolver
    
    // 获取主日历，优先返回本地日历
    val primaryCursor = contentResolver.query(
      CalendarContract.Calendars.CONTENT_URI,
      arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_TYPE),
      "${CalendarContract.Calendars.IS_PRIMARY} = ?",
      arrayOf("1"), // 只获取true值
      null
    )
    
    // Both start at the shared -1 sentinel. The loop stops at the first non-Google primary and
    // keeps only the first Google primary seen before it.
    var googlePrimaryId = -1L
    var localPrimaryId = -1L
    
    primaryCursor?.use {
      Log.d(TAG, "主日历查询结果: ${it.count} 个")
      while (it.moveToNext()) {
        val id = it.getLong(0)
        val accountType = it.getString(1)
        Log.d(TAG, "主日历ID: $id, 账户类型: $accountType")
        
        // 优先使用本地账户类型，Google账户仅作备选
        if (accountType == "com.google" || accountType == "com.google.android.gm") {
          if (googlePrimaryId == -1L) {
            Log.d(TAG, "备选Google主日历ID: $id")
            googlePrimaryId = id
          }
          continue
        }
        Log.d(TAG, "选择本地主日历ID: $id")
        // A null account type also lands here, because it equals neither Google string.
        localPrimaryId = id
        break
      }
    }
    
    // 如果找到本地账户的主日历，直接返回
    if (localPrimaryId != -1L) {
      return localPrimaryId
    }
    
    // Returns the first Google primary only when no other primary row exists, and -1 when there
    // are no primary rows.
    return googlePrimaryId
  }

  /**
   * 获取第一个可用日历ID
   * 查找visible=1的可见日历，优先选择本地账户
   * 
   * @return 第一个可用日历ID，未找到时返回-1
   */
  private fun getFirstAvailableCalendarId(): Long {
    Log.d(TAG, "查询第一个可用日历...")
    
    val contentResolver = context.contentResolver
    
    // 获取可见的日历，优先返回本地日历
    val cursor = contentResolver.query(
      CalendarContract.Calendars.CONTENT_URI,
      arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_TYPE),
      "${CalendarContract.Calendars.VISIBLE} = ?",
      arrayOf("1"), // 只获取true值
      null
    )
    
    // Example: visible rows [5 com.google, 7 local] give 7; [5 com.google] alone gives 5; no
    // visible rows give -1.
    var calendarId = -1L
    var googleCalendarId = -1L
    
    // A null cursor skips the loop, so both ids stay -1 and the method returns -1.
    cursor?.use {
      Log.d(TAG, "可用日历查询结果: ${it.count} 个")
      while (it.moveToNext()) {
        val id = it.getLong(0)
        val accountType = it.getString(1)
        Log.d(TAG, "可用日历ID: $id, 账户类型: $accountType")
        
        // 优先选择本地账户类型
        if (accountType == "com.google" || accountType == "com.google.android.gm") {
          if (googleCalendarId == -1L) {
            Log.d(TAG, "备选Google可用日历ID: $id")
            googleCalendarId = id
          }
          continue
        } else {
          Log.d(TAG, "选择本地可用日历ID: $id")
          calendarId = id
          break
        }
      }
    }
    
    // 如果没有找到本地账户，返回Google账户
    if (calendarId == -1L && googleCalendarId != -1L) {
      // Only reached when every visible calendar belongs to one of the two Google account types.
      Log.d(TAG, "使用备选Google日历ID: $googleCalendarId")
      return googleCalendarId
    }
    
    return calendarId
  }

  /**
   * 获取应用专用日历ID
   * 查找应用自动创建的专用日历空间
   * 
   * @return 应用专用日历ID，未找到时返回-1
   */
  private fun getAppCalendarId(): Long {
    Log.d(TAG, "=== 开始查找应用专用日历 ===")
    
    return try {
      val contentResolver = context.contentResolver
      
      // 查询应用专用的日历
      val cursor = contentResolver.query(
        CalendarContract.Calendars.CONTENT_URI,
        arrayOf(CalendarContract.Calendars._ID),
        "${CalendarContract.Calendars.ACCOUNT_NAME} = ? AND ${CalendarContract.Calendars.ACCOUNT_TYPE} = ?",
        arrayOf("艾宾浩斯复习助手", CalendarContract.ACCOUNT_TYPE_LOCAL),
        null
      )
      
      cursor?.use {
        Log.d(TAG, "应用专用日历查询结果: ${it.count} 个")
        // If several calendars share this name and type, the first row wins. createAppCalendar uses
        // the same name and type, so a created calendar is found on the next lookup.
        if (it.moveToFirst()) {
          val calendarId = it.getLong(0)
          Log.d(TAG, "找到应用专用日历ID: $calendarId")
          // Returning from inside use still closes the cursor, because use closes it in a finally
          // block.
          return calendarId
        }
        Log.d(TAG, "未找到应用专用日历")
      }
      
      -1L
    } catch (e: Exception) {
      Log.e(TAG, "查找应用专用日历异常: ${e.message}")
      -1L
    }
  }

  /**
   * 创建应用专用日历
   * 创建本地日历账户，用于管理应用相关的日历事件
   * 
   * @return 新创建的日历ID，失败时返回-1
   */
  private fun createAppCalendar(): Long {
    Log.d(TAG, "=== 开始创建应用专用日历 ===")
    
    return try {
      val contentResolver = context.contentResolver
      
      val values = ContentValues().apply {
        // The account name and type must match the filter in getAppCalendarId, or a newly created
        // calendar would not be found again and each add would create another one.
        put(CalendarContract.Calendars.ACCOUNT_NAME, "艾宾浩斯复习助手")
        put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
        put(CalendarContract.Calendars.NAME, "艾宾浩斯复习助手")
        put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "艾宾浩斯复习助手")
        put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF4CAF50.toInt()) // 绿色
        put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
        put(CalendarContract.Calendars.OWNER_ACCOUNT, "艾宾浩斯复习助手")
        put(CalendarContract.Calendars.VISIBLE, 1) // 确保日历可见
        put(CalendarContract.Calendars.SYNC_EVENTS, 0) // 本地日历不需要同步
        put(CalendarContract.Calendars.DELETED, 0)
        // 添加自定义字段，用于识别我们创建的日历
        put(CalendarContract.Calendars.CAL_SYNC1, "com.syvavel.abhsjyf")
      }
      
      Log.d(TAG, "创建日历数据: $values")
      
      // Only a sync adapter may create a calendar with CAL_SYNC1, so insert as one for the local account.
      val syncAdapterUri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "艾宾浩斯复习助手")
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
        .build()
      // As with events, the new id is the last segment of the URI. A null or non-numeric segment
      // gives -1, which sends getDefaultCalendarId on to its third step.
      val uri = contentResolver.insert(syncAdapterUri, values)
      Log.d(TAG, "创建日历结果URI: $uri")
      
      if (uri != null) {
        val parsedId = uri.lastPathSegment?.toLongOrNull()
        Log.d(TAG, "创建的应用专用日历ID: $parsedId")
        parsedId ?: -1L
      } else {
        Log.e(TAG, "创建应用专用日历失败")
        -1L
      }
    } catch (e: SecurityException) {
      // Creation failures of any kind return -1 rather than throwing, so getDefaultCalendarId can
      // go on to its fallback.
      Log.e(TAG, "创建应用专用日历权限被拒绝: ${e.message}")
      -1L
    } catch (e: Exception) {
      Log.e(TAG, "创建应用专用日历异常: ${e.message}")
      -1L
    }
  }

  /**
   * 为事件添加提醒
   * 在事件开始时添加默认提醒
   * 
   * @param eventId 事件ID
   * @param minutes 提醒提前时间（分钟）
   */
  private fun addEventReminder(eventId: Long, minutes: Int) {
    Log.d(TAG, "=== 开始添加事件提醒 ===")
    Log.d(TAG, "事件ID: $eventId, 提醒时间: $minutes 分钟前")
    
    try {
      val contentResolver = context.contentResolver
      
      val values = ContentValues().apply {
        put(CalendarContract.Reminders.EVENT_ID, eventId)
        // minutes counts back from DTSTART; the 0 passed by addCalendarEvent puts the alert at the
        // start time.
        put(CalendarContract.Reminders.MINUTES, minutes)
        put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
      }
      
      Log.d(TAG, "提醒数据: $values")
      
      // The returned URI is only logged: a null URI still reaches the success log line, and
      // exceptions are logged and dropped, so addCalendarEvent never learns whether a reminder
      // exists.
      val uri = contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, values)
      Log.d(TAG, "=== 提醒添加成功，URI: $uri ===")
    } catch (e: Exception) {
      Log.e(TAG, "添加事件提醒异常: ${e.message}")
    }
  }

  /**
   * 插件从Flutter引擎分离时调用
   * 清理方法通道资源
   * 
   * @param binding Flutter插件绑定信息
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is cleared and the context stays set. A later onAttachedToEngine assigns
    // both fields again.
    channel.setMethodCallHandler(null)
  }
}
