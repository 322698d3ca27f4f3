// Stand-in for the host IDE's icons: plain values that carry only a description.
package com.intellij.icons

import javax.swing.Icon
import javax.swing.ImageIcon

object AllIcons {
  object Nodes {
    @JvmField
    val ExceptionClass: Icon = ImageIcon().apply { description = "exception" }
  }

  object Debugger {
    @JvmField
    val Frame: Icon = ImageIcon().apply { description = "frame" }
  }
}
