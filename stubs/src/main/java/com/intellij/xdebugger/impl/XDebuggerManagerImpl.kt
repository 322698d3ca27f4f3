// Stand-in for the host IDE's debugger notification group.
package com.intellij.xdebugger.impl

import com.intellij.notification.NotificationGroup

object XDebuggerManagerImpl {
  private val notificationGroup = NotificationGroup("Debugger messages")

  @JvmStatic
  fun getNotificationGroup(): NotificationGroup = notificationGroup
}
