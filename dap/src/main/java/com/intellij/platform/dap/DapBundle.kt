/*
 * Formats user-facing messages: the key is looked up in a lazily loaded resource bundle and its
 * placeholders filled in with MessageFormat.
 */
package com.intellij.platform.dap

import java.text.MessageFormat
import java.util.ResourceBundle

object DapBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.DapBundle") }

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
