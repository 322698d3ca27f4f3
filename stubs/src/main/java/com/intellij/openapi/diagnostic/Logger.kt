// Stand-in for the host IDE's logger: it hands on to java.util.logging, where only warnings and errors show by default.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  fun debug(message: String) = delegate.log(Level.FINER, message)
  /**
   * Info is FINE here; the IDE logs it.
   */
  fun info(message: String, t: Throwable? = null) = delegate.log(Level.FINE, message, t)
  fun warn(message: String, t: Throwable? = null) = delegate.log(Level.WARNING, message, t)
  fun error(message: String, t: Throwable? = null) = delegate.log(Level.SEVERE, message, t)

  companion object {
    @JvmStatic
    fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))
  }
}
