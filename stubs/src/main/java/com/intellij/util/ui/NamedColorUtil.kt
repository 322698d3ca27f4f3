// Stand-in for the host IDE's named colours: plain values.
package com.intellij.util.ui

import java.awt.Color

object NamedColorUtil {
  @JvmStatic
  fun getInactiveTextColor(): Color = Color.GRAY
}
