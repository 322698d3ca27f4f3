// Stand-in for the host IDE's text presentation: attributes are plain values, a container collects fragments.
package com.intellij.ui

import java.awt.Color
import javax.swing.Icon

interface ColoredTextContainer {
  fun append(fragment: String, attributes: SimpleTextAttributes)
  fun setIcon(icon: Icon?)
}

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    const val STYLE_PLAIN: Int = 0
    const val STYLE_BOLD: Int = 1
    const val STYLE_UNDERLINE: Int = 8

    @JvmField
    val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)

    @JvmField
    val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)

    @JvmField
    val ERROR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.RED)
  }
}
