// Stand-in for the host IDE's notifications: a notification prints its message to standard output.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val content: String, val type: NotificationType) {
  fun notify(project: Project?) {
    println("[$type] $content")
  }
}

class NotificationGroup(val displayId: String) {
  fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, content, type)
}

class NotificationGroupManager {
  /**
   * Unlike the IDE, which gives null for an unregistered id, this always makes a group.
   */
  fun getNotificationGroup(groupId: String): NotificationGroup? = NotificationGroup(groupId)

  companion object {
    private val instance = NotificationGroupManager()

    @JvmStatic
    fun getInstance(): NotificationGroupManager = instance
  }
}
