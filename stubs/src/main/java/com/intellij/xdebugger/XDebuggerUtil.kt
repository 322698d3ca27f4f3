// Stand-in for the host IDE's debugger utilities: source positions and the debugger's messages.
package com.intellij.xdebugger

import com.intellij.openapi.vfs.VirtualFile

interface XSourcePosition {
  /** 0-based. */
  fun getLine(): Int
  fun getFile(): VirtualFile
}

class XDebuggerUtil {
  fun createPosition(file: VirtualFile?, line: Int): XSourcePosition? = file?.let {
    object : XSourcePosition {
      override fun getLine(): Int = line
      override fun getFile(): VirtualFile = it
      override fun toString(): String = "${it.name}:${line + 1}"
    }
  }

  companion object {
    private val instance = XDebuggerUtil()

    @JvmStatic
    fun getInstance(): XDebuggerUtil = instance
  }
}

object XDebuggerBundle {
  private val messages = mapOf(
    "debugger.frames.dialog.message.not.available.for.unsuspended" to "Frames are not available while the thread runs",
  )

  /**
   * The stub ignores params and returns the text unchanged, unlike the host bundle, which formats
   * the params into the message.
   */
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = messages[key] ?: key
}
